// Stand-in for the HERE SDK's electronic horizon Link: a road link id. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

public class Link {
    private final long id;

    Link(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
