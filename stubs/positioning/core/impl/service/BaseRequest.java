// Stand-in for the map SDK's positioning internals: base of the service's requests: the inventory they belong to and their disposal. No native engine.
package positioning.core.impl.service;

public abstract class BaseRequest {

    public final InventoryResult config;
    public boolean disposed;

    public BaseRequest(InventoryResult config) {
        this.config = config;
    }

    public void dispose() {
        disposed = true;
    }
}
