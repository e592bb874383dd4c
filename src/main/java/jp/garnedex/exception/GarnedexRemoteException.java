/*
 * Unchecked exception for remote failures; because it extends RuntimeException, callers need not
 * declare it, and it wraps a cause, a message, or both.
 */
package jp.garnedex.exception;

/**
 * アプリ内で発生するリモート例外
 */
public class GarnedexRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GarnedexRemoteException(Throwable throwable) {
        super(throwable);
    }
	
	public GarnedexRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public GarnedexRemoteException(String message) {
		super(message);
	}
}
