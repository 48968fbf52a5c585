// Stand-in for the map SDK's positioning internals: what the measurement controller feeds (the engine). No native engine.
package positioning.manager;

public interface PositioningListener {
}
