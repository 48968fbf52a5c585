// Stand-in for the map SDK's positioning internals: controls which measurements reach the engine. No native engine.
package positioning.api;

public interface MeasurementController {
}
