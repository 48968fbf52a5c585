// Stand-in for the urban transit client's geometry: the points a section runs through. No service.
package urban.transit.client.api.request.model;

import java.util.List;

public class GeometryData {
    private final List<Coordinate> points;

    public GeometryData(List<Coordinate> points) {
        this.points = points;
    }

    public List<Coordinate> getPoints() {
        return points;
    }
}
