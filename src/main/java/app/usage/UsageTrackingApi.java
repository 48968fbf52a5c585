package app.usage;

import positioning.client.common.usage.DownloadUsage;
import positioning.client.common.usage.PositioningUsage;

/**
 * Marker API handed out by the module; the provider is its only implementation here.
 */
public interface UsageTrackingApi {
    /**
     * Tracker handle that listeners forward positioning and download usage to.
     */
    interface Options {
        void onPositioningUsage(PositioningUsage usage);

        void onDownloadUsage(DownloadUsage usage);
    }
}
