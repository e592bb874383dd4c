/*
 * Records microphone audio on a background thread into a fixed ring buffer and hands it to callers
 * of retrieveAudioFrames. prepareForRetrieval opens and starts the AudioRecord, then launches the
 * recorder thread. That thread writes into buffer at writePoint while doRetrieve copies out from
 * readPoint; both indices are shared between the threads and updated under a lock on buffer. When
 * the ring is full, the thread reads and discards device data with a growing delay. closeRetrieval
 * stops the thread, whose finally block releases the device, and resets state so
 * prepareForRetrieval can run again; failures go to the error listener instead of being thrown.
 */
package jp.lorletra.rms.android.client.sample.audioretriever;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import jp.garnedex.challenge.AudioRetrieverErrorListener;

/**
 * AudioRetriever implementation for retrieving an audio stream from a MIC
 * device.
 * 
 * <p>
 * This class internally retrieves an audio stream from a MIC device, and buffers
 * it until doRetrieve() consumes. A retrieved stream is buffered in the
 * ring buffer. The size of the buffer is 10 times of BLOCK_LENGTH
 * (i.e. 88200 frames).
 * 
 * If frames are not consumed from the buffer in time and the buffer is full,
 * frames read from the device are dropped.
 * 
 * MIC device is opened in the same thread as prepareForRetrieval is called, and
 * a retrieval loop is started in a new thread. The device is released when the
 * retrieval loop finishes after the method closeRetrieval is called.
 * 
 */
public class MicAudioRetriever extends AbstractAudioRetriever {
    
    public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int DEFAULT_SAMPLE_RATE_IN_HZ = 44100;
    public static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    static final int BLOCK_TIME_MS = 20;
    static final int BLOCK_LENGTH = 8820;
    static final int BUFFER_LENGTH = BLOCK_LENGTH * 10;
    static final int TRY_MAX = 50;
    
    /**
     * Checked by the recorder thread on every pass. It is volatile so that a stop set by
     * closeRetrieval on another thread is seen by the loop.
     */
    private volatile boolean stopRecording;
    private AudioRecord record = null;
    /**
     * True from a successful initialize until closeRetrieval or a start failure, and it stops the
     * device from being opened twice.
     */
    boolean holdDevice = false;
    /**
     * Ring storage of BUFFER_LENGTH shorts, also used as the lock for readPoint and writePoint.
     * One slot is kept free, so equal indices mean the ring is empty.
     */
    short[] buffer = new short[BUFFER_LENGTH];
    int readPoint = 0;
    int writePoint = 0;
    Thread recorder = null;
    /**
     * Scratch target for device reads that are thrown away while the ring is full.
     */
    short[] dummy = new short[BLOCK_LENGTH];
    /**
     * Sleep in milliseconds after a dropped block. It grows by BLOCK_TIME_MS for each consecutive
     * full check and shrinks by the same step for each pass that finds space.
     */
    int backoff = 0;
    
    private jp.garnedex.challenge.AudioRetrieverErrorListener errorListener;
    
    public MicAudioRetriever(
            jp.garnedex.challenge.AudioRetrieverErrorListener errorListener) {
        this.errorListener = errorListener;
    }
    
    //--- ring buffer ---
    
    int availableForRead() {
        // Counts only frames contiguous from readPoint, so a single arraycopy never passes the
        // array end. Example: readPoint 80000 and writePoint 1000 give 88200 - 80000 = 8200; after
        // the wrap, the next call reports the remaining 1000.
        int r = 0;
        synchronized (buffer) {
            if (readPoint < writePoint) {
                r = writePoint - readPoint;
            } else if (readPoint == writePoint) {
                r = writePoint - readPoint;
            } else if (readPoint < writePoint + BUFFER_LENGTH) {
                r = BUFFER_LENGTH - readPoint;
            }
            return r;
        }
    }
    
    int availableForWrite() {
        int w = 0;
        synchronized (buffer) {
            if (readPoint <= writePoint) {
                if (readPoint == 0) {
                    // With readPoint at 0, one slot is left free so writePoint never lands on
                    // readPoint. readPoint 0 and writePoint 88199 give 0, and the recorder drops
                    // data.
                    w = readPoint + BUFFER_LENGTH - 1 - writePoint;
                } else {
                    // Otherwise space runs to the array end, and hasWritten then wraps writePoint
                    // to 0. Example: readPoint 5000 and writePoint 88000 give 200.
                    w = BUFFER_LENGTH - writePoint;
                }
            } else if (readPoint < writePoint + BUFFER_LENGTH) {
                // After the wrap, writing stops one short of readPoint: readPoint 5000 and
                // writePoint 0 give 4999.
                w = readPoint - 1 - writePoint;
            }
            return w;
        }
    }
    
    void hasRead(int length) {
        synchronized (buffer) {
            readPoint += length;
            // Wrapping keeps the index inside the array. length must not exceed what
            // availableForRead returned.
            readPoint %= BUFFER_LENGTH;
        }
    }
    
    void hasWritten(int length) {
        synchronized (buffer) {
            writePoint += length;
            writePoint %= BUFFER_LENGTH;
        }
    }
    
    void clear() {
        synchronized (buffer) {
            // Drops everything unread by moving the read index to the write index.
            readPoint = writePoint;
        }
    }
    
    //--- Try to copy length frames of audio data from the buffer to userBuffer at
    //    offset position. If data in the buffer is insufficient, wait until length
    //    frames of data are ready, at most TRY_MAX times of BLOCK_TIME_MS. ---
    
    @Override
    protected int doRetrieve(short[] userBuffer, int offset, int length)
            throws Exception {
        
        int r = 0;
        // Polls up to TRY_MAX times with BLOCK_TIME_MS sleeps, about one second in all. After that
        // it returns what is there, which can be fewer than length or 0.
        for (int i = 0; i < TRY_MAX; i++) {
            r = availableForRead();
            if (length <= r) {
                break;
            } else {
                Thread.sleep(BLOCK_TIME_MS);
            }
        }
        
        // Copies at most the requested count, even when more frames are contiguous.
        if (length < r) {
            r = length;
        }
        
        System.arraycopy(this.buffer, readPoint, userBuffer, offset, r);
        // readPoint moves only after the copy, so availableForWrite does not hand these slots to
        // the recorder while they are still being copied.
        hasRead(r);
        
        return r;
    }
    
    //--- AudioRetriever ---
    
    void initialize(int framesPerSecond, int chanelCount, int bitsPerSample) {
        int audioSource;
        int sampleRateInHz;
        int channelConfig;
        int audioFormat;
        
        audioSource = DEFAULT_AUDIO_SOURCE;
        sampleRateInHz = framesPerSecond;
        audioFormat = DEFAULT_AUDIO_FORMAT;
        // Only one or two channels are accepted; any other count throws before the device is
        // touched.
        switch (chanelCount) {
        case 2:
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            break;
        case 1:
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            break;
        default:
            throw new IllegalArgumentException("unsupported channel configuration");
        }
        
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
            channelConfig, audioFormat);
        int bufferSizeInBytes = minBufferSize;
        
        // 最小バッファサイズの倍数で framesPerSecond * 10 を超えるまで拡大する
        while (bufferSizeInBytes <= framesPerSecond * 10) {
            bufferSizeInBytes += minBufferSize;
        }
        bufferSizeInBytes *= 2;
        
        record = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
            audioFormat, bufferSizeInBytes);
        // A failed open releases the AudioRecord and throws, leaving holdDevice false;
        // prepareForRetrieval passes the exception to the listener.
        if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            trace("mic STATE_UNINITIALIZED " + Thread.currentThread().getName());
            record.release();
            throw new RuntimeException("Failed to open MIC device");
        }
        
        holdDevice = true;
    }
    
    @Override
    public void prepareForRetrieval(int framesPerSecond, int chanelCount,
            int bitsPerSample) {
        trace("mic prepareForRetrieval1 " + Thread.currentThread().getName());
        try {
            // Thrown into the outer catch, so a second call while active reaches the listener
            // rather than the caller.
            if (holdDevice == true) {
                throw new IllegalStateException("AudioRetriever is already active");
            }
            
            initialize(framesPerSecond, chanelCount, bitsPerSample);
            
            try {
                record.startRecording();
                
                if (recorder != null) {
                    throw new IllegalStateException("AudioRetriever thread is already running");
                }
                
                recorder = new Thread() {
                    @Override
                    public void run() {
                        trace("start");
                        try {
                            while (stopRecording == false) {
                                trace("rp=" + readPoint + ", wp="
                                        + writePoint);
                                int w = availableForWrite();
                                // On a full ring, one block is read from the device into dummy and
                                // dropped so the device keeps draining. The thread then sleeps for
                                // backoff, which grows to 20, 40 and 60 ms over consecutive full
                                // checks.
                                if (w == 0) {
                                    try {
                                        w = record.read(dummy, 0, BLOCK_LENGTH);
                                        backoff += BLOCK_TIME_MS;
                                        Log.w(getClass().getSimpleName(),
                                                "buffer exhaustion: drop=" + w
                                                        + "f, delay=" + backoff
                                                        + "ms");
                                        Thread.sleep(backoff);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        Log.e(getClass().getSimpleName(),"exception occurred in Thread#sleep()");
                                    }
                                    continue;
                                }
                                
                                // Each pass that finds space eases the delay by one step until it
                                // reaches 0.
                                if (0 < backoff) {
                                    backoff -= BLOCK_TIME_MS;
                                }
                                
                                if (BLOCK_LENGTH < w) {
                                    w = BLOCK_LENGTH;
                                }
                                
                                // Reads straight into the ring at writePoint. w never exceeds the
                                // contiguous space from availableForWrite, so the read stays
                                // inside the array.
                                w = record.read(buffer, writePoint, w);
                                
                                // Any negative error code ends the loop, and the finally block then
                                // stops and releases the device.
                                switch (w) {
                                case AudioRecord.ERROR_BAD_VALUE:
                                    trace("parameter problem in AudioRecord#read("
                                            + writePoint + "," + BLOCK_LENGTH + ")");
                                    stopRecording = true;
                                    break;
                                case AudioRecord.ERROR_INVALID_OPERATION:
                                    trace("AudioRecord isn't initialized properly");
                                    stopRecording = true;
                                    break;
                                default:
                                    if (w < 0) {
                                        trace("AudioRecord#read failed: " + w);
                                        stopRecording = true;
                                    } else {
                                        // Frames are published to the reader only after they are
                                        // in the buffer.
                                        hasWritten(w);
                                    }
                                }
                            }
                        } finally {
                            // Runs on every exit from the loop, including an exception from read,
                            // so the device is stopped and released by the thread that used it.
                            record.stop();
                            record.release();
                            trace("finish");
                        }
                    }
                };
                
                // Reset before start so a flag left by an earlier session does not end the new
                // loop at once; clear discards frames left from that session.
                stopRecording = false;
                clear();
                recorder.start();
            } catch (Exception e) {
                // 例外発生時はここでリソースを解放する
                record.release();
                holdDevice = false;
                trace("mic prepareForRetrieval on exception "
                        + Thread.currentThread().getName());
                errorListener.onHandleEexception(e);
            }
        } catch (RuntimeException e) {
            errorListener.onHandleEexception(e);
        }
    }
    
    @Override
    public void closeRetrieval() {
        // Does nothing unless a device is held, so a second call returns at once.
        if (holdDevice == true) {
            stopRecording = true;
            try {
                // Waits for the loop to see stopRecording and release the device in its finally
                // block.
                recorder.join();
            } catch (InterruptedException e) {
                // The interrupt is swallowed while the join is retried until the thread has
                // finished. The interrupt status is then set again for the caller.
                boolean done = false;
                while (!done) {
                    try {
                        recorder.join();
                        done = true;
                    } catch (InterruptedException again) {
                    }
                }
                Thread.currentThread().interrupt();
            } finally {
                // Cleared on every path out of the join so prepareForRetrieval can start a new
                // session.
                recorder = null;
                holdDevice = false;
                trace("mic closeRetrieval " + Thread.currentThread().getName());
            }
        }
    }
    
    @Override
    public int retrieveAudioFrames(short[] userBuffer, int offsetInShorts, int maxFrames) {
        trace("offset=" + offsetInShorts + ", length=" + maxFrames);
        
        // Invalid arguments throw IllegalArgumentException here, outside the try, so they reach
        // the caller rather than the listener.
        checkParameter(userBuffer, offsetInShorts, maxFrames);
        
        int ret;
        try {
            ret = doRetrieve(userBuffer, offsetInShorts, maxFrames);
            // Negative AudioRecord codes from doRetrieve become exceptions that go to the
            // listener.
            if (ret == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException("AudioRecord.ERROR_INVALID_OPERATION");
            } else if (ret == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException("AudioRecord.ERROR_BAD_VALUE");
            }
            
            // Volume is measured over only the frames actually copied, and a return of 0 leaves
            // the average unchanged.
            if (isVolumeCalc)
                calcVolume(userBuffer, offsetInShorts, ret);
        } catch (Exception e) {
            errorListener.onHandleEexception(e);
            // -1 tells the caller that retrieval failed after the listener was notified.
            ret = -1;
        }
        
        return ret;
    }
    
}
