// Stand-in for the urban transit client's text value: a string that may be absent (null). No service.
package urban.transit.client.api.request.model;

public class TextData {
    public final String value;

    public TextData(String value) {
        this.value = value;
    }
}
