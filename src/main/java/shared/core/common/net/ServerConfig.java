package shared.core.common.net;

import app.poi.model.BaseUrlResolver;

/**
 * Where the POI server is: host and base path, as BaseUrlResolver finds them.
 */
public class ServerConfig {

    /**
     * Asks BaseUrlResolver on every call; nothing is cached here.
     */
    public static String getHost() {
        return BaseUrlResolver.getBaseUrl();
    }
}
