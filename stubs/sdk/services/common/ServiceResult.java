// Stand-in for the map SDK's positioning internals: result code of a service call. No native engine.
package sdk.services.common;

public enum ServiceResult {
    Ok(0),
    GeneralError(1),
    NotSupported(2),
    PermissionDenied(3);

    public final int code;

    ServiceResult(int code) {
        this.code = code;
    }

    /** GeneralError for a code this enum does not know. */
    public static ServiceResult fromCode(int code) {
        for (ServiceResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return GeneralError;
    }
}
