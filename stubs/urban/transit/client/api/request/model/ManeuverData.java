// Stand-in for the urban transit client's ManeuverData: a walking instruction of a section. No service.
package urban.transit.client.api.request.model;

public class ManeuverData {
    public final String instruction;

    public ManeuverData(String instruction) {
        this.instruction = instruction;
    }
}
