package app.client.core.destinations;

import app.destinations.GeoUtils;

/**
 * The client id and version sent with a login; like the connect parameters elsewhere, these are
 * the flavour's app key and API key (placeholders).
 */
public class ClientInfo {

    public static String getClientId() {
        // Same value as the flavour's app key.
        return GeoUtils.getAppKey();
    }

    public static String getClientVersion() {
        // The version sent is the API key, not an app version number.
        return GeoUtils.getApiKey();
    }
}
