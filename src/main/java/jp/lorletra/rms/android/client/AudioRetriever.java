package jp.lorletra.rms.android.client;

/**
 * データストリームから音声データを取得する
 */
public interface AudioRetriever {
    /**
     * Returned by retrieveAudioFrames at end of stream. It is negative, so it can never be
     * mistaken for a sample count, which is zero or more.
     */
    int EOF = -1;

    /**
     * 音声データの取得を開始する。
     * メソッドから例外がスローされた場合、検索処理は中断される。
     * @param sampleRate 音声データのサンプリングレート
     * @param channels 音声データのチャネル数
     * @param bitsPerSample 音声データのサンプルあたりのビット数
     */
    void prepareForRetrieval(int sampleRate, int channels, int bitsPerSample) throws Exception;
    
    /**
     * 音声データを取得する。 
     * メソッドから例外がスローされた場合、検索処理は中断される。
     * @param samples 音声データ(PCM)を保持するバッファ
     * @param offset バッファのどこから書き込むか
     * @param length バッファのどこまで書き込むか
     * @return 読んだ音声のサンプル数 終端であればEOF
     */
    int retrieveAudioFrames(short[] samples, int offset, int length) throws Exception;

    /**
     * 音声データの取得を終了する。
     * メソッドから例外がスローされた場合、検索処理は中断される。
     */
    void closeRetrieval() throws Exception;
}
