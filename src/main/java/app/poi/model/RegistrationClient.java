/*
 * Posts a user's registration data as form parameters to the URL given at construction and reports
 * whether the server registered the user and which email it recorded. The request also carries the
 * session parameter taken from the app's server client. Request and parsing failures are caught
 * and printed, so the caller then gets a RegistrationResult whose defaults describe an
 * unregistered user with no email.
 */
package app.poi.model;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class RegistrationClient
{
    public String baseUrl;

    public static class RegistrationResult
    {
        /**
         * These defaults stand when the request fails or returns no response.
         */
        public boolean registered = false;
        public String email = null;
    }


    public RegistrationClient(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public RegistrationResult register(UserData userData)
    {
        RegistrationResult result = new RegistrationResult();

        ArrayList<NamedValue> params = new ArrayList<NamedValue>();
        params.add(new NamedValue("email", userData.email));
        params.add(new NamedValue("password", userData.password));
        params.add(new NamedValue("lang", userData.lang));

        params.add(new NamedValue("firstname", userData.firstName));
        params.add(new NamedValue("lastname", userData.lastName));
        params.add(new NamedValue("telephone", userData.telephone));

        // Sent as "1" for a guest and "0" otherwise, following UserData.isGuest.
        String isGuest =  userData.isGuest() ? "1" : "0";

        params.add(new NamedValue("is_guest", isGuest));
        params.add(new NamedValue("external_id[cockpit_id]", userData.externalId));
        // The session parameter's name and value both come from the app-wide server client; this
        // runs before the try, so a failure here reaches the caller.
        params.add(new NamedValue( PoibaseApp.instance.getServerClient().sessionParamName, PoibaseApp.instance.getServerClient().sessionId));

        String requestUrl = baseUrl;

        try
        {
            String info = baseUrl + " : " + "ext-id: " + userData.externalId;

            HttpApi.Response response = HttpApi.post(requestUrl, params);
            if (response != null)
            {
                try
                {
                    // registered is true only for the exact string "1"; it is set before the email
                    // is read, so a response with the flag but no user object gives registered
                    // true and email null.
                    result.registered = response.body.getString("registered").equals("1");
                    result.email = response.body.getJSONObject("user").getString("email");
                }
                catch (JSONException e)
                {
                    AppUtils.noOp();
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            // Any other exception, such as one from HttpApi.post, is printed and the result goes
            // back unchanged.
            AppUtils.noOp();
            e.printStackTrace();
        }
        return result;
    }
}
