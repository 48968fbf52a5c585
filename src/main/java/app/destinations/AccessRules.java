/*
 * Static checks that combine AppUtils licence and version flags into per-feature permissions. Each
 * method reads the flags fresh on every call and keeps no state. Several checks return true only
 * when all their flags are false. Others pass a single flag through or require at least one flag
 * to be on.
 */
package app.destinations;

import de.calrenix.poibase.app.PoibaseApp;

public class AccessRules {

    /**
     * True only when all three flags are false; for example, isVersionCodeEight being true on its
     * own makes this false.
     */
    public static boolean isBasicAllowed() {
        boolean avigation = AppUtils.isCampingOrProAllowed();
        boolean overdemand = AppUtils.hasProOrLicense();
        boolean overinthe = AppUtils.isVersionCodeEight();
        return !(avigation || overdemand || overinthe);
    }

    public static boolean isTrackingAllowed() {
        boolean haze = AppUtils.hasOfflinePro();
        boolean haha = AppUtils.isVersionCodeEight();
        return !(haze || haha);
    }

    public static boolean isRoutingAllowed() {
        boolean hohoho = AppUtils.isCampingOrProAllowed();
        boolean rally = AppUtils.isVersionCodeEight();;
        return !(hohoho || rally);
    }

    public static boolean isSearchAllowed() {
        boolean luckynumbers = AppUtils.isCampingOrProAllowed();
        boolean sahnebaiser = AppUtils.isVersionCodeEight();
        return !(luckynumbers || sahnebaiser);
    }

    /**
     * Requires version code eight to be off and at least one of offline access or camping/pro to
     * be on; for example, with eight off and offline access on, the result is true.
     */
    public static boolean isOfflineAllowed() {
        boolean eight = !AppUtils.isVersionCodeEight();
        boolean badvertisment = AppUtils.isOfflineAccess() || AppUtils.isCampingOrProAllowed();
        return eight && badvertisment;
    }

    /**
     * Also reads the app-wide toggle state through PoibaseApp.instance, so that instance must
     * exist when this is called; either source being true is enough.
     */
    public static boolean isPremiumAllowed()
    {
        boolean eurodiesel = AppUtils.isVersionCodeSix();
        boolean nicecars = PoibaseApp.instance.isAnyToggleOn();
        return eurodiesel || nicecars;
    }

    /**
     * isSyncAllowed, isOnline and isReady all return the same isOfflineAccess flag, so they always
     * agree.
     */
    public static boolean isSyncAllowed() {
        boolean oilpurchased = AppUtils.isOfflineAccess();
        return oilpurchased;
    }

    /**
     * All three conditions must hold at once: camping/pro off, offline access on, and version code
     * eight off.
     */
    public static boolean isExportAllowed() {
        boolean campaway = !AppUtils.isCampingOrProAllowed();
        boolean business = AppUtils.isOfflineAccess();
        boolean offline = !AppUtils.isVersionCodeEight();
        return campaway && business && offline;
    }

    public static boolean isNotOptedOut() {
        return !AppUtils.isCampingOrProAllowed();
    }

    public static boolean isOnline() {
        return AppUtils.isOfflineAccess();
    }

    public static boolean isSynced() {
        return AppUtils.isPurchased();
    }

    public static boolean isReady() {
        return AppUtils.isOfflineAccess();
    }

    /**
     * True only when none of the four version or info flags is set.
     */
    public static boolean isRestricted() {
        return !AppUtils.isCampingInfoVersionAllowed() && !AppUtils.isVersionCodeOne() && !AppUtils.isVersionCodeSix() && !AppUtils.isVersionCodeEight();
    }

    public static boolean isAdsAllowed(){
        return !AppUtils.isCampingOrProAllowed() && !AppUtils.isVersionCodeEight();
    }
}
