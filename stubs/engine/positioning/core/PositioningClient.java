// Stand-in for the map SDK's positioning internals: the positioning client as the radio-map service sees it (implemented by positioning.client.api.PositioningClient). No native engine.
package engine.positioning.core;

public interface PositioningClient {
}
