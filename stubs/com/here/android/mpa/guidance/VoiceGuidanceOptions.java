// Stand-in for the HERE SDK's VoiceGuidanceOptions: keeps the voice skin set. No engine.
package com.here.android.mpa.guidance;

public class VoiceGuidanceOptions {
    private VoiceSkin voiceSkin;

    VoiceGuidanceOptions() {
    }

    public void setVoiceSkin(VoiceSkin skin) {
        voiceSkin = skin;
    }
}
