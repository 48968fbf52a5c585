// Stand-in for the HERE SDK's MapObject: the base of what can be added to a Map; keeps z-index, visibility and overlay type. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

/** Something a Map or MapContainer holds. */
public abstract class MapObject extends ViewObject {
    static final int MAX_ZOOM = 20;

    private int zIndex;
    private boolean visible = true;
    /** Bit n set: visible at zoom level n. */
    private int visibleMask = (1 << (MAX_ZOOM + 1)) - 1;
    private MapOverlayType overlayType;

    @Override
    public Type getBaseType() {
        return Type.USER_OBJECT;
    }

    public MapObject setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public int getZIndex() {
        return zIndex;
    }

    public MapObject setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Makes the object visible at zoom levels from to to (inclusive). */
    public MapObject setVisibleMask(int from, int to) {
        visibleMask |= levels(from, to);
        return this;
    }

    /** Hides the object at zoom levels from to to (inclusive). */
    public MapObject unsetVisibleMask(int from, int to) {
        visibleMask &= ~levels(from, to);
        return this;
    }

    void resetMask(boolean visible) {
        visibleMask = visible ? levels(0, MAX_ZOOM) : 0;
    }

    /** True if the object is shown at the given zoom level. */
    public boolean isVisibleAt(double zoomLevel) {
        int level = (int) Math.max(0, Math.min(MAX_ZOOM, Math.floor(zoomLevel)));
        return visible && (visibleMask & (1 << level)) != 0;
    }

    public MapObject setOverlayType(MapOverlayType overlayType) {
        this.overlayType = overlayType;
        return this;
    }

    private static int levels(int from, int to) {
        int mask = 0;
        for (int i = Math.max(0, from); i <= Math.min(MAX_ZOOM, to); i++) {
            mask |= 1 << i;
        }
        return mask;
    }
}
