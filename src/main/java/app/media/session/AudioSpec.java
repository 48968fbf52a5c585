/*
 * Declares a final class whose constructor takes a stream type, audio attributes and volume
 * values.
 */
package app.media.session;

import androidx.media.AudioAttributesCompat;

public final class AudioSpec {

    public AudioSpec(int streamType, AudioAttributesCompat audioAttributes, int volumeControlType, int currentVolume, int maxVolume) {
    }

}
