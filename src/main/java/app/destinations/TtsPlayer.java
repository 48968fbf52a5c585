/*
 * Plays spoken announcements through a shared text-to-speech engine, and short recorded clips
 * through an AudioTrack, reporting the end of each to a SpeechCallback. All state is static. speak
 * registers each callback under a fresh utterance id, which progressListener resolves when the
 * engine finishes, fails or stops. playRawClips instead holds one callback in currentCallback
 * until finishPlayback runs. Each path, and running navigation audio, gets stopped by the other
 * only when interrupting is allowed; otherwise the new request is dropped without calling its
 * callback. The engine is created lazily by speak.
 */
package app.destinations;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.settings.AppSettings;
import app.settings.WarningManager;

import de.calrenix.poibase.app.PoibaseApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class TtsPlayer {
    public static TextToSpeech tts = null;
    public static volatile boolean playing;
    public static AudioTrack track;
    public static SpeechCallback currentCallback;
    /**
     * Incremented under lock for each spoken request. Its decimal string becomes the utterance id,
     * so ids differ between requests.
     */
    public static int utteranceCounter = 0;
    /**
     * Maps utterance id to its callback; entries are removed only when the engine reports done,
     * error or stop for that id.
     */
    public static HashMap<String, SpeechCallback> pendingCallbacks = new HashMap<>();
    /**
     * Guards the engine and the utterance ids. initTts, shutdownTts, matchesLanguage and speak
     * synchronize on it.
     */
    public static Object lock = new Object();

    public static void initTts(final TextToSpeech.OnInitListener _onInitListener) {
        // The engine is assigned while lock is held, and onInit takes the same lock. An onInit
        // delivered on another thread therefore waits until tts is set.
        synchronized (lock) {
            tts = new TextToSpeech(PoibaseApp.instance, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        synchronized (lock) {
                            Locale loc = new Locale(AppUtils.getLanguageCode());
                            // The language is switched only when the engine reports the app's
                            // language as supported, shown by a non-negative result. Otherwise the
                            // engine keeps its default.
                            if (tts.isLanguageAvailable(loc) >= 0) {
                                tts.setLanguage(loc);
                            }
                            tts.setOnUtteranceProgressListener(progressListener);
                        }
                    }
                    // The caller's listener is told of every outcome, including ERROR, while the
                    // language and progress listener are set only on success.
                    if (_onInitListener != null) {
                        _onInitListener.onInit(status);
                    }
                }
            });
        }
    }

    public static void shutdownTts() {
        if (tts != null) {
            synchronized (lock) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }

    }

    /**
     * Compares the first two letters of the engine's current language with langCode, ignoring
     * case, so "de" matches "DE". A missing engine, voice or locale gives false.
     */
    public static boolean matchesLanguage(String langCode) {
        if (tts != null) {
            synchronized (lock) {
                // Voice objects exist only from API 21 on; older releases read the engine's
                // language instead.
                if (Build.VERSION.SDK_INT >= 21) {

                    try {
                        if (tts.getVoice() == null || tts.getVoice().getLocale() == null || tts.getVoice().getLocale().getLanguage() == null) {
                            return false;
                        }
                        String msg = "language: " + tts.getVoice().getLocale().getLanguage().substring(0, 2);
                        return (tts.getVoice().getLocale().getLanguage().substring(0, 2).compareToIgnoreCase(langCode) == 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;

                } else {
                    return (tts.getLanguage() != null && tts.getLanguage().getLanguage() != null & tts.getLanguage().getLanguage().length() > 1) && tts.getLanguage().getLanguage().substring(0, 2).compareToIgnoreCase(langCode) == 0;
                }
            }
        }
        return false;
    }

    public static void speak(final String text, final SpeechCallback callback) {

        synchronized (lock) {
            if (tts != null) {


                // When muted, the text is shown as a long toast on the current activity's UI
                // thread instead of being spoken. No utterance id is registered, so the callback
                // is not called.
                if (WarningManager.muted) {
                    if (BaseActivity.currentActivity != null && BaseActivity.currentActivity.get() != null) {
                        BaseActivity.currentActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PoibaseApp.instance, text, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }


                // Running navigation audio is stopped before speaking only if interrupting is allowed;
                // otherwise the announcement is dropped.
                if (GpsStatus.audioActive) {
                    if (!AppSettings.interruptAllowed.get()) {
                        return;
                    }
                    GpsStatus.stopAudioPlayback();
                }

                // A clip already playing is cut off and its callback fired before speech starts,
                // only if interrupting is allowed; otherwise the announcement is dropped.
                if (playing && track != null) {
                    if (!AppSettings.interruptAllowed.get()) {
                        return;
                    } else {
                        track.pause();
                        track.flush();
                        finishPlayback();
                    }
                }

                String utteranceId = Integer.toString(utteranceCounter++);
                // The callback is stored before speak is called, so progressListener can find it
                // even if the engine reports an end at once.
                pendingCallbacks.put(utteranceId, callback);
                String msg = "speak tts: " + text;

                if (Build.VERSION.SDK_INT >= 21) {
                    Bundle par = new Bundle();
                    par.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, WarningManager.getAudioStream());
                    // QUEUE_FLUSH drops anything the engine still has queued. The stream and
                    // utterance id go in a Bundle on API 21 and later, and in a string map on
                    // older releases.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, par, utteranceId);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(WarningManager.getAudioStream()));
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                }


            } else {
                // Without an engine, onInit calls speak again once the engine has started. If
                // starting fails, the text is dropped and the callback is not called.
                initTts(new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            speak(text, callback);
                        }
                    }
                });
            }
        }
    }

    /**
     * Done, error and stop all end an utterance the same way: the callback for that id runs once
     * and is removed. Ids not in the map are ignored.
     */
    public static UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            if (pendingCallbacks.containsKey(utteranceId)) {
                pendingCallbacks.get(utteranceId).onFinished();
                pendingCallbacks.remove(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId) {
            if (pendingCallbacks.containsKey(utteranceId)) {
                pendingCallbacks.get(utteranceId).onFinished();
                pendingCallbacks.remove(utteranceId);
            }
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            if (pendingCallbacks.containsKey(utteranceId)) {
                pendingCallbacks.get(utteranceId).onFinished();
                pendingCallbacks.remove(utteranceId);
            }
        }
    };


    /**
     * Plays the raw resources in clips back to back as one static AudioTrack, and calls callback
     * when the end marker is reached. Each clip is read as 16 kHz mono 16-bit samples after a
     * skipped 44-byte header.
     */
    public static void playRawClips(Queue<Integer> clips, SpeechCallback callback) {
        if (GpsStatus.audioActive) {
            if (!AppSettings.interruptAllowed.get()) {
                return;
            }
            GpsStatus.stopAudioPlayback();
        }

        // clips that are already playing are never interrupted
        if (playing) {
            return;
        }

        if (tts != null && tts.isSpeaking()) {
            if (!AppSettings.interruptAllowed.get()) {
                return;
            } else {
                tts.stop();
            }
        }

        // Set before setup so that a second call made meanwhile returns early. Each catch below
        // clears it again.
        playing = true;

        // set up stream
        try {
            List<AssetFileDescriptor> afds = new ArrayList<>();


            int totalLength = 0;
            for (int i : clips) {
                AssetFileDescriptor afd = PoibaseApp.instance.getResources().openRawResourceFd(i);
                afds.add(afd);
                // Each clip contributes its length minus 46 bytes. Clips of 10046 and 20046 bytes
                // give a totalLength of 30000.
                totalLength = totalLength + (int) (afd.getLength() - 46); // without the 44 byte header and 2 more bytes

            }

            String msg = "total len bytes: " + (totalLength + 44);


            track = new AudioTrack(WarningManager.getAudioStream(), 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, totalLength * (16 / 2), AudioTrack.MODE_STATIC);

            byte buff[] = new byte[totalLength + 2];
            int off = 0;
            for (AssetFileDescriptor afd : afds) {
                long len = afd.getLength() - 46;
                FileInputStream fs = afd.createInputStream();
                // Skipping the header leaves only sample data. Because len caps the reads, the
                // clip's last 2 bytes are left out.
                fs.skip(44);
                int read;

                // copy contents into own buffer
                while (len > 0 && (read = fs.read(buff, off, (int) Math.min(2048, len))) != -1) {
                    off += read;
                    len -= read;
                    if (len < 0) {
                        off -= 2;
                    }
                }
                afd.close();
            }


            // A static track needs all of its data written before play.
            track.write(buff, 0, totalLength);

            if (Build.VERSION.SDK_INT >= 21) {
                track.setVolume(1.0F);
            } else {
                track.setStereoVolume(1.0F, 1.0F);
            }

            // The marker counts frames, and each 16-bit mono frame is 2 bytes, so half the byte
            // count marks the end. 30000 bytes put the marker at frame 15000.
            int markerPos = totalLength / 2;
            track.setNotificationMarkerPosition(markerPos);
            // Must be set before play, so that finishPlayback, run from the marker listener, calls
            // this request's callback.
            currentCallback = callback;

            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    finishPlayback();

                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {

                }
            });
            track.play();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            playing = false;
        } catch (IOException e) {
            e.printStackTrace();
            playing = false;
        } catch (Exception e) {
            String msg = "****************** exception 83289238923 " + e.getMessage();
            playing = false;
        }

    }

    /**
     * Ends clip playback. When BackgroundLoader.isScoOn() is true, the calling thread first sleeps
     * for the configured end delay. Then playing is cleared, the stored callback runs and the
     * track is released. speak also calls this after pausing and flushing a clip it cuts short.
     */
    public static void finishPlayback() {
        try {
            if (BackgroundLoader.isScoOn()) {
                Thread.sleep(AppSettings.bluetoothDelayEnd);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        playing = false;
        currentCallback.onFinished();
        try {
            track.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notified when an utterance ends in any way the engine reports, or when clip playback reaches
     * its end.
     */
    public interface SpeechCallback {
        void onFinished();
    }
}
