// Stand-in for the HERE SDK's ARController: keeps the icons added to the camera (AR) view. No engine: nothing is drawn.
package com.here.android.mpa.ar;

import java.util.ArrayList;
import java.util.List;

public class ARController {
    private final List<ARIconObject> objects = new ArrayList<>();

    public synchronized void addARObject(ARIconObject object) {
        if (object != null && !objects.contains(object)) {
            objects.add(object);
        }
    }

    public synchronized boolean removeARObject(ARIconObject object) {
        return objects.remove(object);
    }
}
