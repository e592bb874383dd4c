/*
 * Wraps one URL or user-mention entity of a tweet text and works out where its underline falls
 * after the text is reformatted. The constructor used decides which entity is set. processText
 * then either leaves the text as it is for a mention or swaps the URL for its display form. In
 * both cases it records the underline bounds and the length change the replacement caused.
 * subIndexNum moves the stored bounds left when text before them shrinks.
 */
package jp.garnedex.twitter.model;

import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * URLやユーザIDに変換すべきエンティティのラッパークラスです。
 */
public class EntityWrapper {

    /** エンティティの開始インデックス */
    private int start;

    /** URLEntityです */
    private URLEntity urlEntity;

    /** UserMentionEntityです */
    private UserMentionEntity userMentionEntity;

    /** テキストのprocessText()処理でのインデックスずれの補正値です */
    private int appendIndexNum;

    /** テキストのアンダーライン開始位置です */
    private int underlineStart;

    /** テキストのアンダーライン終了位置です */
    private int underlineEnd;

    /**
     * The other entity field is set to null, and processText takes the URL path whenever the
     * mention field is null.
     */
    public EntityWrapper(final int start, URLEntity urlEntity) {
        this.start = start;
        this.urlEntity = urlEntity;
        this.userMentionEntity = null;
    }

    public EntityWrapper(final int start, final UserMentionEntity userMentionEntity) {
        this.start = start;
        this.urlEntity = null;
        this.userMentionEntity = userMentionEntity;
    }

    public URLEntity getUrlEntity() {
        return urlEntity;
    }

    public int getStart() {
        return start;
    }

    public UserMentionEntity getUserMentionEntity() {
        return userMentionEntity;
    }

    public int getUnderlineStart() {
        return underlineStart;
    }

    public int getUnderlineEnd() {
        return underlineEnd;
    }

    public int getAppendIndexNum() {
        return appendIndexNum;
    }

    /**
     * URLやユーザIDの表現形式を整えたテキストを整形します。
     * 
     * @param srcText 元テキスト
     * @param appendIndex インデックスのシフト数
     * @return 表現形式を整えたテキスト
     */
    public String processText(final String srcText, final int appendIndex) {
        return userMentionEntity != null ? processTextUserMention(srcText, appendIndex)
                : processTextUrl(srcText, appendIndex);
    }

    /**
     * ユーザIDの表現形式を整えたテキストを整形します。
     * 
     * @param srcText 元テキスト
     * @param appendIndex インデックスのシフト数
     * @return 表現形式を整えたテキスト
     */
    private String processTextUserMention(final String srcText, final int appendIndex) {
        // The text is unchanged for a mention, so the underline is the entity's own range moved by
        // the shift, and no further shift is recorded.
        underlineStart = userMentionEntity.getStart() + appendIndex; // アンダーライン処理
        underlineEnd = userMentionEntity.getEnd() + appendIndex;
        appendIndexNum = 0;
        return srcText;
    }

    /**
     * URLの表現形式を整えたテキストを整形します。
     * 
     * @param srcText 元テキスト
     * @param appendIndex インデックスのシフト数
     * @return 表現形式を整えたテキスト
     */
    private String processTextUrl(final String srcText, final int appendIndex) {
        final String url = urlEntity.getURL().toString();
        final String displayUrl = urlEntity.getDisplayURL();
        final int displayUrlLength = displayUrl.length();
        underlineStart = urlEntity.getStart() + appendIndex;
        // Negative when the display form is shorter: for example, a 23-character URL shown as 15
        // characters gives -8.
        appendIndexNum = displayUrlLength - url.length();
        // The underline spans the display form, not the original URL, starting at the entity
        // offset plus the shift.
        underlineEnd = underlineStart + displayUrlLength;
        // String.replace swaps every occurrence of the URL in the text, not just the one at this
        // entity's offset.
        return srcText.replace(url, displayUrl);
    }

    /**
     * Only bounds that start after pos move. With underlineStart 30, pos 10 and size 5, the range
     * starts at 25 instead, while a start of exactly 10 stays put.
     */
    public void subIndexNum(int size, final int pos) {
        if (underlineStart > pos) {
            underlineStart -= size;
            underlineEnd -= size;
        }
    }

}
