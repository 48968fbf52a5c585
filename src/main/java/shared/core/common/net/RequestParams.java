package shared.core.common.net;

import android.net.Uri;

/**
 * The session parameter of the logged-in user (its name and value), for a URL query.
 */
public class RequestParams {
    public String userName;
    public String userKey;

    /**
     * "name=value", with both parts URL-encoded when encode is true; empty while either is
     * missing.
     */
    public String build(boolean encode) {
        // A half-set session gives no parameter at all rather than a text such as "name=null".
        if (userName == null || userKey == null) {
            return "";
        }
        if (encode) {
            // Escapes characters such as & and =, so a key holding them cannot split the query.
            return Uri.encode(userName) + "=" + Uri.encode(userKey);
        }
        return userName + "=" + userKey;
    }
}
