/*
 * Checked exception that takes either no message or a plain message.
 */
package info.zenberex.fwe.vamkareEn.exception;

public class AppException extends Exception {
	public AppException() {
	}

	public AppException(String message) {
		super(message);
	}
}
