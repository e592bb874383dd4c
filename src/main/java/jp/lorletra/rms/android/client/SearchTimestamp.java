package jp.lorletra.rms.android.client;

import java.util.Calendar;

import jp.lorletra.rms.android.client.impl.SearchTimestampImpl;

/**
 * 検索エンジンが使用するタイムスタンプを表現するクラス。
 * 絶対時間か相対時間のいずれかを表現する。
 */
public abstract class SearchTimestamp {
    /**
     * 相対時間で表現されているか否かを取得
     * @return 相対時間で表現されているか否か
     */
    public abstract boolean isRelative();
    
    /**
     * 絶対時間で表現されているか否かを取得
     * @return 絶対時間で表現されているか否か
     */
    public abstract boolean isAbsolute();
    
    /**
     * 絶対時間を取得
     * @return 絶対時間
     */
    public abstract Calendar getAbsoluteTimestamp();
    
    /**
     * 相対時間を取得
     * @return 相対時間
     */
    public abstract long getRelativeTimestamp();
    
    /**
     * 二つのタイムスタンプ間の差を取得
     * @return 二つのタイムスタンプ間の差
     */
    public abstract long getDifference(SearchTimestamp compared);
    
    /**
     * 現在時刻を取得
     * @return 現在時刻を表現したタイムスタンプ
     */
    public static SearchTimestamp now() {
        // SearchTimestampImpl.getDifference casts its argument to SearchTimestampImpl. Other
        // subclasses of this type cannot be compared with it.
        return SearchTimestampImpl.now();
    }

    /**
     * タイムスタンプの値を文字列として取得
     * @return タイムスタンプを文字列に変換したもの
     */
    @Override
    public abstract String toString();    
}
