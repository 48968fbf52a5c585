// Stand-in for the map SDK's positioning internals: an API the positioning client is asked to connect; told when its client connects or disconnects. No native engine.
package positioning.client.api;

public abstract class Api<S extends Api.Spec> {

    public interface Spec {
    }

    public void connected(PositioningClient client) {
    }

    public void disconnected(PositioningClient client) {
    }
}
