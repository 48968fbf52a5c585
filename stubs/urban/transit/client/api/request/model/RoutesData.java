// Stand-in for the urban transit client's routes response: the routes found, each a list of sections. No service.
package urban.transit.client.api.request.model;

import java.util.List;

public class RoutesData {
    public final List<List<SectionData>> routes;

    public RoutesData(List<List<SectionData>> routes) {
        this.routes = routes;
    }
}
