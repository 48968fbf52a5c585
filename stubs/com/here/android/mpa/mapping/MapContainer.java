// Stand-in for the HERE SDK's MapContainer: a group of map objects added to a map as one. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import java.util.ArrayList;
import java.util.List;

public class MapContainer extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    public MapContainer() {
    }

    public synchronized boolean addMapObject(MapObject object) {
        if (object == null || objects.contains(object)) {
            return false;
        }
        return objects.add(object);
    }

    public synchronized boolean removeMapObject(MapObject object) {
        return objects.remove(object);
    }

    public synchronized boolean removeAllMapObjects() {
        objects.clear();
        return true;
    }

    public synchronized List<MapObject> getAllMapObjects() {
        return new ArrayList<>(objects);
    }
}
