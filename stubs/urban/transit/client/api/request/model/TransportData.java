// Stand-in for the urban transit client's TransportData: the line a section travels on. No service.
package urban.transit.client.api.request.model;

public class TransportData {
    public final String name;
    public final TransportMode mode;

    public TransportData(String name, TransportMode mode) {
        this.name = name;
        this.mode = mode;
    }
}
