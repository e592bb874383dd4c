package jp.lorletra.rms.android.client;

/**
 * 検索結果を表現するインターフェース
 */
public interface SearchResult {
    /**
     * 音声ファイルの発見された位置を表す文字列を取得
     * @return 音声ファイルの発見された位置を表す文字列
     */
    String getTag();

    /**
     * 音声ファイルの発見された位置のスコアを取得
     * @return 音声ファイルの発見された位置のスコア
     */
    double getScore();

    /**
     * 音声ファイルがあるチャンネル名を取得
     * @return 音声ファイルがあるチャンネル名
     */
    String getChannelName();
    
    /**
     * 音声ファイルの検索作業開始時のタイムスタンプ(クエリ基準)を取得
     * @return 音声ファイルの検索作業開始時のタイムスタンプ(クエリ基準)
     */
    SearchTimestamp getQueryTimestamp();
    
    /**
     * 音声ファイルの検索作業開始時のタイムスタンプ(ファイル基準)を取得
     * @return 音声ファイルの検索作業開始時のタイムスタンプ(ファイル基準)
     */
    SearchTimestamp getChannelTimestamp();
    
    /**
     * 音声ファイルの発見された位置の長さを取得
     * @return 音声ファイルの発見された位置の長さ
     */
    long getLength();
    
    /**
     * 音声ファイルに付随する、指定されたメタデータを取得
     * @param xpath 取得するメタデータのxpath
     * @return 音声ファイルに付随する、指定されたメタデータ
     */
    String getMetadataField(String xpath);
}
