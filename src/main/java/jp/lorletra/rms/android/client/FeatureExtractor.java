/*
 * Front for feature extraction. Every public method forwards its arguments unchanged to one
 * FeatureExtractorImpl created in the constructor and returns that object's result, so all
 * extraction state lives behind that single impl. Callers set the source and configuration type,
 * then run initialize, repeated proceed calls, finalize and feature reads in the order the method
 * comments give.
 */
package jp.lorletra.rms.android.client;

import jp.lorletra.rms.android.client.impl.FeatureExtractorImpl;

public class FeatureExtractor {
    public FeatureExtractor() {
        // Passing this gives the impl a reference back to the public object; the impl is created
        // once here and never replaced.
        impl = new FeatureExtractorImpl(this);
    }

    /**
     * iniファイル内での[configurationType]セクションで
     * 指定されている先頭文字列以外の文字列を指定する
     */
    public void setConfigurationType(String configurationTypeName) {
        impl.setConfigurationType(configurationTypeName);
    }

    /**
     * 音声ソースを設定する。
     * @param audioRetriever 音声データを提供するAudioRetriever
     */
    public void setAudioRetriever(AudioRetriever audioRetriever) {
        impl.setAudioRetriever(audioRetriever);
    }
    
    /**
     * 特徴量の抽出を開始する。
     * このメソッドを呼び出した後、finalizeFeatureExtraction()が呼ばれるまで、proceedFeatureExtraction()で特徴量の抽出が可能。
     */
    public void initializeFeatureExtraction() {
        impl.initializeFeatureExtraction();   
    }

    /**
     * 特徴量の抽出を完了します。
     * このメソッドを呼び出した後はproceedFeatureExtraction()ができなくなるが、getSearchFeature()は引き続き使用可能。
     */
    public void finalizeFeatureExtraction() {
        impl.finalizeFeatureExtraction();    
    }

    /**
     * 引数で指定された時間(usec)分だけ特徴量を抽出します。
     * 戻り値は引数以下の値ですが、終端に達した場合「0」が返ります。
     * これ以降は特徴量の抽出はできません。
     */
    public long proceedFeatureExtraction(long usecs) {
        return impl.proceedFeatureExtraction(usecs);  
    }

    /**
     * 現在保持している特徴量の長さを取得します。
     */
    public long getFeatureLength() {
        return impl.getFeatureLength();
    }
    
    /**
     * 検索に使用するバイナリデータを生成して取得します。
     * @param data バイナリデータを保持するバッファ
     * @param offset 特徴量のどの部分から取得するか
     * @param length 特徴量のどこまで取得するか
     * @return dataに書き込まれたサイズ
     */
    public int getSearchFeature(byte[] data, long offset, long length) {
        return impl.getSearchFeature(data, offset, length);   
    }

    /**
     * 指定されたオフセットより前の特徴量を破棄します。
     */
    public void discardFeatureBefore(long offset) {
        impl.discardFeatureBefore(offset);   
    }

    /**
     * Set only in the constructor; every method dereferences it.
     */
    private FeatureExtractorImpl impl;
}
