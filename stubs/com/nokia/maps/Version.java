// Stand-in for the map SDK's internal Version: build facts of the SDK. No native engine.
package com.nokia.maps;

public class Version {

    /** Whether this is a development build of the SDK; this stand-in is a release build. */
    public static boolean b() {
        return false;
    }
}
