package app.destinations;

/**
 * The build flavour checks GeoUtils uses to pick its placeholder keys; each answers as the
 * matching AppUtils check does.
 */
public class BuildFlavor {

    public static boolean isVersionCodeOne() {
        return AppUtils.isVersionCodeOne();
    }

    public static boolean isVersionCodeFour() {
        return AppUtils.isVersionCodeFour();
    }

    public static boolean isVersionCodeEight() {
        return AppUtils.isVersionCodeEight();
    }

    public static boolean hasOfflineCamping() {
        return AppUtils.hasOfflineCamping();
    }

    public static boolean isOfflineAccess() {
        return AppUtils.isOfflineAccess();
    }
}
