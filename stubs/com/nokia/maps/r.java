// Stand-in for the map SDK's internal analytics event router: writes events to the log and sends nothing. No native engine.
package com.nokia.maps;

import android.os.Bundle;
import android.util.Log;

public class r {

    public void a(String event, Bundle params) {
        Log.d("MapsAnalytics", event + " " + params);
    }
}
