/*
 * Decides when speed camera and other point warnings are announced, and turns them into spoken
 * output. collectNearbyPois adds points near a location to activeWarnings. checkWarnings then
 * measures distance and bearing to each one and uses isWarningDue to decide whether it applies;
 * isWarningDue may call findRoadAhead to follow the road. Due warnings go to the queue and
 * announce methods, which either push raw clip resource ids into speechQueue and call speak(null),
 * or pass a sentence to speak. SpeechQueue.speak checks mute, navigation audio, ongoing playback,
 * walking routes and calls, then plays on a new thread with temporary volume and routing changes.
 * activeWarnings, pendingWarnings, nearestDistance, lastLinkedId and the flags 1, 2, 4 and 8 on
 * each PoiAlert carry progress between checkWarnings calls.
 */
package app.settings;

import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.widget.Toast;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.routing.RouteElement;
import com.here.android.mpa.routing.RouteOptions;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import poi.cache.CacheManager;
import app.destinations.BackgroundLoader;
import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.EntryIndex;
import app.destinations.RouteLayer;
import app.destinations.RouteManager;
import app.destinations.TtsPlayer;
import app.destinations.WarnerRouteManager;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.GpsStatus;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiServerClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

/**
 * Keeps track of active speed camera warnings and the speech queue used to announce them.
 */
public class WarningManager {
    /**
     * Static, so one mute state covers every WarningManager; while it is true, enqueue drops ids
     * and speak discards whatever is queued.
     */
    public static Boolean muted = false;
    /**
     * Smallest distance in meters to any active warning seen in the last checkWarnings pass, or 0
     * when that pass had no warnings.
     */
    public int nearestDistance = 0;

    //
    // The warning queue
    //

    public final SpeechQueue speechQueue = new SpeechQueue();

    /**
     * Speech queue. Use synchronized(speechQueue) to obtain exclusive access.
     */
    public class SpeechQueue {
        /**
         * FIFO of raw resource ids. Each method of this class locks items itself, while
         * playWarning, queueWarningLevel and queueWarningFor also hold the speechQueue monitor, so
         * their enqueue and speak steps run as one block for other holders of that monitor.
         */
        public final Queue<Integer> items = new LinkedList<Integer>();

        /**
         * Returns a shallow copy taken under the items lock, so the caller can walk it while new
         * ids keep arriving; the shared Integer elements are immutable.
         */
        public Queue<Integer> snapshot() {
            synchronized (items) {
                return (Queue<Integer>) ((LinkedList<Integer>) items).clone();
            }
        }

        public void enqueue(Integer i) {
            // Muted ids are discarded at once rather than kept, so unmuting never replays older
            // warnings.
            if (muted) return;

            String debug = "added to play: " + i;
            synchronized (items) {
                items.add(i);
            }
        }

        public void clear() {
            synchronized (items) {
                items.clear();
            }
        }

        /**
         * Speaks all sounds in queue, or the given text via tts if it is not null. After this, the queue is cleared.
         * Playing happens in a new thread.
         */
        public void speak(final String tts) {
            // Each early exit below clears the queue, so ids queued for a suppressed warning are
            // not spoken together with the next one.
            if (muted) {
                clear();
                // A muted text warning still shows as TtsPlayer's toast, with no volume or routing change.
                if (tts != null)
                    TtsPlayer.speak(tts, new TtsPlayer.SpeechCallback() {
                        @Override
                        public void onFinished() {
                        }
                    });
                return;
            }

            // no multi sound in gps mode
            if (GpsStatus.audioActive) {
                // With this flag running navigation audio is stopped and the warning plays;
                // otherwise the warning is dropped.
                if (AppSettings.interruptAllowed.isSet())
                    GpsStatus.stopAudioPlayback(); // bye bye gps
                else {
                    // Skipping here drops the whole warning; nothing is retried later.
                    clear();
                    return;
                }
            }

            // never interrupt currently playing sound
            if (TtsPlayer.playing) {
                // A warning that arrives while TtsPlayer.playing is set is discarded, not delayed.
                clear();
                return;
            }

            // no multi sound on foot
            if (RouteManager.currentRoute != null &&
                    RouteManager.currentRoute.getRoute() != null &&
                    RouteManager.currentRoute.getRoute().getRoutePlan() != null &&
                    RouteManager.currentRoute.getRoute().getRoutePlan().getRouteOptions() != null &&
                    RouteManager.currentRoute.getRoute().getRoutePlan().getRouteOptions().getTransportMode() ==
                            RouteOptions.TransportMode.PEDESTRIAN) {
                // The toast needs a live activity to run on the UI thread; without one the warning
                // is still dropped, just silently.
                if (BaseActivity.isActivityAlive(BaseActivity.currentActivity))
                    BaseActivity.currentActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PoibaseApp.instance, R.string.warning_suppressed, Toast.LENGTH_LONG).show();
                        }
                    });
                clear();
                return;
            }

            // no multi sound when phoning
            if (AppSettings.primaryFlag32768.isSet()) {
                // The call state is consulted only when primaryFlag32768 is set, and a null
                // TelephonyManager lets the warning through.
                TelephonyManager telephonyManager =
                        (TelephonyManager) PoibaseApp.instance.getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    clear();
                    return;
                }
            }

            // Copy, then clear, so the play thread works on its own list and later enqueue calls
            // start a fresh warning.
            final Queue<Integer> whatToPlay = snapshot();
            clear();

            // reasolve special stuff in advance
            boolean d = false;

            // blutooth delay special
            if (AppSettings.bluetoothMode == 2)
                d = true;

            // bluetooth delay by headset detection
            if (AppSettings.bluetoothMode == 0) {
                // In bluetoothMode 0 the delay depends on whether a headset is connected right
                // now; mode 2 always delays, and modes 1 and 3 never do.
                if (BackgroundLoader.isHeadsetConnected())
                    d = true;
            }
            // Copied into a final local so the anonymous Thread can read it.
            final boolean headset = d;

            // create the actual play thread to be started
            Thread act = new Thread() {
                @Override
                public void run() {
                    super.run();

                    // The sleep of AppSettings.bluetoothDelay milliseconds runs on the play
                    // thread, so the route requested by setRoute before act.start() gets that much
                    // time before playback begins.
                    if (headset) {
                        try {
                            Thread.sleep(AppSettings.bluetoothDelay);
                        } catch (Exception ignored) {
                        }
                    }

                    // backup current volume and try to maximize warning
                    final AudioManager audioManager = (AudioManager) PoibaseApp.instance.getSystemService(Context.AUDIO_SERVICE);
                    // wantmax and prev stay -1 when volumeOut is 0 or less; the volume, audio
                    // focus and speakerphone steps are then all skipped, and so are the restore
                    // and the focus release in the callback.
                    int wantmax = -1;
                    int prev = -1;
                    if (AppSettings.volumeOut > 0) {
                        // volumeOut is a percentage of the stream maximum, truncated to an int:
                        // with a maximum of 15 and volumeOut 80, 15 * 0.8 gives 12.
                        wantmax = (int) ((double) audioManager.getStreamMaxVolume(getAudioStream()) * ((double) AppSettings.volumeOut / 100.0d));
                        if (wantmax != -1) {
                            String debug = "wantmax / prev: " + wantmax + "/" + prev;
                            // prev is read before the new level is set, so onFinished can put the
                            // user's own volume back.
                            prev = audioManager.getStreamVolume(getAudioStream());
                            try {
                                audioManager.setStreamVolume(getAudioStream(), wantmax, 0);
                            } catch (SecurityException ignored) {
                            } // in case dnd is active may throw
                        }

                        if (AppSettings.bluetoothMode != 1) {
                            // Transient focus with ducking lets other audio lower its volume for
                            // the warning; mode 1 skips both this request and the matching
                            // abandonAudioFocus.
                            audioManager.requestAudioFocus(null, getAudioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        }

                        // special force speaker out handling
                        if (AppSettings.bluetoothMode == 1 ||
                                AppSettings.bluetoothMode == 0 && !BackgroundLoader.isHeadsetConnected() ||
                                AppSettings.bluetoothMode == 2 && !BackgroundLoader.isHeadsetConnected()) {
                            // Speakerphone is forced in mode 1, and in modes 0 and 2 whenever no
                            // headset is connected; failures are only printed.
                            try {
                                audioManager.setSpeakerphoneOn(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // callback to restore old volume
                    final int finalPrev = prev;
                    // Runs when TtsPlayer finishes the clips or text, and undoes the changes made
                    // above in order: volume, then audio focus, then the audio route.
                    TtsPlayer.SpeechCallback sc = new TtsPlayer.SpeechCallback() {
                        @Override
                        public void onFinished() {
                            // restore volume
                            if (finalPrev != -1) {
                                try {
                                    audioManager.setStreamVolume(getAudioStream(), finalPrev, 0);
                                } catch (SecurityException ignored) {
                                } // in case dnd is active may throw
                                if (AppSettings.bluetoothMode != 1)
                                    audioManager.abandonAudioFocus(null);
                            }

                            // before resetting audio mode lets check if call was meanwhile started
                            if (AppSettings.bluetoothMode != 3) {
                                TelephonyManager telephonyManager =
                                        (TelephonyManager) PoibaseApp.instance.getSystemService(Context.TELEPHONY_SERVICE);

                                // The route is reset with setRoute(-1) only when no call is active
                                // or telephony is unavailable, so a call that started during the
                                // warning keeps its routing; mode 3 never changed the route and
                                // skips this.
                                if (telephonyManager == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                    BackgroundLoader.setRoute(-1);
                                }
                            }
                        }
                    };

                    // finally start to play
                    if (tts == null)
                        TtsPlayer.playRawClips(whatToPlay, sc);
                    else
                        TtsPlayer.speak(tts, sc);
                }
            };

            // The route is set on the calling thread before the play thread starts: route 1 when a
            // headset delay applies, otherwise route 0, and in mode 1 speakerphone is also
            // switched on when bluetooth is available.
            if (AppSettings.bluetoothMode == 3) {
                // no magic for pure audio out mode
            } else if (d)
                BackgroundLoader.setRoute(1);
            else if (AppSettings.bluetoothMode == 1) {
                BackgroundLoader.setRoute(0);

                if (BackgroundLoader.isBluetoothAvailable()) {
                    AudioManager audioManager = (AudioManager) PoibaseApp.instance.getSystemService(Context.AUDIO_SERVICE);

                    try {
                        audioManager.setSpeakerphoneOn(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else
                // reset and start normally
                BackgroundLoader.setRoute(0);

            // speak returns at once; the delay, playback and the volume restore all happen on act.
            act.start();
        }
    }

    //
    // Audio stuff
    //

    /**
     * Return audio stream type based on part of app currently running. During normal operation, this should be call stream on bluetooth,
     * and music stream otherwise.
     */
    public static int getAudioStream() {
        // While bluetooth SCO is on, stream 6 is used; otherwise the call
        // stream is used only in mode 1 with bluetooth connected.
        if (BackgroundLoader.isScoOn())
            return 6; // bluetooth sco stream
        else if (AppSettings.bluetoothMode == 3 || AppSettings.bluetoothMode != 1 || !BackgroundLoader.isBluetoothAvailable())
            return AudioManager.STREAM_MUSIC;
        else
            return AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Speaks given text.
     */
    public void queueText(String text) {
        // Goes straight to speak with the text, so raw ids queued earlier are cleared without
        // being played.
        this.speechQueue.speak(text);
    }

    //
    // Warning manager.
    //

    // active warnings keyed by poi id
    public SparseArray<PoiAlert> activeWarnings = new SparseArray<PoiAlert>(8);
    /**
     * Alerts that reached the announcement stage in checkWarnings, keyed like activeWarnings; a
     * dropped key is removed from both maps together.
     */
    public SparseArray<PoiAlert> pendingWarnings = new SparseArray<PoiAlert>(4);
    /**
     * primaryIndex of the last linked section announced, so a section is announced once until a
     * different section is announced, except on overspeed.
     */
    public int lastLinkedId = -1;

    /**
     * Announces that limit is exceeded, using raw clips unless secondaryFlag134217728 or
     * forceTtsVoice is set, in which case a sentence goes to TTS.
     */
    public void announceSpeedLimit(int limit) {
        if (!AppSettings.secondaryFlag134217728.isSet() && !AppSettings.forceTtsVoice.isSet()) {
            // use prerecorded speech
            int speedLimit = PoibaseApp.instance.getResources().getIdentifier(
                    "z" + limit,
                    "raw", PoibaseApp.instance.getPackageName());

            if (!AppSettings.shortLimitAnnouncement.isSet())
                speechQueue.enqueue(R.raw.tempolimit);

            // getIdentifier returns 0 when no raw resource is named "z" plus the limit; the number
            // is then left out, but the clips around it still play.
            if (speedLimit != 0)
                speechQueue.enqueue(speedLimit);

            if (!AppSettings.shortLimitAnnouncement.isSet())
                speechQueue.enqueue(R.raw.ueberschritten);
            speechQueue.speak(null);
        } else {
            // use tts speech
            if (AppSettings.useMph.isSet()) {
                // The mph conversion exists only on this TTS path and rounds to the nearest 10:
                // 100 km/h gives 62.1, 6.21 rounds to 6, so 60 is spoken.
                limit = (int) (Math.round((double) limit / 1.609344d / 10.0d) * 10);
            }
            String speedLimit;
            // With shortLimitAnnouncement set only the bare number is spoken, as on the clip path,
            // which then queues just the number clip.
            if (!AppSettings.shortLimitAnnouncement.isSet())
                speedLimit = new StringBuilder()
                        .append(PoibaseApp.instance.getString(R.string.speed_limit))
                        .append(" ")
                        .append(limit)
                        .append(" ")
                        .append(PoibaseApp.instance.getString(R.string.exceeded))
                        .append("!")
                        .toString();
            else
                speedLimit = Integer.toString(limit);

            speechQueue.speak(speedLimit);
        }
    }

    /**
     * Announces the distance to an upcoming limit of spLimit. dDistance is rounded by
     * roundDistance first, so anything over 5000 becomes 0 and anything under 10 becomes 5.
     */
    public void announceDistance(int spLimit, int dDistance) {

        long distance = roundDistance(dDistance);
        if (!AppSettings.secondaryFlag134217728.isSet() && !AppSettings.forceTtsVoice.isSet()) {

            int res = PoibaseApp.instance.getResources().getIdentifier(
                    "z" + distance,
                    "raw", PoibaseApp.instance.getPackageName());
            // not found? take short version
            if (res == 0) {
                // A single short clip is used when no raw resource exists for the rounded
                // distance.
                speechQueue.enqueue(R.raw.inkuerze);
            } else {
                speechQueue.enqueue(R.raw.in);
                speechQueue.enqueue(res);
                speechQueue.enqueue(R.raw.metern);
            }

            // The limit clip is looked up with an "er" suffix, which is a different resource from
            // the one announceSpeedLimit uses for the same number.
            int speedLimit = PoibaseApp.instance.getResources().getIdentifier(
                    "z" + spLimit + "er",
                    "raw", PoibaseApp.instance.getPackageName());

            if (speedLimit != 0) {
                speechQueue.enqueue(speedLimit);
            }

            speechQueue.enqueue(R.raw.tempolimit);
            speechQueue.speak(null);
        } else {
            String str;
            // In mph mode both numbers are converted: the limit as in announceSpeedLimit, and the
            // distance through AppUtils.metersToYards followed by the same roundDistance steps.
            if (AppSettings.useMph.isSet()) {
                spLimit = (int) (Math.round((double) spLimit / 1.609344d / 10.0d) * 10);

                str = new StringBuilder()
                        .append(PoibaseApp.instance.getString(R.string.in))
                        .append(" ")
                        .append(roundDistance((long) AppUtils.metersToYards(dDistance)))
                        .append(" ")
                        .append(PoibaseApp.instance.getString(R.string.yards))
                        .toString();
            } else {
                str = new StringBuilder()
                        .append(PoibaseApp.instance.getString(R.string.in))
                        .append(" ")
                        .append(distance)
                        .append(" ")
                        .append(PoibaseApp.instance.getString(R.string.meters))
                        .toString();
            }
            // Two word orders: with secondaryFlag134217728 the limit text comes before the number,
            // otherwise the number with an "er" suffix comes first.
            if (AppSettings.secondaryFlag134217728.isSet()) {
                str += " " + PoibaseApp.instance.getString(R.string.speed_limit) + " " + spLimit;
            } else {
                str = new StringBuilder()
                        .append(str)
                        .append(" ")
                        .append(spLimit)
                        .append("er ")
                        .append(PoibaseApp.instance.getString(R.string.speed_limit))
                        .toString();
            }
            speechQueue.speak(str);
        }
    }

    // rounds down to steps of 500 (3000-5000), 100 (400-2500), 50 (150-300) and 10 (10-120) meters
    public static int roundDistance(long distance) {
        // Worked values: 6000 gives 0, 3700 gives 3500, 2800 gives 2500 because the 400 band
        // starts at 2500, 1499 gives 1400, 350 gives 300, 149 gives 120, and 57 gives 50.
        if (distance > 5000)
            return 0;

        if (distance >= 3000) {
            for (int step = 5000; step >= 3000; step -= 500) {
                if (distance >= step)
                    return step;
            }
            return 0;
        } else if (distance >= 400) {
            for (int step = 2500; step >= 400; step -= 100) {
                if (distance >= step)
                    return step;
            }
            return 0;
        } else if (distance >= 150) {
            for (int step = 300; step >= 150; step -= 50) {
                if (distance >= step)
                    return step;
            }
            return 0;
        } else if (distance >= 10) {
            for (int step = 120; step >= 10; step -= 10) {
                if (distance >= step)
                    return step;
            }
            return 0;
        }
        // Anything below 10, including negative input, is reported as 5.
        return 5;
    }

    // steps forward for direction 0, backward otherwise
    public final EntryIndex.SortedItem stepIterator(int forward, ListIterator<EntryIndex.SortedItem> iterator) {
        // Returns null at either end of the list, which ends the scan loop in collectNearbyPois.
        if (forward == 0) {
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }
        if (iterator.hasPrevious()) {
            return iterator.previous();
        }
        return null;
    }

    // distance is in meter
    public int collectNearbyPois(EntryIndex index, Location origin, int distance) {
        // The forward pass reads from position upward and the backward pass from the element
        // before position downward, so no index entry is visited twice.
        int position = index.indexAtOrAfter(origin.getLongitude());
        // The box is a cheap pre-filter; the exact test is Location.distanceTo below.
        GeoUtils.Bounds b = GeoUtils.boundingBoxAround(distance, origin);
        int count = 0;

        // radially walk through index
        for (int forward = 0; forward < 2; forward++) {
            ListIterator<EntryIndex.SortedItem> itty;
            try {
                // Both passes start a new iterator at the same position, so an out-of-range
                // position fails on the first pass and returns 0 before anything has been added.
                itty = index.items.listIterator(position);
            } catch (IndexOutOfBoundsException e) {
                return 0;
            }

            for (EntryIndex.SortedItem entry = stepIterator(forward, itty); entry != null; entry = stepIterator(forward, itty)) {

                // we are sorted by long so we can stop early
                if (entry.point.longitude >= b.minLon && entry.point.longitude <= b.maxLon) {
                    // long ok - use bounding box to pre-check lat
                    if (entry.point.latitude >= b.minLat && entry.point.latitude <= b.maxLat) {
                        Location b1 = new Location("dest");
                        b1.setLongitude(entry.point.longitude);
                        b1.setLatitude(entry.point.latitude);
                        // The distance is truncated to whole meters and compared strictly: 999.7 m
                        // counts for a distance of 1000, but exactly 1000 m does not.
                        if ((int) origin.distanceTo(b1) < distance) {
                            // found previous warning? don't overwrite flags
                            if (activeWarnings.get(entry.point.poiId) == null) {
                                // Only ids not yet present are counted and inserted, so an
                                // existing alert keeps its flags and the return value is the
                                // number of newly added warnings.
                                count++;
                                PoiAlert alert = new PoiAlert(CacheManager.routeCache.get(entry.point.poiId));
                                activeWarnings.put(entry.point.poiId, alert);

                            }
                        }
                    }
                } else {
                    // long alredy overdone, stop iterating
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Result of findRoadAhead: the road elements walked, their joined geometry, the far end
     * reached and the last element added.
     */
    public static class RoadSection {
        public HashSet<RoadElement> roadElements;
        public GeoPolyline path;
        public GeoCoordinate endPoint;
        public RoadElement roadElement;
    }

    /**
     * Follows the road from location until its far end lies at least distance meters away in a
     * straight line, and returns what it covered, or null when no road is found. With a route and
     * a shortestPathPoint it takes route elements in order; otherwise it starts at the road
     * element under location and chains neighbouring elements. stopOnLimitChange ends the walk at
     * the first element whose speed limit differs from the start, and insist with
     * limitAheadHighwayOnly limits the free walk to highway elements.
     */
    public static RoadSection findRoadAhead(RouteManager.RoutePoint shortestPathPoint, Location location, int distance, boolean stopOnLimitChange, boolean insist) {
        // prepare
        RoadSection section = new RoadSection();
        GeoCoordinate loc = new GeoCoordinate(location.getLatitude(), location.getLongitude());
        section.roadElement = null;

        // are we currently navigating a route?
        if (shortestPathPoint != null && RouteManager.hasRoute()) {
            try {
                section.roadElement = shortestPathPoint.element.getRoadElement();
                // The starting limit comes from the element at shortestPathPoint, and each later
                // element is compared with it.
                float limit = section.roadElement.getSpeedLimit();
                List<RouteElement> routeElements = RouteManager.currentRoute.getRoute().getRouteElements().getElements();
                int routeEl = routeElements.size();
                section.roadElements = new HashSet<RoadElement>(16);

                // Elements are appended from shortestPathPoint.index on; if that index is past the
                // end, the section comes back with an empty roadElements set and a null path and
                // endPoint.
                for (int i = shortestPathPoint.index; i < routeEl; i++) {
                    RouteElement route = routeElements.get(i);
                    List<GeoCoordinate> geo = route.getGeometry();

                    section.roadElements.add(route.getRoadElement());

                    // The stop test measures the straight line from location to the end of the
                    // last element, so a winding road can cover more than distance meters before
                    // the walk stops.
                    section.endPoint = geo.get(geo.size() - 1);

                    if (section.path == null)
                        section.path = new GeoPolyline(geo);
                    else
                        section.path.add(geo);

                    section.roadElement = route.getRoadElement();

                    boolean breakingUp = false;

                    // check if we're done for real
                    if (loc.distanceTo(section.endPoint) >= distance)
                        breakingUp = true;

                    // check if we're done becaus of speed limit
                    if (stopOnLimitChange && section.roadElement.getSpeedLimit() != limit)
                        breakingUp = true;

                    // check if we reached the end of the specified distance
                    if (breakingUp) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception during the route walk, such as an element with empty geometry,
                // returns null rather than a partial section.
                return null;
            }
        } else {
            try {
                // Lookup failures are only printed; the null check below then returns null.
                section.roadElement = RoadElement.getRoadElement(loc, "GER");
            } catch (Exception e0) {
                e0.printStackTrace();
            }

            if (section.roadElement == null) {
                return null;
            }

            // In insist mode with limitAheadHighwayOnly set, a starting element without the
            // HIGHWAY attribute gives null at once.
            if (insist && AppSettings.limitAheadHighwayOnly.isSet() && !section.roadElement.getAttributes().contains(RoadElement.Attribute.HIGHWAY)) {
                return null;
            }

            // add initial extended road element and start browsing to the next elements
            // join all road elements as long as they are shorter than given length and
            // they have the same speedlimit
            float limit = -1;

            List<GeoCoordinate> geo = section.roadElement.getGeometry();
            // At least two points are needed to get a heading from the nearest segment; shorter
            // geometry returns null.
            if (geo.size() > 1) {
                section.roadElements = new HashSet<RoadElement>(80);
                section.roadElements.add(section.roadElement);
                section.path = new GeoPolyline(geo);
                limit = section.roadElement.getSpeedLimit();
                // closest is moved back from the last point so that closest + 1 is still a valid
                // index for the segment's second point.
                int closest = section.path.getNearestIndex(loc);
                if (closest >= section.path.getNumberOfPoints() - 1)
                    closest--;

                LatLng c = new LatLng(section.path.getPoint(closest).getLatitude(), section.path.getPoint(closest).getLongitude());
                LatLng c2 = new LatLng(section.path.getPoint(closest + 1).getLatitude(), section.path.getPoint(closest + 1).getLongitude());
                // Bearings are normalised to 0..359, and dir_dontDown is the opposite heading: a
                // segment bearing of -100 becomes 260, and its reverse is 80.
                int dir_countUp = (int) GeoUtils.bearing(c, c2);

                if (dir_countUp < 0)
                    dir_countUp = 360 + dir_countUp;
                int dir_dontDown = dir_countUp - 180;
                if (dir_dontDown < 0)
                    dir_dontDown = 360 + dir_dontDown;

                String debug0 = "noPathExisting: ** initial ** dir_countUp/dir_dontDown: " + dir_countUp + "/" + dir_dontDown + " - " + (int) location.getBearing();
                // The end whose heading is closer to the device bearing is taken as ahead: countUp
                // walks toward the last point of the first element, otherwise toward its first
                // point.
                boolean countUp = GeoUtils.angleDifference(dir_countUp, (int) location.getBearing()) < GeoUtils.angleDifference(dir_dontDown, (int) location.getBearing());

                if (countUp)
                    section.endPoint = section.path.getPoint(section.path.getNumberOfPoints() - 1);
                else
                    section.endPoint = section.path.getPoint(0);

                // dive stays true while the current end point is still within distance meters of
                // location; each pass of the loop adds at most one element.
                boolean dive = loc.distanceTo(section.endPoint) < distance;

                while (dive) {
                    // when we are below max length, we check for next elements
                    // at first, get current bearing
                    LatLng a, b;
                    // a to b is the heading of the final segment when leaving the element at the
                    // chosen end; it serves as the arrival heading when choosing the next element.
                    if (countUp) {
                        section.endPoint = geo.get(geo.size() - 1);
                        a = new LatLng(geo.get(geo.size() - 2).getLatitude(), geo.get(geo.size() - 2).getLongitude());
                        b = new LatLng(section.endPoint.getLatitude(), section.endPoint.getLongitude());
                    } else {
                        section.endPoint = geo.get(0);
                        a = new LatLng(geo.get(1).getLatitude(), geo.get(1).getLongitude());
                        b = new LatLng(section.endPoint.getLatitude(), section.endPoint.getLongitude());
                    }
                    double bear = GeoUtils.bearing(a, b);
                    if (bear < 0.0f)
                        bear = 360.0f + bear;

                    // lets get the next elements
                    GeoBoundingBox boundingBox = new GeoBoundingBox(new GeoCoordinate(section.endPoint), 0, 0);
                    List<RoadElement> nextElements;
                    try {
                        // A zero-size box at the end point asks for the elements touching that
                        // point; a failed query returns null for the whole section, dropping what
                        // was collected.
                        nextElements = RoadElement.getRoadElements(boundingBox, "GER");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        nextElements = null;
                    }

                    if (nextElements == null) {
                        return null;
                    }

                    // finally look for the actual identifier
                    RoadElement best = null;
                    // score stays -1 until a second candidate appears, so the first candidate is
                    // taken unscored and a single candidate wins even if compareRoadElements would
                    // rate it 0.
                    int score = -1;

                    for (RoadElement nxt : nextElements) {
                        // skip duplicate elements
                        if (nxt.getIdentifier().equals(section.roadElement.getIdentifier()))
                            continue;

                        // skip non-highway in insist mode
                        if (insist && AppSettings.limitAheadHighwayOnly.isSet())
                            if (!nxt.getAttributes().contains(RoadElement.Attribute.HIGHWAY))
                                continue;

                        if (best == null) {
                            best = nxt;
                            continue;
                        } else if (score == -1) {
                            score = compareRoadElements(section.roadElement, best);
                        }
                        int sc = compareRoadElements(section.roadElement, nxt);

                        // Only a strictly higher score replaces best, so on a tie the earlier
                        // candidate in the returned list is kept.
                        if (sc <= score)
                            continue;

                        score = sc;
                        best = nxt;
                        continue;
                    }

                    // The walk stops when no candidate remains, when best was already walked,
                    // which keeps a closed circuit of elements from looping, or when best has too
                    // little geometry for a heading.
                    section.roadElement = best;

                    // finished?
                    if (section.roadElement == null || section.roadElements.contains(section.roadElement)) {
                        break;
                    } else if (section.roadElement.getGeometry().size() <= 1) {
                        break;
                    }
                    // add short element
                    geo = section.roadElement.getGeometry();
                    // The new element is added before its direction is decided; path.add appends
                    // its geometry in the element's stored point order.
                    section.roadElements.add(section.roadElement);

                    section.path.add(geo);

                    section.endPoint = geo.get(geo.size() - 1);
                    // dirUp is the heading when leaving the new element at its last point and
                    // dirDown the heading when leaving at its first; the one closer to the arrival
                    // heading bear fixes the exit end and the countUp for the next pass.
                    int dirUp = (int) GeoUtils.bearing(new LatLng(geo.get(geo.size() - 2).getLatitude(), geo.get(geo.size() - 2).getLongitude()),
                            new LatLng(section.endPoint.getLatitude(), section.endPoint.getLongitude()));
                    if (dirUp < 0)
                        dirUp = 360 + dirUp;

                    // endPoint is set to the first point here and replaced with the last point
                    // only when dirUp wins.
                    section.endPoint = geo.get(0);
                    int dirDown = (int) GeoUtils.bearing(new LatLng(geo.get(1).getLatitude(), geo.get(1).getLongitude()),
                            new LatLng(section.endPoint.getLatitude(), section.endPoint.getLongitude()));
                    if (dirDown < 0)
                        dirDown = 360 + dirDown;

                    if (GeoUtils.angleDifference(dirUp, (int) bear) < GeoUtils.angleDifference(dirDown, (int) bear)) {
                        section.endPoint = geo.get(geo.size() - 1);
                        countUp = true;
                    } else {
                        countUp = false;
                    }

                    // Recomputed from the new end, so the loop ends once the chain reaches
                    // distance meters from location in a straight line.
                    dive = loc.distanceTo(section.endPoint) < distance;

                    // check for next if we must stop at speedlimit change
                    if (stopOnLimitChange && section.roadElement.getSpeedLimit() != limit) {
                        // With stopOnLimitChange, the element whose limit differs is kept in the
                        // section before stopping, so the section ends on the first element with
                        // the new limit.
                        String debug1 = "break: STOP ON LIMIT, limit found => return.. (" + section.roadElement.getSpeedLimit() + "/" + limit;
                        break;
                    }
                }
            } else {
                // insufficient road found
                return null;
            }
        }

        // A section from the free walk always has a path and at least one element; one from the
        // route branch may have a null path, as noted above.
        return section;
    }

    /**
     * Decides whether ref should be announced now. It must be nearer than warnDistance, lie within
     * half of searchAngle of the travel bearing, match one of its stored angles if it has any,
     * and, when its position maps to a road element, sit on the road being driven. instantDistance
     * is the current distance to ref and bearingPoi the bearing to it in degrees.
     */
    public final boolean isWarningDue(PoiAlert ref, Location origin, RoadElement roadForWarning, RouteManager.RoutePoint shortestPathPoint, int warnDistance, int instantDistance, int bearingPoi, boolean exceeding) {
        // true if poi is in range and in direction one or in direction two
        boolean inRange = instantDistance < warnDistance;
        if (inRange) {
            // offset between driving direction and poi direction
            int offsetDirection = Math.abs((int) origin.getBearing() - bearingPoi);
            // Folds the difference into 0..180: a travel bearing of 350 and a point bearing of 10
            // differ by 340, which folds to 20.
            if (offsetDirection > 180) {
                offsetDirection = 360 - offsetDirection;
            }
            // searchAngle is split evenly on both sides with integer division: 61 gives 30, so
            // offsets up to 29 pass.
            boolean inDirection = offsetDirection < AppSettings.searchAngle / 2;

            boolean inAltDirection = true;
            int offsetDirectionOne;
            int offsetDirectionTwo;

            // primaryCategoryId and secondaryCategoryId are compared as angles with the travel
            // bearing, and Integer.MIN_VALUE means no angle; matching either one is enough, and
            // with neither set this check passes.
            if (ref.primaryCategoryId != Integer.MIN_VALUE) {
                // check angle to direction one (use initial direction)
                offsetDirectionOne = Math.abs((int) origin.getBearing() - ref.primaryCategoryId);
                offsetDirectionOne = offsetDirectionOne > 180 ? 360 - offsetDirectionOne : offsetDirectionOne;
                inAltDirection = offsetDirectionOne < AppSettings.searchAngle / 2;

                // check angle to direction two (use initial direction)
                if (!inAltDirection && ref.secondaryCategoryId != Integer.MIN_VALUE) {
                    offsetDirectionTwo = Math.abs((int) origin.getBearing() - ref.secondaryCategoryId);
                    offsetDirectionTwo = offsetDirectionTwo > 180 ? 360 - offsetDirectionTwo : offsetDirectionTwo;
                    inAltDirection = offsetDirectionTwo < AppSettings.searchAngle / 2;
                }
            }

            if (inDirection && inAltDirection) {
                // inside search angle
                // now also the cam must be connected to current road
                boolean camIsFirstRoad = true;
                GeoCoordinate locc = new GeoCoordinate(origin.getLatitude(), origin.getLongitude());
                GeoCoordinate poc = new GeoCoordinate(ref.latitude, ref.longitude);
                GeoCoordinate camifonRoad;

                // The road test runs only when the point's coordinate is valid and maps to a road
                // element of positive length; otherwise camIsFirstRoad stays true and the angle
                // checks alone decide.
                boolean validCamIfonRoad = poc.isValid();
                RoadElement element = null;

                if (validCamIfonRoad) {
                    try {
                        element = RoadElement.getRoadElement(poc, "GER");
                    } catch (Exception e) {
                        e.printStackTrace();
                        element = null;
                    }
                    if (element == null) {
                        validCamIfonRoad = false;
                    } else if (element.getGeometryLength() <= 0.0) {
                        validCamIfonRoad = false;
                    }
                }

                // we are doing this to find out currently connected road

                if (validCamIfonRoad) {
                    // The road ahead comes from PoiwarnerService.findRouteLink when
                    // AppUtils.isPurchased() is true, and otherwise from findRoadAhead without the
                    // limit stop or the highway filter.
                    if (AppUtils.isPurchased()) {
                        PoiwarnerService.RouteMatch match = PoiwarnerService.findRouteLink(shortestPathPoint, origin, instantDistance, false);
                        if (match != null) {
                            // indexOnMatch is the polyline vertex nearest the point. When the road
                            // element at the next vertex equals the one under the point, the point
                            // counts as on the road; only a different element leads to the snap
                            // test.
                            int indexOnMatch = match.polyline.getNearestIndex(poc);

                            GeoCoordinate secondCheckpointRoad = null;
                            if (indexOnMatch + 1 < match.polyline.getNumberOfPoints())
                                secondCheckpointRoad = match.polyline.getPoint(indexOnMatch + 1);

                            // now the backbone is renewed, compare road
                            if (secondCheckpointRoad != null && !element.equals(roadElementAt(secondCheckpointRoad))) {
                                // find min value and camifonroad based on backbone segment
                                int smallestDist = Integer.MAX_VALUE;
                                // Of the two neighbours of indexOnMatch, the one nearer the point
                                // becomes the second end of the tested segment.
                                if (secondCheckpointRoad.isValid()) {
                                    smallestDist = (int) poc.distanceTo(secondCheckpointRoad);
                                    String debug0 = "smallest_dist1: " + smallestDist;
                                }

                                GeoCoordinate coordDown = null;
                                if (indexOnMatch > 0) {
                                    coordDown = match.polyline.getPoint(indexOnMatch - 1);
                                }
                                if (coordDown != null && coordDown.isValid()) {
                                    if (poc.distanceTo(coordDown) < smallestDist) {
                                        secondCheckpointRoad = coordDown;
                                    }
                                }

                                final List<GeoCoordinate> testing = new ArrayList<GeoCoordinate>(2);
                                testing.add(match.polyline.getPoint(indexOnMatch));
                                testing.add(secondCheckpointRoad);
                                // The point is snapped onto the two-vertex segment with
                                // GeoUtils.snapToPolyline; a missing or invalid result, or a
                                // snapped position 20 m or more away, marks the point as off the
                                // current road.
                                camifonRoad = GeoUtils.snapToPolyline(poc, testing);
                                boolean finaltest = camifonRoad == null || !camifonRoad.isValid();

                                if (!finaltest) {
                                    String debug1 = "camifonRoad coord: " + camifonRoad;
                                    // allow 20m distance
                                    finaltest = !(poc.distanceTo(camifonRoad) < 20);
                                }

                                if (finaltest) {
                                    camIsFirstRoad = false;
                                }
                            }
                        }
                    } else {
                        // new and improved velocity based range check
                        RoadSection road = findRoadAhead(shortestPathPoint, origin, instantDistance, false, false);
                        // The point is tested here only when the section reaches at least
                        // instantDistance from the origin and does not include the point's road
                        // element; a section that contains that element accepts the point at once.
                        if (road != null && road.endPoint != null) {
                            // check if road is equal and distance is longer than instant
                            if (locc.distanceTo(road.endPoint) >= instantDistance && !road.roadElements.contains(element)) {
                                int indexOnMatch = road.path.getNearestIndex(poc);

                                GeoCoordinate secondCheckpointRoad = null;
                                if (indexOnMatch + 1 < road.path.getNumberOfPoints())
                                    secondCheckpointRoad = road.path.getPoint(indexOnMatch + 1);

                                // find min value and camifonroad based on backbone segment
                                int smallestDist = Integer.MAX_VALUE;
                                if (secondCheckpointRoad != null && secondCheckpointRoad.isValid()) {
                                    smallestDist = (int) poc.distanceTo(secondCheckpointRoad);
                                    String debug0 = "smallest_dist1: " + smallestDist;
                                }

                                GeoCoordinate coordDown = null;
                                if (indexOnMatch > 0) {
                                    coordDown = road.path.getPoint(indexOnMatch - 1);
                                }
                                if (coordDown != null && coordDown.isValid()) {
                                    if (poc.distanceTo(coordDown) < smallestDist) {
                                        secondCheckpointRoad = coordDown;
                                    }
                                }

                                final List<GeoCoordinate> testing = new ArrayList<GeoCoordinate>(2);
                                testing.add(road.path.getPoint(indexOnMatch));
                                testing.add(secondCheckpointRoad);
                                camifonRoad = GeoUtils.snapToPolyline(poc, testing);
                                boolean finaltest = camifonRoad == null || !camifonRoad.isValid();

                                if (!finaltest) {
                                    String debug1 = "camifonRoad coord: " + camifonRoad;
                                    // allow 20m distance
                                    finaltest = !(poc.distanceTo(camifonRoad) < 20);
                                }

                                if (finaltest) {
                                    camIsFirstRoad = false;
                                }
                            }
                        }
                    }
                }

                // Once the road test passes, the method returns true whether or not exceeding is
                // set.
                if (!camIsFirstRoad)
                    return false;
                if (!exceeding)
                    return true;
                String name = ref.getName();
                if (name != null)
                    name.startsWith("potentialMobile");
                return true;
            }
        }
        return false;
    }

    /**
     * Exceptions from the lookup are printed and turned into null, which the caller treats as a
     * different road from the point's element.
     */
    private static RoadElement roadElementAt(GeoCoordinate coordinate) {
        try {
            return RoadElement.getRoadElement(coordinate, "GER");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // returns roughly the same value on similar roads
    public static int compareRoadElements(RoadElement a, RoadElement b) {
        // Scores from 0 to 3, one point each for matching road names and matching route names as
        // judged by AppUtils.equalsNonEmpty, and one for identical attribute sets.
        int score = 0;

        if (AppUtils.equalsNonEmpty(a.getRoadName(), b.getRoadName()))
            score++;

        if (AppUtils.equalsNonEmpty(a.getRouteName(), b.getRouteName()))
            score++;

        if (a.getAttributes().equals(b.getAttributes()))
            score++;

        // Only b's restrictions matter: a candidate closed to cars or to through traffic scores 0,
        // however well it matches a.
        if (b.getAttributes().contains(RoadElement.Attribute.DIR_NO_CARS) ||
                b.getAttributes().contains(RoadElement.Attribute.NO_THROUGH_TRAFFIC))
            score = 0;

        return score;
    }

    /**
     * Synchronized on this like the other warning entry points, so these methods never build two
     * warnings at the same time on different threads.
     */
    public final synchronized void playWarning(final PoiAlert alert, final boolean isOverSpeed) {
        if (AppSettings.turnOnScreen.isSet()) {
            if (!AppUtils.isScreenOn())
                AppUtils.acquireWakeLock();
        }

        // secondaryFlag32 selects the short level sound instead of the full spoken warning.
        if (AppSettings.secondaryFlag32.isSet()) {
            queueWarningLevel(alert, isOverSpeed);
        } else {
            synchronized (speechQueue) {
                queueWarningSound(alert, isOverSpeed);
            }
        }
    }

    /**
     * The tts text is used only when a TTS setting is on; otherwise, or when tts is null, resId is
     * queued and played after any ids already waiting.
     */
    public void queueSpeech(int resId, String tts) {
        boolean usetts1 = AppSettings.secondaryFlag134217728.isSet() || AppSettings.forceTtsVoice.isSet();
        if (usetts1 && tts != null) {
            speechQueue.speak(tts);
        } else {
            speechQueue.enqueue(resId);
            speechQueue.speak(null);
        }
    }

    /**
     * Picks one clip by progress: overspeed first, then flag 2, which the near warning in
     * checkWarnings sets, then flag 1, which the far warning sets. With none of these, speak(null)
     * plays only what was already queued.
     */
    public final synchronized void queueWarningLevel(PoiAlert alert, boolean isOverSpeed) {
        synchronized (speechQueue) {
            if (isOverSpeed) {
                speechQueue.enqueue(R.raw.third);
            } else if (alert.hasFlag(2)) {
                speechQueue.enqueue(R.raw.second);
            } else if (alert.hasFlag(1)) {
                speechQueue.enqueue(R.raw.first);
            }
            speechQueue.speak(null);
        }
    }

    /**
     * Wakes the screen like playWarning, then announces the linked section through
     * queueSectionWarning while holding the speechQueue lock.
     */
    public final synchronized void queueWarningFor(PoiAlert alert, boolean isOverSpeed) {
        if (AppSettings.turnOnScreen.isSet() && !AppUtils.isScreenOn()) {
            AppUtils.acquireWakeLock();
        }
        synchronized (speechQueue) {
            queueSectionWarning(alert);
        }
    }

    /**
     * Try to mangle description of poi into digestible stuff.
     *
     * @param resName the name of the raw resource
     */
    public final int getSoundResId(String resName) {
        // Words that AppUtils.isNumericOrOrdinal accepts are looked up with a z prefix, like the
        // distance clips; other words are looked up as given, and 0 means no such raw resource.
        if (AppUtils.isNumericOrOrdinal(resName))
            resName = "z" + resName;

        return PoibaseApp.instance.getResources().getIdentifier(
                resName,
                "raw", PoibaseApp.instance.getPackageName());
    }

    /**
     * Queues the warning sound for given poi.
     *
     * @param isOverSpeed true if poi has been generated because overspeed, and not because of route
     */
    public void queueWarningSound(PoiAlert alert, Boolean isOverSpeed) {
        // The spoken distance is alert.nearestDistance rounded by roundDistance, so 187 m is
        // announced as 150.
        long distance = roundDistance(alert.nearestDistance);
        String name = alert.getName();
        String freetext;
        // poi may be null; the short-term wording is then skipped, and in the
        // secondaryFlag134217728 wording the potentialMobile wording is skipped as well.
        Poi poi = CacheManager.routeCache.get(alert.poiId);

        if (AppSettings.secondaryFlag134217728.isSet() || AppSettings.forceTtsVoice.isSet()) {

            // Two TTS wordings, chosen by secondaryFlag134217728; both put the qualifier and the
            // description after the rounded distance, and only the second falls back to a fixed
            // word when the description is null or empty.
            if (AppSettings.secondaryFlag134217728.isSet()) {
                String msg = "";
                if (isOverSpeed) {
                    msg = "Exceeding speed limit ";
                } else if (poi != null && !poi.isShortTerm() &&
                        name != null && name.startsWith("potentialMobile")) {
                    msg = "Occasionally ";
                }
                msg += "in " + distance + " meters ";

                if (!isOverSpeed && poi != null && poi.isShortTerm()) {
                    msg += "active ";
                }
                freetext = msg + alert.getDescription();
            } else {
                String msg = "In " + distance + " Metern ";
                if (isOverSpeed) {
                    msg += "zu schnell am ";
                } else if (poi != null && poi.isShortTerm()) {
                    msg += "aktiver ";
                } else if (name != null && name.startsWith("potentialMobile")) {
                    msg += "gelegentlich ";
                }
                if (alert.getDescription() != null && alert.getDescription().length() > 0) {
                    freetext = msg + alert.getDescription();
                } else {
                    freetext = msg + "Blitzer";
                }
            }
            speechQueue.speak(freetext);
        } else {
            // use pre recorded voice

            // first say distance
            int res = PoibaseApp.instance.getResources().getIdentifier(
                    "z" + distance,
                    "raw", PoibaseApp.instance.getPackageName());
            // not found? take short version
            if (res == 0) {
                speechQueue.enqueue(R.raw.inkuerze);
            } else {
                speechQueue.enqueue(R.raw.in);
                speechQueue.enqueue(res);
                speechQueue.enqueue(R.raw.metern);
            }

            // At most one qualifier clip is queued, in the order overspeed, short-term, then names
            // starting with potentialMobile.
            if (isOverSpeed) {
                speechQueue.enqueue(R.raw.zuschnell);
            } else if (poi != null && poi.isShortTerm()) {
                speechQueue.enqueue(R.raw.aktiver);
            } else if (name != null && name.startsWith("potentialMobile")) {
                speechQueue.enqueue(R.raw.gelegentlich);
            }

            // The description is lowercased before lookup, since each of its words is used as a
            // raw resource name.
            String description = alert.getDescription();
            if (description != null) {
                description = description.toLowerCase();
            }
            res = 0;
            // Splits on single spaces and looks up each word in turn, numbers through the z prefix
            // rule of getSoundResId. Words without a clip are skipped, and in this multi-word case
            // no fallback clip is queued when none match.
            if (description != null && description.length() > 0 && description.contains(" ")) {
                // it is over multiple words - pre roll all available bits
                int idx = description.indexOf(" ");
                while (idx > -1) {
                    String tmp1 = description.substring(0, idx);

                    res = getSoundResId(description.substring(0, idx));
                    if (res != 0)
                        speechQueue.enqueue(res);

                    description = description.substring(idx + 1);
                    idx = description.indexOf(" ");
                }

                // try last word on its own
                res = getSoundResId(description);
                if (res != 0)
                    speechQueue.enqueue(res);
            } else {
                // A single word without a clip, or a null description, falls back to
                // R.raw.blitzer.
                if (description != null) {
                    res = getSoundResId(description);
                }
                if (res != 0) {
                    speechQueue.enqueue(res);
                } else {
                    // no usable description, just say blitzer
                    speechQueue.enqueue(R.raw.blitzer);
                }
            }
            speechQueue.speak(null);
        }
    }

    /**
     * Announces the section that a linked point belongs to: its length and how long ago it was
     * reported, or a driving-ban sentence when the section's category is on the active route. It
     * returns without speaking if the point, its primary point or its route segment cannot be
     * found.
     */
    public void queueSectionWarning(PoiAlert ref) {
        Poi lookup = CacheManager.routeCache.get(ref.poiId);
        if (null == lookup)
            return;

        // follow the link to the primary poi of the section
        if (lookup.primaryIndex != -1) {
            // primaryIndex is used as a routeCache key, so lookup becomes the section's primary
            // point, whose poiId then finds the segment.
            lookup = CacheManager.routeCache.get(lookup.primaryIndex);
            if (lookup == null)
                return;
        }

        WarnerRouteManager.RouteSegment section = null;
        // The first RouteLayer that holds an entry for the primary id is used.
        for (RouteLayer holder : WarnerRouteManager.instance.warnerRoutes) {
            section = holder.findEntryById(lookup.poiId);
            if (section != null) {
                break;
            }
        }

        if (section == null)
            return;

        // The length is the straight-line distance from the primary point to the cached speedcam
        // found for the longitude of the segment's last polyline point; if none is found it stays
        // 0, and roundDistance turns that into 5.
        Poi endId = SpeedcamUpdater.findCachedSpeedcam(section.polyline.getPoint(section.polyline.getNumberOfPoints() - 1).getLongitude());
        int length = 0;
        if (endId != null) {
            length = (int) lookup.getCoordinate().distanceTo(endId.getCoordinate());
        }

        int distance;
        int rval;
        // Under 2000 m the length is rounded by roundDistance and spoken in meters, so 1499 gives
        // 1400; from 2000 on it is rounded to whole kilometers, so 3600 gives 4.
        if (length < 2000) {
            distance = roundDistance(length);
            rval = R.raw.meter;
        } else {
            distance = (int) Math.round((double) length / 1000.0);
            rval = R.raw.kilometer;
        }

        // Clips are used only when both TTS settings are off and the section's category is not on
        // the active route; a category on the active route always goes to the text branch, even
        // with TTS off.
        if (!AppSettings.secondaryFlag134217728.isSet() && !AppSettings.forceTtsVoice.isSet()
                && (lookup.getPrimaryCategory() == null || !WarnerRouteManager.instance.isOnActiveRoute(lookup.getPrimaryCategoryId()))) {

            // wording
            speechQueue.enqueue(R.raw.streckenabschnittblitzer);

            //distance
            int res = PoibaseApp.instance.getResources().getIdentifier(
                    "z" + distance,
                    "raw", PoibaseApp.instance.getPackageName());
            // not found? take short version
            if (res == 0) {
                // Without a clip for the number, R.raw.z1 is queued instead.
                speechQueue.enqueue(R.raw.z1);
            } else {
                speechQueue.enqueue(res);
            }
            speechQueue.enqueue(rval);

            // isOpenToday(true) chooses between the age wording and the for-today wording;
            // getAgeHours is split at 0.5 and 1.5 hours, and larger ages are rounded, so 2.6 hours
            // is spoken as 3.
            if (lookup.isOpenToday(true)) {
                speechQueue.enqueue(R.raw.meldungvor);

                if (lookup.getAgeHours() < .5) {
                    speechQueue.enqueue(R.raw.wenigenminuten);
                } else if (lookup.getAgeHours() < 1.5) {
                    speechQueue.enqueue(R.raw.z1);
                    speechQueue.enqueue(R.raw.stunde);
                } else {
                    res = PoibaseApp.instance.getResources().getIdentifier(
                            "z" + (int) Math.round(lookup.getAgeHours()),
                            "raw", PoibaseApp.instance.getPackageName());
                    speechQueue.enqueue(res);
                    speechQueue.enqueue(R.raw.stunden);
                }
            } else {
                speechQueue.enqueue(R.raw.meldungfuerheute);
            }

            speechQueue.speak(null);
        } else {
            String msg;
            // The text branch gives the clip wording in English or German, chosen by
            // secondaryFlag134217728, with a separate driving-ban sentence for a category on the
            // active route; that sentence has no age part.
            if (lookup.getPrimaryCategory() != null && WarnerRouteManager.instance.isOnActiveRoute(lookup.getPrimaryCategoryId())) {
                if (AppSettings.secondaryFlag134217728.isSet()) {
                    msg = "Driving ban for your diesel vehicle on current route section next " + distance;
                    if (length < 2000) {
                        msg += " meters ";
                    } else {
                        msg += " kilometers ";
                    }
                } else {
                    msg = "Diesel Fahrverbot für Ihr Fahrzeug auf diesem Streckenabschnitt, Länge " + distance + " ";
                    if (length < 2000) {
                        msg += "Meter ";
                    } else {
                        msg += "Kilometer ";
                    }
                }
            } else if (AppSettings.secondaryFlag134217728.isSet()) {
                msg = "Active mobile cam on current route section next " + distance;
                if (length < 2000) {
                    msg += " meters ";
                } else {
                    msg += " kilometers ";
                }
                msg += "reported ";
                if (lookup.isOpenToday(true)) {
                    if (lookup.getAgeHours() < .5) {
                        msg += "few minutes before";
                    } else if (lookup.getAgeHours() < 1.5) {
                        msg += "one hour before";
                    } else {
                        msg += (int) Math.round(lookup.getAgeHours()) + " hours before";
                    }
                } else {
                    msg += "for today";
                }
            } else {
                msg = "Streckenabschnitt mit mobilem Blitzer, Länge " + distance + " ";
                if (length < 2000) {
                    msg += "Meter ";
                } else {
                    msg += "Kilometer ";
                }

                if (lookup.isOpenToday(true)) {
                    msg += "Meldung vor ";
                    if (lookup.getAgeHours() < .5) {
                        msg += "wenigen Minuten.";
                    } else if (lookup.getAgeHours() < 1.5) {
                        msg += "1 Stunde.";
                    } else {
                        msg += (int) Math.round(lookup.getAgeHours()) + " Stunden.";
                    }
                } else {
                    msg += "Meldung für heute.";
                }
            }

            speechQueue.speak(msg);
        }
    }

    /**
     * Updates every active warning for a new position: drops those out of range or no longer due,
     * and announces those that reach the far or the near radius for the first time. origin
     * supplies position, bearing and speed, and the road arguments are passed on to isWarningDue.
     */
    public void checkWarnings(Location origin, RoadElement shortestPathElement, RouteManager.RoutePoint shortestPathPoint) {
        // Reset so that the minimum below covers this pass only.
        nearestDistance = Integer.MAX_VALUE;
        PoiAlert currentWarning;
        float bearDrive = origin.getBearing();
        float[] result = new float[3];

        // Removals are collected and applied after the loop, since removing from the SparseArray
        // while walking it by index would shift later entries and skip them.
        List<Integer> dropWarnings = new ArrayList<Integer>();
        // Two radii from the current speed: radiusNear, from firstWarningSpeed, for the far
        // warning, and radiusNearest, computed with half that value, for the near warning.
        int radiusNear = GeoUtils.distanceAtSpeed((int) GeoUtils.msToKmh(origin.getSpeed()), AppSettings.firstWarningSpeed);
        int radiusNearest = GeoUtils.distanceAtSpeed((int) GeoUtils.msToKmh(origin.getSpeed()), AppSettings.firstWarningSpeed / 2);

        // iterate through active warnings
        int distanceInstant;
        // Loops by index; inside the loop, entries are only replaced under their own key and never
        // added or removed, so indexes stay stable.
        for (int i = 0; i < activeWarnings.size(); i++) {
            currentWarning = activeWarnings.valueAt(i);
            int key = activeWarnings.keyAt(i);

            // get distance to poi
            Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), currentWarning.latitude, currentWarning.longitude, result);
            distanceInstant = (int) result[0];
            if (distanceInstant < nearestDistance)
                nearestDistance = distanceInstant;

            // calculate beraing to poi
            int bearPoi = (int) ((result[1] + result[2]) / 2.0f);
            // The mean of the initial and final bearings from distanceBetween, wrapped into
            // 0..359, so a mean of -90 becomes 270.
            if (bearPoi < 0)
                bearPoi = 360 + bearPoi;

            // check distance one
            if (distanceInstant > radiusNear) {
                // Beyond the far radius the warning is dropped with its flags left as they are,
                // unlike the not-due case below.
                CharSequence debug0 = "doWarnings, distance / radius1st: " + distanceInstant + "/" + radiusNear;
                dropWarnings.add(key);
            } else {
                // store the nearest warning
                currentWarning.nearestDistance = distanceInstant;
                // nearestTime keeps the smallest distance seen for this alert across passes, while
                // nearestDistance holds the current one.
                if (distanceInstant < currentWarning.nearestTime) {
                    currentWarning.nearestTime = distanceInstant;
                }

                // speed for exceeding check ?
                boolean overspeed = false;
                // exceedingSpeed -1 turns the overspeed check off. Otherwise, at 80 km/h with
                // exceedingSpeed 10, a getDistance() value of 60 is below 70 and counts as
                // overspeed.
                if (AppSettings.exceedingSpeed > -1)
                    if (currentWarning.getDistance() < GeoUtils.msToKmh(origin.getSpeed()) - AppSettings.exceedingSpeed)
                        overspeed = true;

                boolean laterDue = false;

                // The near radius is tried first, and the far radius only if the near one fails,
                // so one pass gives at most one announcement per alert. The key equal to
                // PoiServerClient.downVotedPoiId never passes either test.
                if (isWarningDue(currentWarning, origin, shortestPathElement, shortestPathPoint, radiusNearest, distanceInstant, bearPoi, overspeed)
                        && key != PoiServerClient.downVotedPoiId) {
                    laterDue = true;
                    // check for far warning
                    if (!currentWarning.hasFlag(2) || overspeed && !currentWarning.hasFlag(4)) {
                        // Entered the first time the near test passes, while flag 2 is unset, and
                        // once more when overspeed begins, with flag 4 limiting that overspeed
                        // repeat to one.
                        if (overspeed)
                            currentWarning.addFlag(4);

                        final String s1 = "check start: " + currentWarning.timestamp;

                        Poi poi = CacheManager.routeCache.get(currentWarning.poiId);

                        // An alert whose Poi is no longer in routeCache is reset and dropped;
                        // continue skips the laterDue check below.
                        if (poi == null) {
                            // cannot check existing state - poi does not exist
                            currentWarning.flags = 0;
                            dropWarnings.add(key);
                            continue;
                        }
                        boolean timeLimited = poi.isTimeLimited();
                        // Registered as pending before the time check, so an alert in the vote
                        // state still appears in pendingWarnings.
                        pendingWarnings.put(key, currentWarning);
                        // A time-limited point whose timestamp fails isRecentOrSameDay is not
                        // announced: flag 8 is set once and alertType records the distance at that
                        // moment. Flag 8 also hides the alert from getActiveWarnings.
                        if (timeLimited && !AppUtils.isRecentOrSameDay(currentWarning.timestamp)) {
                            // for time limited cam, try to vote, but not too often
                            if (!currentWarning.hasFlag(8)) {
                                String m1 = "set vote distance: " + distanceInstant;

                                currentWarning.addFlag(8);
                                currentWarning.alertType = distanceInstant;
                            }
                        } else {
                            final String s2 = "check passed: " + currentWarning.timestamp;

                            // Flag 2 marks the near stage as done, and flag 1 is set too if the
                            // far stage was skipped, so later passes and the level sound treat
                            // both stages as passed.
                            currentWarning.addFlag(2);
                            if (!currentWarning.hasFlag(1)) {
                                // turn on past
                                currentWarning.addFlag(1);
                                currentWarning.alertType = distanceInstant;
                            }

                            boolean personal;
                            if (currentWarning.getName() != null && currentWarning.getName().startsWith("potentialMobile"))
                                personal = AppSettings.secondaryFlag8.isSet();
                            else
                                personal = AppSettings.secondaryFlag16.isSet();

                            // linked section pois get a section announcement
                            if (poi.primaryIndex != -1 && !WarnerRouteManager.instance.isSpecialCode(poi.getPrimaryCategoryId())) {
                                // Linked section points announce their section only when it
                                // differs from lastLinkedId, or on overspeed; points whose
                                // category isSpecialCode are handled as single points.
                                if (overspeed || lastLinkedId != poi.primaryIndex) {
                                    lastLinkedId = poi.primaryIndex;
                                    queueWarningFor(currentWarning, overspeed);
                                }
                            } else {
                                // acousticWarningCount 1 silences this near sound and leaves only
                                // the far one, while 2 silences the far one; other values sound at
                                // both stages. Nothing sounds while personal is false unless
                                // overspeed is set, and overspeed always sounds.
                                if (personal && AppSettings.acousticWarningCount != 1 || overspeed)
                                    // old warning
                                    playWarning(currentWarning, overspeed);

                                // The cockpit screen is updated whenever CockpitActivity.instance
                                // is set, whether or not a sound played.
                                CockpitActivity a = CockpitActivity.instance;
                                if (a != null) {
                                    a.showSpeedCamInfo(poi);
                                }
                            }

                            // Put back under the same key, so the entry being iterated is replaced
                            // in place and no index shifts.
                            activeWarnings.put(key, currentWarning);
                            String debug0 = "2nd warning for Poi Id: " + currentWarning.poiId +
                                    ",Lat:" + currentWarning.latitude +
                                    ",Lon:" + currentWarning.longitude +
                                    ",Bea:" + origin.getBearing() +
                                    ",BeaPoi:" + bearPoi +
                                    ", °:" + currentWarning.primaryCategoryId;

                        }

                    }
                }
                // check distance one
                else if (isWarningDue(currentWarning, origin, shortestPathElement, shortestPathPoint, radiusNear, distanceInstant, bearPoi, overspeed)
                        && key != PoiServerClient.downVotedPoiId) {
                    laterDue = true;

                    // The far warning happens once per alert; after flag 1 is set, later passes
                    // inside the far radius only keep the alert alive through laterDue.
                    if (!currentWarning.hasFlag(1)) {
                        Poi poi = CacheManager.routeCache.get(currentWarning.poiId);
                        if (poi == null) {
                            // cannot check existing state - poi does not exist
                            currentWarning.flags = 0;
                            dropWarnings.add(key);
                            continue;
                        }
                        boolean timeLimited = poi.isTimeLimited();
                        pendingWarnings.put(key, currentWarning);
                        // for time limited cam, try to vote, but not too often
                        if (timeLimited && !AppUtils.isRecentOrSameDay(currentWarning.timestamp)) {
                            // Same vote handling as in the near branch, again without an
                            // announcement.
                            if (!currentWarning.hasFlag(8)) {
                                String msg = "set vote distance: " + distanceInstant;

                                currentWarning.addFlag(8);
                                currentWarning.alertType = distanceInstant;
                            }
                        } else {

                            // turn on past
                            currentWarning.alertType = distanceInstant;
                            currentWarning.addFlag(1);

                            boolean personal;
                            if (currentWarning.getName() != null && currentWarning.getName().startsWith("potentialMobile"))
                                personal = AppSettings.secondaryFlag8.isSet();
                            else
                                personal = AppSettings.secondaryFlag16.isSet();

                            // linked section pois get a section announcement
                            if (poi.primaryIndex != -1 && !WarnerRouteManager.instance.isSpecialCode(poi.getPrimaryCategoryId())) {
                                if (overspeed || lastLinkedId != poi.primaryIndex) {
                                    lastLinkedId = poi.primaryIndex;
                                    queueWarningFor(currentWarning, overspeed);
                                }
                            } else {
                                // acousticWarningCount 2 silences this far sound; the near branch
                                // holds the other half of that rule.
                                if (personal && AppSettings.acousticWarningCount != 2 || overspeed) {
                                    // old warning
                                    playWarning(currentWarning, overspeed);
                                }

                                CockpitActivity a = CockpitActivity.instance;
                                if (a != null) {
                                    a.showSpeedCamInfo(poi);
                                }
                            }

                            activeWarnings.put(key, currentWarning);
                            String debug0 = "1st warning for Poi Id: " + currentWarning.poiId +
                                    ",Lat:" + currentWarning.latitude +
                                    ",Lon:" + currentWarning.longitude +
                                    ",Bea:" + origin.getBearing() +
                                    ",BeaPoi:" + bearPoi +
                                    ", °:" + currentWarning.primaryCategoryId;

                        }
                    }
                }
                // Inside radiusNear but neither due test passed, for example because the point
                // lies outside the search angle or off the road: flags are cleared and the alert
                // is dropped.
                if (!laterDue) {
                    currentWarning.flags = 0;
                    dropWarnings.add(key);
                }
            }
        }
        // With no active warnings the minimum stayed at MAX_VALUE, so 0 is reported instead.
        if (nearestDistance == Integer.MAX_VALUE) {
            nearestDistance = 0;
        }

        // drop all items marked for removal from active warnings
        for (Integer warning : dropWarnings) {
            // SparseArray.remove on a key that pendingWarnings does not hold has no effect.
            activeWarnings.remove(warning);
            pendingWarnings.remove(warning);
        }
    }

    /**
     * @return A list of *ALL* warnings that are active and *NEARBY*, ordered by their distance.
     */
    public List<PoiAlert> getActiveWarnings() {
        List<PoiAlert> ordered = new ArrayList<PoiAlert>();
        for (int i = 0; i < activeWarnings.size(); i++) {
            PoiAlert warning = activeWarnings.valueAt(i);
            // Alerts with no flags yet, or in the vote state with flag 8, are left out.
            if (warning.flags == 0 || warning.hasFlag(8)) {
                continue;
            } else {
                ordered.add(warning);
            }
        }

        // Sorted by nearestDistance in ascending order; the values are non-negative meter counts
        // from checkWarnings, so the subtraction cannot overflow.
        Collections.sort(ordered, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((PoiAlert) lhs).nearestDistance - ((PoiAlert) rhs).nearestDistance;
            }
        });

        return ordered;
    }

    /**
     * Plays a sample warning for the first enabled poi type in a background thread.
     *
     * @param mode null for a full warning, true for the warning sound, false for the warning level sound
     */
    public static void playTestWarning(final int waitTime, final Boolean mode) {
        // The thread lets the caller return at once; a positive waitTime is passed to
        // AppUtils.sleepQuietly before anything plays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int wait = waitTime;
                if (wait > 0) {
                    AppUtils.sleepQuietly(wait);
                }
                // The sample alert's nearestDistance of 200 is spoken as 200 after roundDistance.
                PoiAlert alert = new PoiAlert(null);
                int poi2Id = -1;
                // Keeps the last category with warningActivated in iteration order, unless one
                // with poiTotal above 0 comes first, in which case the loop stops there; with none
                // activated, poi2Id stays -1 and nothing plays.
                for (Integer id : CacheManager.poiCache.getPoiIds()) {
                    Category entry = CacheManager.poiCache.getPoi(id.intValue());
                    if (entry == null || !entry.warningActivated) {
                        continue;
                    }
                    poi2Id = id;
                    if (entry.poiTotal > 0) {
                        break;
                    }
                }
                alert.poiRecordId = poi2Id;
                alert.nearestDistance = 200;
                if (poi2Id > -1) {
                    // null plays through playWarning with overspeed true, true queues the full
                    // warning sound, and false plays the level sound, which with overspeed true is
                    // always the third-level clip.
                    Boolean selected = mode;
                    if (selected == null) {
                        PoiwarnerService.soundPlayer.playWarning(alert, true);
                    } else if (selected) {
                        PoiwarnerService.soundPlayer.queueWarningSound(alert, Boolean.valueOf(true));
                    } else if (!mode) {
                        PoiwarnerService.soundPlayer.queueWarningLevel(alert, true);
                    }
                }
            }
        }).start();
    }

}
