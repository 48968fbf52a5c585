// Stand-in for the map SDK's positioning internals: something a scheduler can hand on for execution. No native engine.
package positioning.core.impl.service;

public interface Dispatchable {

    void dispatch();
}
