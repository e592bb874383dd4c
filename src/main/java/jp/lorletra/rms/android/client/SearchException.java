/*
 * Checked exception that carries an integer error code and an optional component tag along with
 * the message and cause; callers read them back through getErrorCode and getTag.
 */
package jp.lorletra.rms.android.client;

/**
 * 検索処理の実行途中でエラーが発生した場合にスローされる例外
 */
public class SearchException extends Exception {
    /**
     * The base values split the code space at 0, 10000, 20000 and 90000; the specific codes 1001
     * to 1013 below all fall in the range starting at ERROR_CODE_LIB_BASE.
     */
    public static final int ERROR_CODE_LIB_BASE = 0;
    public static final int ERROR_CODE_RMS_BASE = 10000;
    public static final int ERROR_CODE_RMSRS_BASE = 20000;
    public static final int ERROR_CODE_APP_BASE = 90000;
    public static final int ERROR_CODE_FAILED_TO_LOAD_CONFIGURATION = 1001;
    public static final int ERROR_CODE_INVALID_FORMAT = 1002;
    public static final int ERROR_CODE_INTERRUPTED_BY_LISTENER = 1003;
    public static final int ERROR_CODE_AUDIO_RETRIEVER = 1004;
    public static final int ERROR_CODE_FAILED_TO_INITIALIZE_RMS = 1005;
    public static final int ERROR_CODE_FAILED_TO_INITIALIZE_THREAD = 1006;
    public static final int ERROR_CODE_JNI_ALREADY_INITILIZED = 1007;
    public static final int ERROR_CODE_FAILED_TO_INITIALIZE_JNI = 1008;
    public static final int ERROR_CODE_JNI_NOT_INITIALIZED = 1009;
    public static final int ERROR_CODE_FAILED_TO_PARSE_METADATA = 1010;
    public static final int ERROR_CODE_SYSTEM = 1011;
    public static final int ERROR_CODE_JNI_LIBRARY_MISMATCH = 1012;
    public static final int ERROR_CODE_INVALID_ARGUMENT = 1013;
    
    /**
     * コンストラクタ
     */
    public SearchException(int errorCode, String tag, String msg, Throwable e) {
        super(msg, e);
        this.code = errorCode;
        this.tag = tag;
    }
    
    /**
     * コンストラクタ
     */
    public SearchException(int errorCode, String msg) {
        // This form sets neither tag nor cause, so getTag returns null and getCause returns null
        // for exceptions built here.
        super(msg);
        this.code = errorCode;
    }
    
    /**
     * エラーコードの取得
     */
    public int getErrorCode() {
        return this.code;
    }
    
    /**
     * エラーコンポーネント名を取得
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds of this class.
     */
    private static final long serialVersionUID = 7782239119086049662L;
    /**
     * エラーコード
     */
    protected int code;
    
    /**
     * エラーコンポーネント名
     */
    protected String tag;
}
