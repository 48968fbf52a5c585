// Stand-in for the HERE SDK's AbstractRequest: the public face of an urban mobility request task. No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.UrbanMobilityTask;

public abstract class AbstractRequest<T> {
    final UrbanMobilityTask<T, ?, ?> task;

    AbstractRequest(UrbanMobilityTask<T, ?, ?> task) {
        this.task = task;
    }
}
