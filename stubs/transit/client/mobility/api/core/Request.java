// Stand-in for the transit client library's Request: the base of a transit service request (language, label, source, query, preset response). No service: requests have no address.
package transit.client.mobility.api.core;

public abstract class Request {
    public String language;
    public String label;
    public String source;
    /** A response given in advance; it is parsed instead of fetching one. */
    public String responseText;
    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /** There is no transit service to address, so there is no URL. */
    public String getUrl() {
        return null;
    }
}
