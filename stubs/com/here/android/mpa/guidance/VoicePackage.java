// Stand-in for the HERE SDK's VoicePackage: a voice of the catalog (the stand-in's catalog holds none). No engine.
package com.here.android.mpa.guidance;

public class VoicePackage {
    public enum Gender {
        MALE,
        FEMALE,
        UNKNOWN
    }

    private final long id;
    private final String bcp47Code;
    private final String marcCode;
    private final boolean tts;
    private final Gender gender;

    VoicePackage(long id, String bcp47Code, String marcCode, boolean tts, Gender gender) {
        this.id = id;
        this.bcp47Code = bcp47Code;
        this.marcCode = marcCode;
        this.tts = tts;
        this.gender = gender;
    }

    public long getId() {
        return id;
    }

    public String getBCP47Code() {
        return bcp47Code;
    }

    public String getMarcCode() {
        return marcCode;
    }

    public boolean isTts() {
        return tts;
    }

    public Gender getGender() {
        return gender;
    }
}
