// Stand-in for the map SDK's positioning internals: result of a measurement source call. No native engine.
package positioning.api;

public enum ResultCode {
    Ok,
    GeneralError,
    InternalError,
    NotSupportedError
}
