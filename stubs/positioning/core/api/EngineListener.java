// Stand-in for the map SDK's positioning internals: receives what the engine reports. No native engine.
package positioning.core.api;

public interface EngineListener {
}
