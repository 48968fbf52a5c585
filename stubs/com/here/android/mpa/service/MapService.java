// Stand-in for the HERE SDK's MapService: the engine's background service; here an empty Service. No engine: nothing is drawn.
package com.here.android.mpa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MapService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
