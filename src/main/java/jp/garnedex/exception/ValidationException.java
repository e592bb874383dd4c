/*
 * Checked exception with no message or cause, thrown to mark a failed validation.
 */
package jp.garnedex.exception;

/**
 * バリデーションエラーが発生したことを表す例外。
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = -2040399460338504473L;

}
