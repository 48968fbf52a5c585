/*
 * Drives turn-by-turn guidance through the navigation SDK's NavigationManager and keeps all of its
 * state in static fields shared by callers and SDK callbacks. initNavigation gets the manager only
 * when the app is purchased, then startNavigation picks a voice, starts guidance on
 * RouteManager.currentRoute and registers the listener fields below. Voice prompts run through
 * audioFeedbackListener: onAudioStart calls applyAudioSettings, which routes audio, raises the
 * volume and saves the old level in previousVolume. onAudioEnd then calls restoreAudioSettings,
 * which undoes these changes. Reroute results are handed back to RouteManager, and
 * releaseNavigation drops the manager and starts over while a route is still current.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.guidance.LaneInformation;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.guidance.TrafficNotification;
import com.here.android.mpa.guidance.VoiceCatalog;
import com.here.android.mpa.guidance.VoicePackage;
import com.here.android.mpa.guidance.VoiceSkin;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.BackgroundLoader;
import app.destinations.GpsStateNotifier;
import app.destinations.LocaleHelper;
import app.destinations.RouteManager;
import app.destinations.TtsPlayer;
import app.settings.AppSettings;
import app.settings.WarningManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Has no instance state; every member is static, so the SDK callbacks and the rest of the app
 * reach the same manager, flags and saved volume.
 */
public class GpsStatus {

    /**
     * Null until initNavigation runs on a purchased app and set back to null by releaseNavigation.
     * The listeners are registered only in startNavigation, which runs only while this is
     * non-null.
     */
    public static NavigationManager navigationManager;

    /**
     * Receives the numeric GPS state that gpsSignalListener sets when the signal is lost or comes
     * back.
     */
    public static GpsStateNotifier gpsStateHandler = new GpsStateNotifier();
    /**
     * True while an SDK voice prompt is playing. It is set in onAudioStart and cleared in
     * onAudioEnd and stopAudioPlayback. Volatile, so a write from an SDK callback thread is seen
     * by reads on other threads.
     */
    public static volatile boolean audioActive = false;
    /**
     * Stream volume read by applyAudioSettings just before it sets its own level, or -1 when it
     * changed nothing; restoreAudioSettings reads it to decide whether there is a volume and audio
     * focus to undo.
     */
    public static int previousVolume;

    /**
     * Shows a short toast for each manager event on the activity held in
     * BaseActivity.currentActivity; only onEnded does more than that.
     */
    public static NavigationManager.NavigationManagerEventListener navigationEventListener = new NavigationManager.NavigationManagerEventListener() {
        @Override
        public void onCountryInfo(String s, String s1) {
            Toast.makeText(BaseActivity.currentActivity.get(), "Country info updated from " + s + " to " + s1, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onEnded(NavigationManager.NavigationMode navigationMode) {
            Toast.makeText(BaseActivity.currentActivity.get(), navigationMode + " was ended", Toast.LENGTH_SHORT).show();
            // Passing true also resets RouteManager, so a guidance session that the SDK ends drops
            // its route instead of keeping it for a restart.
            stopNavigation(true);
        }

        @Override
        public void onMapUpdateModeChanged(NavigationManager.MapUpdateMode mapUpdateMode) {
            Toast.makeText(BaseActivity.currentActivity.get(), "Map update mode is changed to " + mapUpdateMode, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNavigationModeChanged() {
            Toast.makeText(BaseActivity.currentActivity.get(), "Navigation mode changed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRouteUpdated(Route route) {
            Toast.makeText(BaseActivity.currentActivity.get(), "Route updated", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRunningStateChanged() {
            Toast.makeText(BaseActivity.currentActivity.get(), "Running state changed", Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Reads the next maneuver from the manager on each new instruction and shows its action,
     * distance, turn and icon; when there is no next maneuver nothing is shown.
     */
    public static NavigationManager.NewInstructionEventListener newInstructionListener = new NavigationManager.NewInstructionEventListener() {
        @Override
        public void onNewInstructionEvent() {
            Maneuver maneuver = navigationManager.getNextManeuver();
            if (maneuver != null) {
                maneuver.getAction();
                Toast.makeText(BaseActivity.currentActivity.get(), "Maneuver: " + maneuver.getAction().name() + " " + maneuver.getDistanceToNextManeuver() + "m turn: " + maneuver.getTurn().name() + " icon: " + maneuver.getIcon().name(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static NavigationManager.GpsSignalListener gpsSignalListener = new NavigationManager.GpsSignalListener() {
        @Override
        public void onGpsLost() {
            // Lost and restored signal map to two different state codes, and the state is set
            // before the default handling runs.
            gpsStateHandler.setGpsState(4);
            super.onGpsLost();
        }

        @Override
        public void onGpsRestored() {
            gpsStateHandler.setGpsState(3);
            super.onGpsRestored();
        }
    };

    /**
     * Only onTrafficRerouted acts; the other callbacks keep the default behaviour.
     */
    public static NavigationManager.TrafficRerouteListener trafficRerouteListener = new NavigationManager.TrafficRerouteListener() {
        @Override
        public void onTrafficRerouteBegin(TrafficNotification trafficNotification) {
            super.onTrafficRerouteBegin(trafficNotification);
        }

        @Override
        public void onTrafficRerouteFailed(TrafficNotification trafficNotification) {
            super.onTrafficRerouteFailed(trafficNotification);
        }

        @Override
        public void onTrafficRerouteState(TrafficEnabledRoutingState trafficEnabledRoutingState) {
            super.onTrafficRerouteState(trafficEnabledRoutingState);
        }

        @Override
        public void onTrafficRerouted(RouteResult routeResult) {
            super.onTrafficRerouted(routeResult);
            // RouteManager.onRouteResult takes a list, so the single result is wrapped in a
            // one-element list and always reported with RoutingError.NONE.
            List<RouteResult> list = new ArrayList<>(1);
            list.add(routeResult);
            RouteManager.onRouteResult(BaseActivity.currentActivity.get(), list, RoutingError.NONE, null, null, RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE);
        }
    };


    /**
     * Unlike the traffic reroute path, this one passes on the routing error that the SDK reports.
     */
    public static NavigationManager.RerouteListener rerouteListener = new NavigationManager.RerouteListener() {
        @Override
        public void onRerouteBegin() {
            super.onRerouteBegin();
        }

        @Override
        public void onRerouteEnd(RouteResult routeResult, RoutingError routingError) {
            super.onRerouteEnd(routeResult, routingError);
            // A failed reroute brings no route; the current route stays.
            if (routeResult == null || routeResult.getRoute() == null) {
                return;
            }
            // Reroute results are forwarded like traffic reroutes, together with their routing
            // error and with the same recalculation mode.
            List<RouteResult> list = new ArrayList<>(1);
            list.add(routeResult);
            RouteManager.onRouteResult(BaseActivity.currentActivity.get(), list, routingError, null, null, RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE);
        }
    };


    /**
     * The speed, lane and realistic-view listeners below only call the default implementation;
     * startNavigation still registers each of them with the manager.
     */
    public static NavigationManager.SpeedWarningListener speedWarningListener = new NavigationManager.SpeedWarningListener() {
        @Override
        public void onSpeedExceeded(String s, float v) {
            super.onSpeedExceeded(s, v);
        }

        @Override
        public void onSpeedExceededEnd(String s, float v) {
            super.onSpeedExceededEnd(s, v);
        }
    };

    public static NavigationManager.LaneInformationListener laneInformationListener = new NavigationManager.LaneInformationListener() {
        @Override
        public void onLaneInformation(List<LaneInformation> list, RoadElement roadElement) {
            super.onLaneInformation(list, roadElement);
        }
    };

    public static NavigationManager.RealisticViewListener realisticViewListener = new NavigationManager.RealisticViewListener() {
        @Override
        public void onRealisticViewHide() {
            super.onRealisticViewHide();
        }

        @Override
        public void onRealisticViewNextManeuver(NavigationManager.AspectRatio aspectRatio, Image image, Image image2) {
            super.onRealisticViewNextManeuver(aspectRatio, image, image2);
        }

        @Override
        public void onRealisticViewShow(NavigationManager.AspectRatio aspectRatio, Image image, Image image2) {
            super.onRealisticViewShow(aspectRatio, image, image2);
        }
    };

    /**
     * Decides whether an SDK voice prompt or the app's own TtsPlayer output gets the audio, and
     * ties the prompt's start and end to applyAudioSettings and restoreAudioSettings.
     */
    public static NavigationManager.AudioFeedbackListener audioFeedbackListener = new NavigationManager.AudioFeedbackListener() {
        @Override
        public void onAudioEnd() {
            super.onAudioEnd();
            // Volume, focus and route are restored before the flag is cleared, so audioActive
            // stays true until the restore is done.
            restoreAudioSettings();
            audioActive = false;
        }

        @Override
        public void onAudioStart() {
            // While the app's own speech is playing, interruptAllowed picks which one yields. When
            // it is disabled, the app's track is stopped and the prompt gets the audio settings.
            // When it is enabled, the prompt is stopped and neither audioActive nor the audio
            // settings change. When no app speech is playing, the prompt always gets the settings.
            if (TtsPlayer.playing) {
                if (!AppSettings.interruptAllowed.isEnabled()) {
                    //sound system audio instead
                    TtsPlayer.track.pause();
                    TtsPlayer.track.flush();
                    TtsPlayer.finishPlayback();
                    audioActive = true;
                    applyAudioSettings();
                } else {
                    NavigationManager.getInstance().getAudioPlayer().stop();
                }
            } else {
                audioActive = true;
                applyAudioSettings();
            }
            super.onAudioStart();
        }

        @Override
        public void onVibrationEnd() {
            super.onVibrationEnd();
        }

        @Override
        public void onVibrationStart() {
            super.onVibrationStart();
        }
    };

    static {
        // created but never registered
        new NavigationManager.AlternativeRoutesListener() {
            @Override
            public void onAlternativeRoutesUpdated(List<Route> list) {
                super.onAlternativeRoutesUpdated(list);
            }
        };
    }

    /**
     * Points the SDK audio player back at the WarningManager stream. The saved volume and audio
     * focus are handled only when applyAudioSettings recorded a previous level. The audio route is
     * reset unless bluetoothMode is 3.
     */
    public static void restoreAudioSettings() {
        NavigationManager.getInstance().getAudioPlayer().setStreamId(WarningManager.getAudioStream());

        // -1 means applyAudioSettings made no volume change, for example because volumeOut was 0,
        // so there is no volume and no focus to undo.
        if (previousVolume != -1) {
            AudioManager am = (AudioManager) PoibaseApp.instance.getSystemService(Context.AUDIO_SERVICE);

            //TODO: is this necessary here?
            try {
                am.setStreamVolume(WarningManager.getAudioStream(), previousVolume, 0);
            } catch (SecurityException e) {
                // volume change not permitted
            }
            // applyAudioSettings does not request focus in mode 1, so here there is none to
            // abandon in that mode.
            if (AppSettings.bluetoothMode != 1) {
                am.abandonAudioFocus(null);
            }
        }
        // Mode 3 skips audio routing in both this method and applyAudioSettings.
        if (AppSettings.bluetoothMode != 3) {
            TelephonyManager tm = (TelephonyManager) PoibaseApp.instance.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager counts as no call. During a call the route is left as it is,
            // so the call's audio path is not switched.
            if (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) { //no call active
                BackgroundLoader.setRoute(-1);
            }
        }

    }

    /**
     * Turns on every natural guidance mode. Volume is passed as a fraction, so volumeOut 80 gives
     * 0.8f; a value of 0 or less leaves the player's volume unchanged. selectVoice calls this
     * right after it sets a voice skin.
     */
    public static void applyGuidanceSettings() {
        navigationManager.setNaturalGuidanceMode(EnumSet.allOf(NavigationManager.NaturalGuidanceMode.class)); //TODO: optimize?
        if (AppSettings.volumeOut > 0) {
            NavigationManager.getInstance().getAudioPlayer().setVolume(AppSettings.volumeOut / 100f);
        }
    }

    /**
     * onEnded calls this with true, so RouteManager is reset before the manager stops. With no
     * manager it only does the optional reset.
     */
    public static void stopNavigation(boolean destroyRoute) { //false->keep Route
        if (destroyRoute) {
            RouteManager.reset();
        }
        if (navigationManager != null) {
            navigationManager.stop();
        }
    }

    public static void stopAudioPlayback() {
        // Gated on the same purchase check under which initNavigation sets up guidance; otherwise
        // nothing is stopped and audioActive keeps its value.
        if (AppUtils.isPurchased()) {
            NavigationManager.getInstance().getAudioPlayer().stop();
            audioActive = false;
        }
    }

    /**
     * Does nothing without a manager. Otherwise it stops and drops the manager. If a route is
     * still current and an activity reference exists, it calls initNavigation, which fetches the
     * instance again and goes through startNavigation once more.
     */
    public static void releaseNavigation() {
        if (navigationManager != null) {
            navigationManager.stop();
            navigationManager = null;
            if (RouteManager.currentRoute != null && BaseActivity.currentActivity != null) {
                GpsStatus.initNavigation(BaseActivity.currentActivity.get());
            }
        }
    }

    /**
     * First chooses the audio route from bluetoothMode: 2 forces the headset path, 0 asks whether
     * a headset is connected, 1 uses route 0 and turns on the speakerphone when Bluetooth is
     * available, and any other mode except 3 uses route 0. It then sets the volume and focus.
     */
    public static void applyAudioSettings() {
        boolean useHeadset = AppSettings.bluetoothMode == 2;
        if (AppSettings.bluetoothMode == 0) {
            useHeadset = BackgroundLoader.isHeadsetConnected();
        }
        if (AppSettings.bluetoothMode != 3) {
            if (useHeadset) {
                BackgroundLoader.setRoute(1);
            } else if (AppSettings.bluetoothMode == 1) {
                BackgroundLoader.setRoute(0);
                if (BackgroundLoader.isBluetoothAvailable()) {
                    AudioManager am = (AudioManager) PoibaseApp.instance.getSystemService(Context.AUDIO_SERVICE);
                    try {
                        am.setSpeakerphoneOn(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                BackgroundLoader.setRoute(0);
            }
        }
        // Stays -1 unless the current volume is read below; its final value goes to previousVolume
        // for restoreAudioSettings.
        int prev = -1;
        if (useHeadset) {
            try {
                // Blocks the calling thread, which may be the SDK's onAudioStart callback, for
                // bluetoothDelay milliseconds before the volume is changed.
                Thread.sleep(AppSettings.bluetoothDelay);
            } catch (Exception e) {
                // ignored
            }
        }
        AudioManager am = (AudioManager) PoibaseApp.instance.getSystemService(Context.AUDIO_SERVICE);
        if (AppSettings.volumeOut > 0) {
            double wantVolume = AppSettings.volumeOut / 100.0d;
            // Scales the wanted fraction to the stream's steps and truncates: volumeOut 70 with a
            // maximum of 15 gives 0.7 * 15 = 10.5, cast to 10.
            int wantmaxVolume = (int) (wantVolume * am.getStreamMaxVolume(WarningManager.getAudioStream()));
            if (wantmaxVolume != -1) {
                String volumeInfo = "wantmax / prev: " + wantmaxVolume + "/" + prev;
                // The current level is read before it is overwritten, so restoreAudioSettings can
                // put it back.
                prev = am.getStreamVolume(WarningManager.getAudioStream());
                try {
                    am.setStreamVolume(WarningManager.getAudioStream(), wantmaxVolume, 0);
                } catch (SecurityException e) {
                    // volume change not permitted
                }
            }

            if (AppSettings.bluetoothMode != 1) {
                // Transient focus that lets other apps lower their volume instead of stopping; it
                // is not requested in mode 1.
                am.requestAudioFocus(null, WarningManager.getAudioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            // Turns the speakerphone on in mode 1, or in modes 0 and 2 when no headset is
            // connected. So in mode 2 the headset route is set earlier, but the speakerphone still
            // comes on without a headset.
            if (AppSettings.bluetoothMode == 1 || ((AppSettings.bluetoothMode == 0 || AppSettings.bluetoothMode == 2) && !BackgroundLoader.isHeadsetConnected())) {
                try {
                    am.setSpeakerphoneOn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With volumeOut 0 or less this stores -1, so the next restoreAudioSettings neither resets
        // the volume nor abandons focus.
        previousVolume = prev;
    }

    /**
     * Only purchased apps get guidance. An existing manager is reused, traffic avoidance is set to
     * dynamic before each start, and the map comes from the given activity.
     */
    public static void initNavigation(Activity a) {
        if (AppUtils.isPurchased()) {
            if (navigationManager == null) {
                navigationManager = NavigationManager.getInstance();
            }
            navigationManager.setTrafficAvoidanceMode(NavigationManager.TrafficAvoidanceMode.DYNAMIC);

            Map map = RouteManager.getMapFromActivity(a);
            startNavigation(map);
        }
    }

    /**
     * Picks a voice package whose two-letter language matches the saved locale. It reads the
     * package list from VoiceCatalog.getInstance(), while the download and skin lookups use the
     * catalog argument; startNavigation passes that same instance.
     */
    public static void selectVoice(VoiceCatalog catalog) {
        List<VoicePackage> list = VoiceCatalog.getInstance().getCatalogList();
        long female = -1;
        long tts = -1;
        long male = -1;
        // Only the first two characters of the locale language are compared, for example "de".
        String want = LocaleHelper.savedLocale.getLanguage().substring(0, 2);
        // Runs at most two passes: first with the locale's language, then with "en". If nothing
        // matches, or the locale was already English, it shows a toast and returns without setting
        // a voice.
        while (female == -1L) {
            for (VoicePackage pack : list) {
                String bcp47 = pack.getBCP47Code();
                // Packages without a BCP 47 code fall back to their three-letter MARC code, mapped
                // to a two-letter code here. A MARC code that is not listed leaves bcp47
                // unchanged.
                if (bcp47.length() == 0) {
                    String marc = pack.getMarcCode();
                    if (marc.compareToIgnoreCase("pol") == 0) {
                        bcp47 = "pl";
                    } else if (marc.compareToIgnoreCase("por") == 0) {
                        bcp47 = "pt";
                    } else if (marc.compareToIgnoreCase("kor") == 0) {
                        bcp47 = "ko";
                    } else if (marc.compareToIgnoreCase("ger") == 0) {
                        bcp47 = "de";
                    } else if (marc.compareToIgnoreCase("tur") == 0) {
                        bcp47 = "tr";
                    } else if (marc.compareToIgnoreCase("eng") == 0) {
                        bcp47 = "en";
                    } else if (marc.compareToIgnoreCase("cat") == 0) {
                        bcp47 = "ca";
                    } else if (marc.compareToIgnoreCase("dan") == 0) {
                        bcp47 = "da";
                    } else if (marc.compareToIgnoreCase("slo") == 0) {
                        bcp47 = "sl";
                    } else if (marc.compareToIgnoreCase("fin") == 0) {
                        bcp47 = "fi";
                    } else if (marc.compareToIgnoreCase("hun") == 0) {
                        bcp47 = "hu";
                    } else if (marc.compareToIgnoreCase("fre") == 0) {
                        bcp47 = "fr";
                    } else if (marc.compareToIgnoreCase("urd") == 0) {
                        bcp47 = "ur";
                    } else if (marc.compareToIgnoreCase("afr") == 0) {
                        bcp47 = "af";
                    } else if (marc.compareToIgnoreCase("swe") == 0) {
                        bcp47 = "sv";
                    } else if (marc.compareToIgnoreCase("bul") == 0) {
                        bcp47 = "bg";
                    } else if (marc.compareToIgnoreCase("lav") == 0) {
                        bcp47 = "lv";
                    } else if (marc.compareToIgnoreCase("ara") == 0) {
                        bcp47 = "ar";
                    } else if (marc.compareToIgnoreCase("cht") == 0) {
                        bcp47 = "zh";
                    } else if (marc.compareToIgnoreCase("est") == 0) {
                        bcp47 = "et";
                    } else if (marc.compareToIgnoreCase("vie") == 0) {
                        bcp47 = "vi";
                    } else if (marc.compareToIgnoreCase("ind") == 0) {
                        bcp47 = "id";
                    } else if (marc.compareToIgnoreCase("hin") == 0) {
                        bcp47 = "hi";
                    } else if (marc.compareToIgnoreCase("dut") == 0) {
                        bcp47 = "nl";
                    } else if (marc.compareToIgnoreCase("per") == 0) {
                        bcp47 = "fa";
                    } else if (marc.compareToIgnoreCase("chi") == 0) {
                        bcp47 = "zh";
                    } else if (marc.compareToIgnoreCase("ita") == 0) {
                        bcp47 = "it";
                    } else if (marc.compareToIgnoreCase("slv") == 0) {
                        bcp47 = "sl";
                    } else if (marc.compareToIgnoreCase("swa") == 0) {
                        bcp47 = "sw";
                    } else if (marc.compareToIgnoreCase("tha") == 0) {
                        bcp47 = "th";
                    } else if (marc.compareToIgnoreCase("spa") == 0) {
                        bcp47 = "es";
                    } else if (marc.compareToIgnoreCase("cze") == 0) {
                        bcp47 = "cs";
                    } else if (marc.compareToIgnoreCase("lit") == 0) {
                        bcp47 = "lt";
                    } else if (marc.compareToIgnoreCase("nor") == 0) {
                        bcp47 = "no";
                    } else if (marc.compareToIgnoreCase("ukr") == 0) {
                        bcp47 = "uk";
                    } else if (marc.compareToIgnoreCase("ice") == 0) {
                        bcp47 = "is";
                    } else if (marc.compareToIgnoreCase("gre") == 0) {
                        bcp47 = "el";
                    } else if (marc.compareToIgnoreCase("rus") == 0) {
                        bcp47 = "ru";
                    } else if (marc.compareToIgnoreCase("rum") == 0) {
                        bcp47 = "ro";
                    } else if (marc.compareToIgnoreCase("tam") == 0) {
                        bcp47 = "ta";
                    } else if (marc.compareToIgnoreCase("srp") == 0 || marc.compareToIgnoreCase("srp") == 0) {
                        bcp47 = "sr";
                    }
                }
                // Keeps the language part only, so "en-US" becomes "en" and regional variants
                // match the locale language.
                if (bcp47.length() > 2) {
                    bcp47 = bcp47.substring(0, 2);
                }
                if (bcp47.compareToIgnoreCase(want) != 0) {
                    continue;
                }
                //ok
                if (pack.isTts() || AppSettings.forceTtsVoice.isEnabled()) {
                    tts = pack.getId();
                } else if (pack.getGender() == VoicePackage.Gender.FEMALE) {
                    female = pack.getId();
                    break;
                } else {
                    male = pack.getId();
                }
            }
            // Without a female package, male wins over TTS: a male package with id 5 and a TTS
            // package with id 9 give 5.
            if (female == -1) {
                if (male != -1) {
                    female = male;
                } else {
                    female = tts;
                }
            }
            if (female == -1L && want.compareToIgnoreCase("en") != 0) {
                want = "en";
            } else if (female == -1L) {
                Toast.makeText(BaseActivity.currentActivity.get(), "ERROR: could not find installed text-to-speech Engine on Android Smartphone. Please install from Android settings.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        String foundInfo = "gefundene id sprache " + female + " / " + LocaleHelper.savedLocale.getLanguage();
        // If the chosen skin is not local, it is downloaded and applied only on success, so a
        // failed download leaves the manager's current skin in place. A local skin is applied at
        // once, and in both cases applyGuidanceSettings follows.
        if (!catalog.isLocalVoiceSkin(female)) {
            // female is reassigned above, so the anonymous listener needs this effectively final
            // copy.
            long finalFemale = female;
            catalog.downloadVoice(female, new VoiceCatalog.OnDownloadDoneListener() {
                @Override
                public void onDownloadDone(VoiceCatalog.Error error) {
                    if (error == VoiceCatalog.Error.NONE) {
                        VoiceSkin voiceSkin = catalog.getLocalVoiceSkin(finalFemale);
                        navigationManager.getVoiceGuidanceOptions().setVoiceSkin(voiceSkin);
                        applyGuidanceSettings();
                    }
                }
            });
        } else {
            VoiceSkin voiceSkin = catalog.getLocalVoiceSkin(female);
            navigationManager.getVoiceGuidanceOptions().setVoiceSkin(voiceSkin);
            applyGuidanceSettings();
        }
    }

    /**
     * Needs RouteManager.currentRoute to be set, since guidance starts on its route. Voice
     * selection may finish later through downloads, after guidance has begun.
     */
    public static void startNavigation(Map map) {
        if (navigationManager != null) {
            if (!AppSettings.guidanceVoiceOff.isEnabled()) {
                final VoiceCatalog voiceCatalog = VoiceCatalog.getInstance();
                if (!voiceCatalog.isLocalCatalogAvailable()) {
                    // The catalog is downloaded first when it is not stored locally, and
                    // selectVoice runs only if that download succeeds.
                    voiceCatalog.downloadCatalog(new VoiceCatalog.OnDownloadDoneListener() {
                        @Override
                        public void onDownloadDone(VoiceCatalog.Error error) {
                            if (error == VoiceCatalog.Error.NONE) {
                                selectVoice(voiceCatalog);
                            }
                        }
                    });
                } else {
                    selectVoice(voiceCatalog);
                }
            }
            navigationManager.setMap(map);

            navigationManager.startNavigation(RouteManager.currentRoute.getRoute());
            if (navigationManager != null) {
                // Guidance does not move the map itself, since the update mode is NONE.
                navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE);//no map updates
            }
            // The manager gets weak references. The static fields of this class keep each listener
            // reachable, so they stay registered for as long as the class is loaded.
            navigationManager.addNavigationManagerEventListener(new WeakReference<>(navigationEventListener));
            navigationManager.addNewInstructionEventListener(new WeakReference<>(newInstructionListener));
            navigationManager.addGpsSignalListener(new WeakReference<>(gpsSignalListener));
            navigationManager.addRerouteListener(new WeakReference<>(rerouteListener));
            navigationManager.addTrafficRerouteListener(new WeakReference<>(trafficRerouteListener));
            navigationManager.addSpeedWarningListener(new WeakReference<>(speedWarningListener));
            navigationManager.addLaneInformationListener(new WeakReference<>(laneInformationListener));
            navigationManager.addRealisticViewListener(new WeakReference<>(realisticViewListener));
            navigationManager.addAudioFeedbackListener(new WeakReference<>(audioFeedbackListener));
        }
    }
}
