// Stand-in for the urban transit client's AlertData: a service alert on a section. No service.
package urban.transit.client.api.request.model;

public class AlertData {
    public final String text;

    public AlertData(String text) {
        this.text = text;
    }
}
