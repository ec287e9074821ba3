/*
 * Checked exception that carries a BillingResult and takes its message from that result. The
 * int-and-String constructors build the BillingResult first, and getError returns the stored
 * result.
 */
package info.zenberex.fwe.vamkareEn.exception;

public class ApiException extends Exception {

    BillingResult error;

    public ApiException(BillingResult error) {
        this(error, null);
    }

    public ApiException(int code, String message) {
        this(new BillingResult(code, message));
    }

    public ApiException(BillingResult error, Exception innerException) {
        super(error.getMessage(), innerException);
        this.error = error;
    }

    public ApiException(int code, String message, Exception innerException) {
        this(new BillingResult(code, message), innerException);
    }

    public BillingResult getError() {
        return error;
    }
}
