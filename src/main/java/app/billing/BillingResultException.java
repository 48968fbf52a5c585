/*
 * Exception holding a BillingResult; the code-and-message constructors build the result first, and
 * the exception message is the result's composed text.
 */
package app.billing;

public class BillingResultException extends Exception {
	public BillingResult result;
	public BillingResultException(int response, String message) {
		this(new BillingResult(response, message), null);
	}
	public BillingResultException(int response, String message, Exception source) {
		this(new BillingResult(response, message), source);
	}
	public BillingResultException(BillingResult r, Exception source) {
		super(r.message, source);
		result = r;
	}
}
