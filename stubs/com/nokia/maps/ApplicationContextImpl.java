// Stand-in for the map SDK's internal ApplicationContextImpl: the app id and token given at engine init, and the feature-licence check, which always refuses. No native engine.
package com.nokia.maps;

public class ApplicationContextImpl {

    /** Told whether a feature is licensed: b() grants, a() refuses. */
    public interface c_2 {
        void a();

        void b();
    }

    private static final ApplicationContextImpl INSTANCE = new ApplicationContextImpl();
    private static volatile String appId;
    private static volatile String appToken;

    public static ApplicationContextImpl getInstance() {
        return INSTANCE;
    }

    /** Kept from ApplicationContext.setAppIdCode. */
    public static void setAppIdCode(String id, String token) {
        appId = id;
        appToken = token;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppToken() {
        return appToken;
    }

    /** There is no licence server in this build: every feature is refused. */
    public void check(int feature, c_2 callback) {
        callback.a();
    }
}
