// Stand-in for the HERE SDK's NavigationManager: keeps the route, map, modes and (weakly held) listeners; starting and stopping change its running state. No engine: nothing is guided.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NavigationManager {
    public enum MapUpdateMode {
        NONE,
        POSITION,
        ROADVIEW
    }

    public enum NavigationMode {
        NONE,
        NAVIGATION,
        SIMULATION,
        TRACKING
    }

    public enum NaturalGuidanceMode {
        TRAFFIC_LIGHT,
        STOP_SIGN,
        JUNCTION
    }

    public enum TrafficAvoidanceMode {
        DISABLE,
        DYNAMIC,
        MANUAL
    }

    public enum AspectRatio {
        AR_4x3,
        AR_16x9
    }

    public static abstract class NavigationManagerEventListener {
        public void onRunningStateChanged() {
        }

        public void onNavigationModeChanged() {
        }

        public void onEnded(NavigationMode mode) {
        }

        public void onMapUpdateModeChanged(MapUpdateMode mode) {
        }

        public void onRouteUpdated(Route route) {
        }

        public void onCountryInfo(String from, String to) {
        }
    }

    public static abstract class NewInstructionEventListener {
        public void onNewInstructionEvent() {
        }
    }

    public static abstract class GpsSignalListener {
        public void onGpsLost() {
        }

        public void onGpsRestored() {
        }
    }

    public static abstract class TrafficRerouteListener {
        public enum TrafficEnabledRoutingState {
            ON,
            OFF
        }

        public void onTrafficRerouteBegin(TrafficNotification notification) {
        }

        public void onTrafficRerouteFailed(TrafficNotification notification) {
        }

        public void onTrafficRerouteState(TrafficEnabledRoutingState state) {
        }

        public void onTrafficRerouted(RouteResult result) {
        }
    }

    public static abstract class RerouteListener {
        public void onRerouteBegin() {
        }

        public void onRerouteEnd(RouteResult result, RoutingError error) {
        }
    }

    public static abstract class SpeedWarningListener {
        public void onSpeedExceeded(String roadName, float speedLimit) {
        }

        public void onSpeedExceededEnd(String roadName, float speedLimit) {
        }
    }

    public static abstract class LaneInformationListener {
        public void onLaneInformation(List<LaneInformation> lanes, RoadElement roadElement) {
        }
    }

    public static abstract class RealisticViewListener {
        public void onRealisticViewShow(AspectRatio ratio, Image junction, Image signpost) {
        }

        public void onRealisticViewNextManeuver(AspectRatio ratio, Image junction, Image signpost) {
        }

        public void onRealisticViewHide() {
        }
    }

    public static abstract class AudioFeedbackListener {
        public void onAudioStart() {
        }

        public void onAudioEnd() {
        }

        public void onVibrationStart() {
        }

        public void onVibrationEnd() {
        }
    }

    public static abstract class AlternativeRoutesListener {
        public void onAlternativeRoutesUpdated(List<Route> routes) {
        }
    }

    private static final NavigationManager INSTANCE = new NavigationManager();

    private final AudioPlayer audioPlayer = new AudioPlayer();
    private final VoiceGuidanceOptions voiceGuidanceOptions = new VoiceGuidanceOptions();
    private final List<WeakReference<NavigationManagerEventListener>> eventListeners = new ArrayList<>();
    /**
     * Listeners of this kind and those of the lines below are only stored, and this stub never
     * calls them, while the HERE SDK calls them as guidance events occur.
     */
    private final List<WeakReference<NewInstructionEventListener>> instructionListeners = new ArrayList<>();
    private final List<WeakReference<GpsSignalListener>> gpsSignalListeners = new ArrayList<>();
    private final List<WeakReference<RerouteListener>> rerouteListeners = new ArrayList<>();
    private final List<WeakReference<TrafficRerouteListener>> trafficRerouteListeners = new ArrayList<>();
    private final List<WeakReference<SpeedWarningListener>> speedWarningListeners = new ArrayList<>();
    private final List<WeakReference<LaneInformationListener>> laneInformationListeners = new ArrayList<>();
    private final List<WeakReference<RealisticViewListener>> realisticViewListeners = new ArrayList<>();
    private final List<WeakReference<AudioFeedbackListener>> audioFeedbackListeners = new ArrayList<>();
    private Map map;
    private Route route;
    private NavigationMode navigationMode = NavigationMode.NONE;
    private MapUpdateMode mapUpdateMode = MapUpdateMode.ROADVIEW;
    private TrafficAvoidanceMode trafficAvoidanceMode = TrafficAvoidanceMode.DISABLE;
    private EnumSet<NaturalGuidanceMode> naturalGuidanceMode = EnumSet.noneOf(NaturalGuidanceMode.class);

    private NavigationManager() {
    }

    public static NavigationManager getInstance() {
        return INSTANCE;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public VoiceGuidanceOptions getVoiceGuidanceOptions() {
        return voiceGuidanceOptions;
    }

    /**
     * The map is only kept, and this stub never moves it, while the HERE SDK updates the map
     * during guidance according to the map update mode.
     */
    public synchronized void setMap(Map map) {
        this.map = map;
    }

    public synchronized void setMapUpdateMode(MapUpdateMode mode) {
        mapUpdateMode = mode;
    }

    /**
     * The mode is only stored, and this stub never reroutes around traffic.
     */
    public synchronized void setTrafficAvoidanceMode(TrafficAvoidanceMode mode) {
        trafficAvoidanceMode = mode;
    }

    public synchronized void setNaturalGuidanceMode(EnumSet<NaturalGuidanceMode> modes) {
        naturalGuidanceMode = EnumSet.copyOf(modes);
    }

    /** Starts navigation along route; listeners hear of the new running state on the main thread. */
    public void startNavigation(Route route) {
        // Navigation always starts here and nothing is returned, unlike the HERE SDK, whose
        // startNavigation returns an error code; no position is followed and no instructions are
        // given.
        synchronized (this) {
            this.route = route;
            navigationMode = NavigationMode.NAVIGATION;
        }
        postRunningStateChanged();
    }

    /** Replaces the route of a running navigation. */
    public synchronized void setRoute(Route route) {
        this.route = route;
    }

    /** Ends navigation; listeners hear of the new running state on the main thread. */
    public void stop() {
        synchronized (this) {
            if (navigationMode == NavigationMode.NONE) {
                return;
            }
            navigationMode = NavigationMode.NONE;
            route = null;
        }
        postRunningStateChanged();
    }

    /** While navigating: the first maneuver after the start of the route (no position is followed). */
    public synchronized Maneuver getNextManeuver() {
        if (navigationMode == NavigationMode.NONE || route == null) {
            return null;
        }
        // The HERE SDK picks the next maneuver from the current position, but this stub always
        // gives index 1 of the route's maneuvers, or null when the route has fewer than two.
        List<Maneuver> maneuvers = route.getManeuvers();
        return maneuvers.size() > 1 ? maneuvers.get(1) : null;
    }

    private void postRunningStateChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (NavigationManagerEventListener listener : live(eventListeners)) {
                    listener.onRunningStateChanged();
                }
            }
        });
    }

    /** The listeners still alive; cleared references are dropped. */
    private synchronized <T> List<T> live(List<WeakReference<T>> references) {
        List<T> alive = new ArrayList<>();
        for (int i = references.size() - 1; i >= 0; i--) {
            T listener = references.get(i).get();
            if (listener == null) {
                references.remove(i);
            } else {
                alive.add(0, listener);
            }
        }
        return alive;
    }

    private synchronized <T> void add(List<WeakReference<T>> references, WeakReference<T> reference) {
        for (WeakReference<T> r : references) {
            if (r.get() != null && r.get() == reference.get()) {
                return;
            }
        }
        references.add(reference);
    }

    public void addNavigationManagerEventListener(WeakReference<NavigationManagerEventListener> listener) {
        add(eventListeners, listener);
    }

    public void addNewInstructionEventListener(WeakReference<NewInstructionEventListener> listener) {
        add(instructionListeners, listener);
    }

    public void addGpsSignalListener(WeakReference<GpsSignalListener> listener) {
        add(gpsSignalListeners, listener);
    }

    public void addRerouteListener(WeakReference<RerouteListener> listener) {
        add(rerouteListeners, listener);
    }

    public void addTrafficRerouteListener(WeakReference<TrafficRerouteListener> listener) {
        add(trafficRerouteListeners, listener);
    }

    public void addSpeedWarningListener(WeakReference<SpeedWarningListener> listener) {
        add(speedWarningListeners, listener);
    }

    public void addLaneInformationListener(WeakReference<LaneInformationListener> listener) {
        add(laneInformationListeners, listener);
    }

    public void addRealisticViewListener(WeakReference<RealisticViewListener> listener) {
        add(realisticViewListeners, listener);
    }

    public void addAudioFeedbackListener(WeakReference<AudioFeedbackListener> listener) {
        add(audioFeedbackListeners, listener);
    }
}
