// Stand-in for the HERE SDK's VoiceSkin: an installed guidance voice, by id. No engine.
package com.here.android.mpa.guidance;

public class VoiceSkin {
    private final long id;

    VoiceSkin(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
