/*
 * Pairs a response code with a readable message; code zero is success, and the code's text stands
 * alone or is appended to a non-blank message.
 */
package app.billing;

public class BillingResult {
	public int responseCode;
	public String message;
	public BillingResult(int response, String message) {
		responseCode = response;
		if (message == null || message.trim().length() == 0)
			this.message = BillingHelper.responseToString(response);
		else
			this.message = message + " (response: " + BillingHelper.responseToString(response) + ")";
	}
	
	public boolean isSuccess() { return responseCode == 0; }
	@Override public String toString() { return "IabResult: " + message; }
	
}
