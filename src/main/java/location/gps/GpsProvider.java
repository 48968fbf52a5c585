/*
 * GPS provider contract, plus the configuration that becomes a location request. GpsConfig holds
 * per-source toggles and timing. createOptions wraps the config in a DefaultLocationRequest, whose
 * constructor fills in fixed defaults and then calls applySettings to adjust the feature bits and
 * set the fastest interval and max age from the config.
 */
package location.gps;

import android.os.Build;

import positioning.client.common.FeatureFlags;
import sdk.positioning.core.PoiQuery;
import sdk.positioning.services.ServiceDefinition;
import sdk.positioning.services.ServiceRegistry;
import location.LocationCallback;
import location.LocationProvider;
import location.internal.LocationRequest;

import java.util.concurrent.TimeUnit;

public interface GpsProvider extends LocationProvider {

    /**
     * Switches one positioning feature on or off for the location service of the registry.
     */
    void setFeature(ServiceRegistry registry, FeatureFlags feature, boolean enabled);

    /**
     * The feature mask of the location service of the registry, 0 when it is missing.
     */
    int getFeatures(ServiceRegistry registry);

    /**
     * Requests updates for the callback with the default GPS configuration.
     */
    void registerCallback(ServiceRegistry registry, LocationCallback callback);

    class CellSettings implements ServiceDefinition.Options {

        public boolean enabled = true;
        public boolean fallbackEnabled = true;

        /**
         * True when either flag is set, so the cell source counts as fully off only when both
         * flags are false.
         */
        public boolean isEnabled() {
            return fallbackEnabled || enabled;
        }
    }

    class WifiSettings implements ServiceDefinition.Options {
        public boolean enabled = true;
    }

    class SensorSettings implements ServiceDefinition.Options {
        public boolean enabled = true;
    }

    class GpsConfig extends ProviderState<GpsConfig> {

        /**
         * Computed once per class load from the running SDK level: below 28, defaultTimeout is
         * 1000 ms and fallbackTimeout is 15000 ms; from 28 up, both are 30000 ms.
         */
        public static final long defaultTimeout;
        public static final long fallbackTimeout;

        static {
            long timeout;
            if (Build.VERSION.SDK_INT < 28) {
                timeout = TimeUnit.SECONDS.toMillis(1);
            } else {
                timeout = TimeUnit.SECONDS.toMillis(30);
            }
            defaultTimeout = timeout;
            if (Build.VERSION.SDK_INT < 28) {
                fallbackTimeout = TimeUnit.SECONDS.toMillis(15);
            } else {
                fallbackTimeout = defaultTimeout;
            }
        }
        public long fastestInterval = 200L;

        /**
         * Defaults to fallbackTimeout, so a fresh config carries 15000 ms below SDK 28 and 30000
         * ms otherwise.
         */
        public long maxAge = fallbackTimeout;

        public SensorSettings sensorSettings = new SensorSettings();
        public WifiSettings wifiSettings = new WifiSettings();
        public CellSettings cellSettings = new CellSettings();

        /**
         * Mutates the request in place, reading the config's enabled flag and the three source
         * settings. Each disabled source removes one set of feature bits and adds another. Cell
         * uses both of its flags, so enabled=false with fallbackEnabled=true is not excluded and
         * only adds 18L.
         */
        public static void applySettings(GpsProvider.GpsConfig config, PoiQuery request) {
            boolean shouldFuse = config.enabled;
            if (shouldFuse) {
                // The bit is OR-ed in, so any extra flags already set are kept.
                request.extraFlags = 4096L | request.extraFlags;
                request.hasExtraFlags = true;
            }

            boolean shouldExcludeGps = !config.sensorSettings.enabled;
            if (shouldExcludeGps) {
                request.removeFeatures(1L);
                request.addFeatures(64L);
            }

            boolean shouldExcludeWifi = !config.wifiSettings.enabled;
            if (shouldExcludeWifi) {
                request.removeFeatures(16384L);
                request.addFeatures(8L);
            }

            // Full exclusion needs both cell flags to be false; otherwise each false flag adds its
            // own bits separately.
            boolean shouldExcludeCell = !config.cellSettings.enabled && !config.cellSettings.fallbackEnabled;
            if (shouldExcludeCell) {
                request.removeFeatures(12L);
                request.addFeatures(22L);
            } else {
                if (!config.cellSettings.enabled) {
                    request.addFeatures(18L);
                }

                if (!config.cellSettings.fallbackEnabled) {
                    request.addFeatures(4L);
                }
            }

            // These checks depend on the combined state: for example, wifi off with both cell
            // flags off removes 256L, and if sensors are still on, 128L is added below.
            if (!config.wifiSettings.enabled && !config.cellSettings.isEnabled()) {
                request.removeFeatures(256L);
            }

            // 128L is added when exactly one of sensors or wifi is on and cell is off according to
            // isEnabled().
            if (config.sensorSettings.enabled && !config.wifiSettings.enabled && !config.cellSettings.isEnabled()) {
                request.addFeatures(128L);
            } else if (config.wifiSettings.enabled && !config.sensorSettings.enabled && !config.cellSettings.isEnabled()) {
                request.addFeatures(128L);
            }

            // These calls run after all feature edits and set the interval and age from the
            // config, following the 200 and 1000 that DefaultLocationRequest set first.
            request.setFastestInterval(config.fastestInterval);
            request.setMaxAge(config.maxAge);
        }

        public LocationRequest createOptions() {
            return new DefaultLocationRequest(this);
        }

        public static class DefaultLocationRequest extends LocationRequest {
            public DefaultLocationRequest(GpsConfig config) {
                // Edits the PoiQuery already created by the LocationRequest constructor, so the
                // base defaults are replaced field by field rather than rebuilt.
                PoiQuery opts = this.options;

                opts.batched = false;
                opts.setMaxAge(1000L);
                opts.setFastestInterval(200L);
                opts.setPriority(16647L);
                opts.setRate(478L);
                opts.setMode(135L);

                applySettings(config, opts);
            }
        }

    }

}
