// Stand-in for the urban transit client's LinkData: a link shown with a section (operator, tickets). No service.
package urban.transit.client.api.request.model;

public class LinkData {
    public final String url;
    public final String text;

    public LinkData(String url, String text) {
        this.url = url;
        this.text = text;
    }
}
