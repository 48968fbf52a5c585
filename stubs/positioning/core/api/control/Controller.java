// Stand-in for the map SDK's positioning internals: a controllable part of the engine and its callback. No native engine.
package positioning.core.api.control;

public interface Controller {

    interface Callback {
    }
}
