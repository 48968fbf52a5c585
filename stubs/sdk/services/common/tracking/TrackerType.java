// Stand-in for the map SDK's positioning internals: the kinds of usage a tracker counts. No native engine.
package sdk.services.common.tracking;

public enum TrackerType {
    Positioning,
    Download
}
