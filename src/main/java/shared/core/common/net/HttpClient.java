package shared.core.common.net;

import app.poi.model.HttpApi;
import app.poi.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Requests to the POI server through HttpApi, with the answer as status code and JSON body.
 */
public class HttpClient {

    public static class Response {
        public int statusCode;
        public JSONObject json;
    }

    /**
     * The query part of a URL for the given parameter text: "?" and the text, or nothing when
     * there are no parameters.
     */
    public static String encodeQuery(String params) {
        // Null and "" both give no "?". For example, "sid=s1" gives "?sid=s1".
        return params == null || params.length() == 0 ? "" : "?" + params;
    }

    /**
     * Posts the fields as a form. Null when the request failed or the server did not answer 2xx.
     */
    public static Response post(String url, List<RequestParam> params) {
        // HttpApi takes NamedValue, so the RequestParams are copied into a new list of that type.
        // A null list stays null.
        HttpApi.Response r = HttpApi.post(url, params == null ? null : new ArrayList<NamedValue>(params));
        if (r == null) {
            return null;
        }
        Response response = new Response();
        response.statusCode = r.code;
        response.json = r.body;
        return response;
    }
}
