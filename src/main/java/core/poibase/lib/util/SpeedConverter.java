package core.poibase.lib.util;

/**
 * Converts a location speed (metres per second) to km/h.
 */
public class SpeedConverter {

    /**
     * The factor 3.6 is 3600 s/h divided by 1000 m/km, so 10 m/s gives 36 km/h.
     */
    public static float convert(float metersPerSecond) {
        return metersPerSecond * 3.6f;
    }
}
