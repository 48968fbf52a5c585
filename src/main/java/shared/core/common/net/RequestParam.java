package shared.core.common.net;

import app.poi.model.NamedValue;

/**
 * One form field of a request, as HttpClient.post sends it.
 */
public class RequestParam extends NamedValue {

    /**
     * Extending NamedValue lets HttpClient.post hand these on to HttpApi without converting each
     * one.
     */
    public RequestParam(String name, String value) {
        super(name, value);
    }
}
