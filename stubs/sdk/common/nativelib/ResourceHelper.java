// Stand-in for the map SDK's positioning internals: loads one of the SDK's native libraries; none ships with this build, so a missing one is reported as an exception. No native engine.
package sdk.common.nativelib;

import android.content.Context;

public class ResourceHelper {

    public static void loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            throw new IllegalStateException("native library " + name + " is not available", e);
        }
    }
}
