package shared.core.common.net;

import android.app.Activity;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.poi.model.ApiError;
import app.poi.model.PoiServerClient;

/**
 * The user's server session as the report screens see it: userName / userKey are the session
 * parameter name and id of PoiServerClient, taken over after each (re)login.
 */
public class UserSession {
    public static final UserSession instance = new UserSession();

    public String userName;
    public String userKey;

    /**
     * True when connected (with reconnect, after a new login if needed).
     */
    public boolean ensureLoggedIn(boolean reconnect) {
        boolean ok = PoiServerClient.instance.connectedOrReconnect(reconnect);
        // Taken over even when connecting fails, so the fields always mirror the client's current
        // session, which can be null.
        takeSession();
        return ok;
    }

    /**
     * Logs in again; true on success.
     */
    public boolean relogin() {
        boolean ok = PoiServerClient.instance.reconnect();
        takeSession();
        return ok;
    }

    public void takeSession() {
        userName = PoiServerClient.instance.sessionParamName;
        userKey = PoiServerClient.instance.sessionId;
    }

    /**
     * True when the answer carries a server error that a new login does not cure; the error is
     * then shown to the user. A wrong-login error, or no error, gives false.
     */
    public boolean handleResponseError(Activity activity, HttpClient.Response response) {
        if (response == null || response.json == null || !response.json.has("error")) {
            return false;
        }
        ApiError e = ApiError.parse(response.json);
        // Exact, case-sensitive match. The wrong-login error gives false just like no error,
        // leaving it to a new login.
        if (e == null || e.type == null || e.type.compareTo("User_UnauthorizedException") == 0) {
            return false;
        }
        // Shown without the activity, e.g. the error text, then the code, " / " and the type.
        AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.error) + " " + e.code + " / " + e.type);
        return true;
    }
}
