package indoor.positioning;

import app.radiomap.api.RadioMapApi;

/**
 * Radio map api implementation holding the indoor position manager.
 */
public class ManagerHolder implements RadioMapApi {
    public final IndoorPositionManager manager;

    public ManagerHolder(IndoorPositionManager manager) {
        this.manager = manager;
    }
}
