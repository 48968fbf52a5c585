package app.usage;

/**
 * Marker API handed out by the module; the provider is its only implementation here.
 */
public interface UsageTrackingApi {
    /**
     * Opaque tracker handle that listeners forward events to; it declares no members.
     */
    interface Options {
    }
}
