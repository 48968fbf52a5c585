// Stand-in for the HERE SDK's AudioPlayer: keeps its stream and volume; nothing is played. No engine.
package com.here.android.mpa.guidance;

public class AudioPlayer {
    private int streamId = 3;
    private float volume = 1.0f;

    AudioPlayer() {
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Nothing plays, so there is nothing to stop. */
    public void stop() {
    }
}
