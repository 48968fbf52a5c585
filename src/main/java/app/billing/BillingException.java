/*
 * Checked exception that carries only a message for billing failures.
 */
package app.billing;

public class BillingException extends Exception {
	public BillingException(String message) {
		super(message);
	}
}
