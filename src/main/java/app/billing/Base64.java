package app.billing;

/**
 * Base64 for billing data, receipts and keys: standard alphabet, padded, no line breaks.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws BillingException when the text is not valid Base64.
     */
    public static byte[] decode(String s) throws BillingException {
        try {
            // DEFAULT decoding also accepts text with line breaks, so wrapped input decodes too.
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // The platform's IllegalArgumentException becomes a checked BillingException.
            throw new BillingException("Bad Base64 input: " + e.getMessage());
        }
    }
}
