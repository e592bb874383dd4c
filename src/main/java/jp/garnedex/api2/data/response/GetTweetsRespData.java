/*
 * Holds the visual-mode tweet response: counts, a polling interval, an optional action prompt with
 * its result, and tweet entries. Each TweetData arrives with raw JSON and a commentary flag; setup
 * parses that JSON once into CommentaryData through Gson or a twitter4j Status, then drops the
 * JSON. With the v3 switch the Status is cut down to a MiniStatus, which the date, text and name
 * getters read.
 */
package jp.garnedex.api2.data.response;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

import jp.garnedex.twitter.model.CommentaryStatus;
import jp.garnedex.util.Logger;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.json.DataObjectFactory;

/** ビジュアルモード用ツイート取得 response data */
public class GetTweetsRespData extends ResponseData {

    /** エントリー件数 */
    public int entcount;
    /** 推奨インターバル秒数 */
    public int interval;
    /** actionがある時 */
    public ActionData action;
    /** 選択肢選択結果 */
    public ActionResultData actionResult;
    /** 実況 */
    @Deprecated
    public CommentaryData[] commentaries;
    /** Tweet */
    public TweetData[] tweets;

    /**
     * Serializable with a fixed ID so that a shown result can be restored.
     */
    public static class ActionResultData implements Serializable {

        private static final long serialVersionUID = 3069731433597967692L;

        /** 取組投票選択肢ID(0の場合は多様性認識) */
        public int id;
        /** 選択肢タイプ(shakegender : 多様性認識 type でshakegender or select) */
        public String type;
        /** selectの場合、集計数(左、右) share の場合は分け合った個数 */
        public int count;
        /** 達成判定 */
        public boolean attainment;
        /** 勝敗判定 */
        public String win;

        /**
         * Compares from the constant, so a null type gives false instead of throwing.
         */
        public boolean isShakeGender() {
            return "shakegender".equals(type);
        }
    }

    public static class ActionData implements Serializable {

        private static final long serialVersionUID = -8924826144610955535L;
        /** アクションID */
        public int id;
        /** 表示テキスト */
        public String message;
        /** 何秒後に選択肢表示するか */
        public int time;
        /** 種類 */
        public String type;
    }
    
    /**
     * Also the Gson target for a commentary entry's json in setup, so field names must match the
     * JSON keys.
     */
    public static class CommentaryData {
        /** ツイートID */
        public long id;
        /** 取組ID */
        public int eventid;
        /** ツイートのタイプ */
        public int type;
        /** 投稿日時 */
        public String created_at;
        /** 投稿テキスト */
        public String text;
        
        /** CommentaryStatus. 実況表示用モデル */
        public CommentaryStatus toStatus() {
            // Copies id, type, text and the raw created_at string; eventid is not carried into the
            // display model.
            CommentaryStatus s = new CommentaryStatus();
            s.setId(id);
            s.setType(type);
            s.setText(text);
            s.setCreatedAt(created_at);
            return s;
        }

        public boolean hasText() {
            return text != null && text.length() != 0;
        }
    }

    /**
     * setup fills commentaryData for commentary entries and otherwise status or miniStatus, picked
     * by the v3 switch.
     */
    public static class TweetData {
        @Expose
        public Status status;
        public String json; 
        /**
         * Boxed so a missing value stays null; isCommentary reads null as false.
         */
        public Boolean commentary;
        @Expose
        public CommentaryData commentaryData;
        @Expose
        public MiniStatus miniStatus;
        public AvatarData avatar;
        public String location;

        /** Status の必要項目のみ保持する軽量版 */
        private static class MiniStatus {
            public long id;
            public Date createdAt;
            public String name;
            public String text;
        }

        public boolean isCommentary() {
            return commentary != null && commentary;
        }

        /**
         * Null in gives null out; otherwise keeps only id, date, user name and text.
         */
        private MiniStatus getMiniStatus(Status tmpStatus) {
            if (tmpStatus == null) {
                return null;
            } else {
                MiniStatus ms = new MiniStatus();
                ms.id = tmpStatus.getId();
                ms.createdAt = tmpStatus.getCreatedAt();
                ms.name = tmpStatus.getUser().getName();
                ms.text = tmpStatus.getText();
                return ms;
            }
        }
        
        /** Status/CommentaryDataの再設定 */
        public void setup() {
            // デフォルトはMiniStatusを使わないため false
            setup(false);
        }
        /**
         * Status/CommentaryDataの再設定
         *
         * json を Gson または Twitter4jのDataObjectFactory でパースする。
         */
        public void setup(boolean isV3) {
            // json is cleared at the end even when parsing fails, so setup belongs right after the
            // entry is filled; a second call no longer sees the original JSON.
            if (isCommentary()) {
                // コメンタリーの場合
                Gson gson = new Gson();
                try {
                    commentaryData = gson.fromJson(json, CommentaryData.class);
                } catch (JsonSyntaxException e) {
                    // A malformed entry is logged and left without commentaryData instead of
                    // failing the whole response.
                    Logger.e("tweet parse exception", e);
                    commentaryData = null;
                }
            } else {
                Status tmpStatus = null;
                try {
                    // On TwitterException the entry ends with neither status nor miniStatus.
                    tmpStatus = DataObjectFactory.createStatus(json);
                } catch (TwitterException e) {
                    Logger.e("tweet parse exception", e);
                    tmpStatus = null;
                }

                // ステータス
                if (isV3) {
                    // Only this branch fills miniStatus, so getCreatedAt, getText and getName
                    // return data only after setup(true).
                    miniStatus = getMiniStatus(tmpStatus);
                    status = null;
                } else {
                    miniStatus = null;
                    status = tmpStatus;
                }
            }

            // パース済みのjsonを削除
            json = null;
        }

        /**
         * Prefers miniStatus, then status; -1 when neither is set, as for a failed parse.
         */
        public long getId(){
            if (miniStatus != null) {
                return miniStatus.id; 
            }

            if (status != null) {
                return status.getId();
            }

            return -1;
        }

        public Date getCreatedAt(){
            if (miniStatus != null) {
                return miniStatus.createdAt; 
            } else {
                return null;
            }
        }

        public String getText(){
            if (miniStatus != null) {
                return miniStatus.text; 
            } else {
                return null;
            }
        }

        public String getName(){
            if (miniStatus != null) {
                return miniStatus.name; 
            } else {
                return null;
            }
        }
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
