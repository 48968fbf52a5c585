// Stand-in for the map SDK's positioning internals: the positioning features a client may use, as bits of a mask. No native engine.
package positioning.client.common;

public enum FeatureFlags {
    None(0L),
    Online(1L),
    Offline(1L << 1),
    Cache(1L << 2),
    Collector(1L << 3),
    HDWifiCollector(1L << 4),
    HighAccuracy(1L << 5),
    HighAccuracyCustom(1L << 6),
    HighAccuracyDraft(1L << 7),
    RadioMapDownload(1L << 8),
    RadioMapDownloadApi(1L << 9),
    SensorFusion(1L << 10);

    public final long value;

    FeatureFlags(long value) {
        this.value = value;
    }

    public static boolean isSet(long mask, FeatureFlags flag) {
        return (mask & flag.value) == flag.value && flag.value != 0L;
    }
}
