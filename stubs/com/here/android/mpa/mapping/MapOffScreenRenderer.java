// Stand-in for the HERE SDK's MapOffScreenRenderer: gives a Map a view size without a screen and keeps its run state. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import android.content.Context;

public class MapOffScreenRenderer {
    private Map map;
    private int width;
    private int height;
    private boolean blockingRendering;
    private boolean running;
    private boolean paused;

    /**
     * This stub ignores the context; the SDK's renderer uses it to render.
     */
    public MapOffScreenRenderer(Context context) {
    }

    public synchronized MapOffScreenRenderer setMap(Map map) {
        this.map = map;
        if (map != null) {
            map.setViewSize(width, height);
        }
        return this;
    }

    public synchronized MapOffScreenRenderer setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (map != null) {
            map.setViewSize(width, height);
        }
        return this;
    }

    public synchronized MapOffScreenRenderer setBlockingRendering(boolean blocking) {
        this.blockingRendering = blocking;
        return this;
    }

    public synchronized void start() {
        running = true;
        paused = false;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }
}
