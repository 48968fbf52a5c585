// Stand-in for the HERE SDK's internal MainThreadHandler: posts to the main looper. No engine.
package com.nokia.maps;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
