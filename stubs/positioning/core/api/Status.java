// Stand-in for the map SDK's positioning internals: result of a positioning service call. No native engine.
package positioning.core.api;

public enum Status {
    Ok,
    GeneralError,
    InternalError
}
