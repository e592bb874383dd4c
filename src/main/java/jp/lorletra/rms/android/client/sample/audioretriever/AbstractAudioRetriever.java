/*
 * Provides the shared base for audio retrievers. Subclasses supply doRetrieve, checkParameter
 * validates a caller's buffer window before retrieval, and calcVolume turns retrieved samples into
 * a smoothed loudness figure kept in lastBufferVolumeAvg. setVolumeCalc lets callers switch that
 * calculation on, and getLastBufferVolumeAvg reads the latest value.
 */
package jp.lorletra.rms.android.client.sample.audioretriever;

import android.util.Log;

import jp.lorletra.rms.android.client.AudioRetriever;

/**
 * AudioRetrieverの抽象基底クラス。
 * 
 */
public abstract class AbstractAudioRetriever implements AudioRetriever {

    /**
     * Only every 445th sample from offset is squared, so an 8820-sample block gives 20 samples (i
     * = 0, 445, ..., 8455).
     */
    private static final int SKIP = 445; // 音量算出時に参照するサンプルの間隔
    
    private static final double T = 0.3; // 平滑化係数
    
    final static boolean TRACE_PRINT = false;
    
    /**
     * Holds the smoothed level between calls and starts at 0.0. A first buffer at or above 0
     * replaces it, and one below 0 is blended in.
     */
    protected double lastBufferVolumeAvg;
    protected boolean isVolumeCalc = false;
    
    public AbstractAudioRetriever() {
        trace(this + ": created");
    }
    
    @Override
    protected void finalize() throws Throwable {
        trace(this + ": disposed");
        super.finalize();
    }
    
    /**
     * The body is empty, so every trace message is discarded.
     */
    void trace(String message) {
    }
    
    /**
     * 所定の実装クラスのリアルタイム音声取得処理を行うためのメソッド。
     * このメソッドの処理内容にクラスでリアルタイム音声取得の固有処理を実装すればよい。
     * 
     * @param buffer 音声フレームを格納するためのバッファ
     * @param offset 音声フレームの格納を開始するバッファ上の位置
     * @param length 音声フレームを格納するバッファの領域の大きさ
     * @return 実際に取得したフレーム数
     * @throws Exception 音声の取得中に例外が発生した場合
     */
    protected abstract int doRetrieve(short[] buffer, int offset, int length) throws Exception;
    
    /**
     * Rejects a null buffer, negative values and any window past the array end. offset must index
     * an existing element even when length is 0, so an empty array always fails. Example:
     * buffer.length 10, offset 8, length 3 fails because 11 > 10.
     */
    protected static void checkParameter(short[] buffer, int offset, int length) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer must not be null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be non-negative. " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length must be non-negative. " + length);
        }
        if (buffer.length <= offset) {
            throw new IllegalArgumentException("offset is over buffer.length. buffer.length:" + buffer.length + " offset:" + offset);
        }
        if (buffer.length < offset + length) {
            throw new IllegalArgumentException("offset + length is over buffer.length. buffer.length:" + buffer.length + " offset:" + offset + " length:" + length);
        }
    }
    
    protected void calcVolume(final short[] buffer, final int offset, final int length) {
        if (length == 0)
            return;

        // 二乗和の計算
        long sum = 0;
        int count = 0;
        for (int i = 0; i < length; i += SKIP) {
            final long cur = buffer[offset + i];
            sum += cur * cur;
            count += 1;
        }

        // バッファ平均qを算出(対数をつかって事実上のdBにする)
        final double u = Math.sqrt(sum / count);
        final double c = 10.0 * Math.log(u) / Math.log(10) - 20.0;
        final double q = c / 20.0;

        // バッファ平均qの平滑化結果をlastBufferVolumeAvgに入れる
        if (q < lastBufferVolumeAvg) {
            lastBufferVolumeAvg = q * T + lastBufferVolumeAvg * (1.0 - T);
        } else {
            lastBufferVolumeAvg = q;
        }

        trace("lastBufferVolumeAvg:" + lastBufferVolumeAvg + " (" + count + ")");
    }

    public boolean isVolumeCalc() {
        return isVolumeCalc;
    }

    public void setVolumeCalc(boolean isVolumeCalc) {
        this.isVolumeCalc = isVolumeCalc;
    }

    public double getLastBufferVolumeAvg() {
        return lastBufferVolumeAvg;
    }
    
    protected void log(Object message) {
        // Prefixing an empty string makes a null message log as "null".
        Log.i(getClass().getSimpleName(), "" + message);
    }

}
