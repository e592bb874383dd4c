/*
 * Checked exception for failures raised inside the app, built from a cause, a message, or both, so
 * callers must catch or declare it.
 */
package jp.garnedex.exception;

/**
 * アプリ内で発生するローカル例外
 */
public class GarnedexLocalException extends Exception {

	private static final long serialVersionUID = 1L;

	public GarnedexLocalException(Throwable throwable) {
        super(throwable);
    }
	
	public GarnedexLocalException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GarnedexLocalException(String message) {
		super(message);
	}
}
