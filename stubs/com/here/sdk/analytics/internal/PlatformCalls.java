// Stand-in for the map SDK's analytics internals: the platform layer the analytics core calls (implemented by the project's AndroidPlatformCallsImpl). No native engine.
package com.here.sdk.analytics.internal;

public abstract class PlatformCalls {

    public abstract void closeResources();

    public abstract DeferredCall createDeferredCall(DeferredCallListener listener, long delay);

    public abstract HttpClient createHttpClient(String url, HttpClientListener httpClientListener, String userAgent);

    public abstract LocationRequest createLocationRequest(LocationRequestListener listener);

    public abstract SQLiteDatabaseConnect createSQLiteDatabaseConnect(String databaseId, SQLiteDatabaseConnectListener listener);

    public abstract void fetchNetworkInfo();

    public abstract String getAdvertisingId();

    public abstract String getAndroidId();

    public abstract AppLifecycleListener getAppLifecycleListener();

    public abstract String getBrowserUserAgent();

    public abstract CarrierInfo getCarrierInfo();

    public abstract String getDeviceId();

    public abstract String getDeviceManufacturer();

    public abstract String getDeviceName();

    public abstract String getHardwareMachine();

    public abstract String getHardwareModel();

    public abstract String getIMEI();

    public abstract String getIMSI();

    public abstract String getLibraryName();

    public abstract String getLocale();

    public abstract String getMEID();

    public abstract String getMSISDN();

    public abstract NetworkReachibilityStatus getNetworkReachibilityStatus();

    public abstract String getOSVersion();

    public abstract String getProductBuild();

    public abstract String getProductName();

    public abstract String getProductNamespace();

    public abstract String getProductVersion();

    public abstract float getScreenDensity();

    public abstract int getScreenHeight();

    public abstract int getScreenWidth();

    public abstract String getSystemName();

    public abstract String getTimezone();

    public abstract int getTimezoneOffset();

    public abstract String getUUID();

    public abstract boolean isRoaming();

    public abstract KeyValueStorage keyValueStorage();

    public abstract SegmentDatabaseMigrator segmentDatabaseMigrator();

    public abstract boolean setAppLifecycleListener(AppLifecycleListener listener);

    public abstract boolean isSegmentDatabaseMigrationSupported();

    public abstract void logDebug(String errorMessage);

    public abstract void logError(String errorMessage);

    public abstract void logInfo(String message);

    public abstract void logWarn(String warningMessage);
}
