package info.zenberex.fwe.vamkareEn.exception;

/**
 * A billing answer that is not OK: the store's response code and its message.
 */
public class BillingResult {
	private final int code;
	private final String message;

	public BillingResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
