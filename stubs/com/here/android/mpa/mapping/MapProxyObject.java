// Stand-in for the HERE SDK's MapProxyObject: the base of objects the map itself shows (not added by the app). No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapProxyObject extends ViewObject {
    public enum Type {
        UNKNOWN, TRAFFIC_EVENT
    }

    @Override
    public ViewObject.Type getBaseType() {
        return ViewObject.Type.PROXY_OBJECT;
    }

    public abstract Type getType();
}
