/*
 * Lets the user confirm a reported position and direction for a POI, then uploads it to the server
 * as a new speed camera or as an edit of an existing one. onCreate reads the location, selection
 * and POI id and starts the map. It wires two direction seek bars that draw sector or circle
 * overlays through updateCone, a position-mover bar over recently recorded locations, and move,
 * confirm and cancel buttons whose current label decides what a tap does. Confirming starts a
 * worker thread that closes the screen and waits up to ten seconds on addressLatch for the address
 * from updateAddress. It then posts buildPoiJson with the camera type derived from the selection
 * flags, and finally updates the cache, panel and markers and shows a toast.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.AndroidXMapFragment;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapCircle;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.ReverseGeocodeRequest;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import poi.cache.CacheManager;
import shared.core.common.map.MarkerManager;
import shared.core.common.model.PoiSelection;
import shared.core.common.net.HttpClient;
import app.poi.core.model.Poi;
import shared.core.common.net.RequestParam;
import shared.core.common.net.RequestParams;
import shared.core.common.net.ServerConfig;
import shared.core.common.net.UserSession;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.ReportMapInitListener;
import shared.core.common.util.GraphicsUtils;
import shared.core.common.util.MapUtils;
import shared.core.common.util.MessageDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the report state read by the button handlers and the worker thread; the public fields are
 * handed over together with the activity to ReportMapInitListener.
 */
public class ReportConfirmActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance of this screen; the move, confirm and cancel
     * handlers remove, move and re-add it, so it must be non-null before the move button is
     * tapped; finish resets it to null.
     */
    public static MapMarker marker = null;
    /**
     * Holds either the sector drawn for the first direction bar or the circle drawn when both bars
     * are at 0; updateCone removes it before replacing it.
     */
    public static MapObject cone = null;
    /**
     * Sector for the second direction bar; only updateCone assigns it, and finish clears it.
     */
    public static MapObject secondCone = null;
    public Location location; // the POI position
    public PoiSelection selection; // the POI selection
    public Address poiAddress; // the reverse geocoded address
    /**
     * Java's default of 0 stays when the intent has no extras; the value also forms the edit URL,
     * and the toast compares it with -1000.
     */
    public int poiId; // this is != -1 if the poi is already reported
    /**
     * Filled from the route cache only when poiId is not -1; when it stays null, or its poiId is
     * -1000, the worker sends a new report instead of an edit.
     */
    public Poi poi = null;
    public AndroidXMapFragment mapFragment;
    public Map map;
    /**
     * Starts at count 1 and is counted down once by each updateAddress call, either when geocoding
     * completes or when it is skipped; the worker waits on it. It is replaced before each
     * re-geocode, because a latch already at zero would no longer make the worker wait.
     */
    public CountDownLatch addressLatch = new CountDownLatch(1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_confirm_activity);

        // A fresh start reads the intent extras, while a restore reads the same three keys that
        // onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                location = extras.getParcelable("loc");
                selection = (PoiSelection) extras.getSerializable("selection");
                poiId = extras.getInt("poiid");
            }
        } else {
            location = (Location) savedInstanceState.getParcelable("loc");
            selection = (PoiSelection) savedInstanceState
                    .getSerializable("selection");
            poiId = savedInstanceState.getInt("poiid");
        }

        // Only a cached POI enables edit mode; a missing cache entry leaves poi null, so the
        // report is treated as new.
        if (poiId != -1) {
            poi = CacheManager.routeCache.getPoi(poiId);
        }

        // Everything below dereferences location without a check, so this fallback to the
        // service's last known location is what keeps it usable when no location was passed.
        if (location == null) {
            location = PoiwarnerService.findLastLocation();
        }

        // show address
        updateAddress();

        // set normal seekBar listener and misc
        final SeekBar directionBar = (SeekBar) findViewById(R.id.mySeekBar);
        // Progress 0 stands for "no direction", so the bearing is shifted by one, and updateCone
        // and buildPoiJson subtract it again; a bearing of 90.7 is truncated to 90, stored as 91
        // and drawn as 90 degrees.
        directionBar.setProgress((int) location.getBearing() + 1);
        directionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user drags redraw; progress set from code, as here and below, leaves the
                // overlay alone.
                if (fromUser) {
                    updateCone(0);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // set 2nd seekBar listener and misc
        final SeekBar directionBar2nd = (SeekBar) findViewById(R.id.mySeekBar_2nd);
        // The second direction starts unset, so it adds nothing until the user drags it.
        directionBar2nd.setProgress(0);
        directionBar2nd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    updateCone(1);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView headline = (TextView) findViewById(R.id.title);
        headline.setText(selection.getTitle().replaceAll("\n", " "));

        String l = "mSelection: " + selection.speed + "/" + selection.flags;

        // Every seek bar and button handler below calls into the map field, so it must be set
        // before any of them runs.
        mapFragment = (AndroidXMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // lets display the map
        mapFragment.init(PoibaseApp.buildEngineContext(this), new ReportMapInitListener(this));

        // cone aimer
        final ImageView aimer = (ImageView) findViewById(R.id.aimer);
        // The aimer is optional in the layout; every later use checks it for null.
        if (aimer != null) {
            aimer.setImageDrawable(new BitmapDrawable(getResources(), GraphicsUtils.getAimerBitmap()));
        }

        // for moving a report
        final SeekBar posMoverBar = (SeekBar) findViewById(R.id.mySeekBar_posmover);
        final TextView posMoverInfo = (TextView) findViewById(R.id.posMoverInfo);
        // A raw list of Location whose last entry is the recording place (the listener shows
        // at_record_place there); a null list leaves the mover bar without a listener.
        final ArrayList recordedLocations = ReportActivity.recentLocations;
        if (recordedLocations != null) {
            // The maximum is size minus one, so each progress value is a list index, and the bar
            // starts at the last entry.
            posMoverBar.setMax(recordedLocations.size() - 1);
            posMoverBar.setProgress(recordedLocations.size() - 1);
            posMoverBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // There is no fromUser check, so the cancel handler's setProgress also recenters
                // the map. With 11 entries and progress 7, the text gives the whole-meter distance
                // from entry 10 back to entry 7, then "(3s)", the number of steps back.
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    map.setCenter(MapUtils.toGeoCoordinate((Location) recordedLocations.get(progressValue)),
                            Map.Animation.LINEAR);
                    if (progressValue != recordedLocations.size() - 1) {
                        posMoverInfo.setText((int) ((Location) recordedLocations.get(recordedLocations.size() - 1))
                                .distanceTo((Location) recordedLocations.get(progressValue))
                                + " "
                                + getString(R.string.meter)
                                + " ("
                                + (recordedLocations.size() - 1 - progressValue)
                                + "s) " + getString(R.string.back));
                    } else {
                        posMoverInfo.setText(R.string.at_record_place);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        }

        final Button confirmButton = (Button) findViewById(R.id.button_confirm);
        final Button moveButton = (Button) findViewById(R.id.button_move);
        // The move button's label serves as the mode flag: "move" means the normal view, and
        // "set_position" means the user is placing the position with the aimer at the map center.
        moveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (moveButton.getText().toString().compareTo(PoibaseApp.instance.getString(R.string.move)) == 0) {
                    // Centering on the marker first puts the aimer over the current position; the
                    // marker and both cones then leave the map, so only the aimer marks the spot.
                    map.setCenter(ReportConfirmActivity.marker.getCoordinate(), Map.Animation.NONE);
                    map.removeMapObject(ReportConfirmActivity.marker);
                    // remove the cone
                    map.removeMapObject(ReportConfirmActivity.cone);
                    map.removeMapObject(ReportConfirmActivity.secondCone);
                    if (aimer != null) {
                        aimer.setVisibility(View.VISIBLE);
                    }
                    moveButton.setText(R.string.set_position);
                    confirmButton.setText(R.string.set_position);
                    // hide compass
                    directionBar.setVisibility(View.GONE);
                    directionBar2nd.setVisibility(View.GONE);
                    // show backup seek bar
                    if (recordedLocations != null && recordedLocations.size() > 1) {
                        posMoverBar.setVisibility(View.VISIBLE);
                        posMoverInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aimer != null) {
                        aimer.setVisibility(View.INVISIBLE);
                    }
                    // Commits the map center as the new position: the marker and the location
                    // object both take it, and the cones are redrawn around it because updateCone
                    // reads location.
                    ReportConfirmActivity.marker.setCoordinate(map.getCenter());
                    // Update report location
                    location.setLatitude(map.getCenter().getLatitude());
                    location.setLongitude(map.getCenter().getLongitude());
                    map.addMapObject(ReportConfirmActivity.marker);
                    updateCone(0);
                    updateCone(1);
                    moveButton.setText(R.string.move);
                    // update address
                    addressLatch = new CountDownLatch(1);
                    updateAddress();
                    // The confirm label depends on orientation; the confirm handler accepts either
                    // string as "ready to send".
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        confirmButton.setText(R.string.confirm_land);
                    } else {
                        confirmButton.setText(R.string.confirm);
                    }
                    // show compass
                    directionBar.setVisibility(View.VISIBLE);
                    directionBar2nd.setVisibility(View.VISIBLE);
                    // hide backup seek bar
                    posMoverBar.setVisibility(View.GONE);
                    posMoverInfo.setVisibility(View.GONE);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Any other label, namely set_position, means positioning mode is active, so the
                // tap commits the position exactly as the move button would.
                if (confirmButton.getText().toString().compareTo(getString(R.string.confirm)) != 0
                        && confirmButton.getText().toString().compareTo(getString(R.string.confirm_land)) != 0) {
                    moveButton.callOnClick();
                } else {
                    // The upload and the latch wait block, so they run on a separate thread rather
                    // than the UI thread.
                    new Thread(new Runnable() {

                        public void run() {
                            final int editedPoiId;
                            int newPOIId = -1;
                            Activity activity;

                            // The id and both bar progress values are read before finish, so the
                            // values sent are those shown when confirm was tapped.
                            editedPoiId = poiId;
                            SearchResultActivity.resetLatch();
                            int progress = directionBar.getProgress();
                            int progress2nd = directionBar2nd.getProgress();
                            // Passed to handleResponseError; the parent is preferred when this
                            // activity is embedded in one.
                            activity = getParent();
                            if (activity == null) {
                                activity = ReportConfirmActivity.this;
                            }

                            // user input done
                            setResult(RESULT_OK);
                            finish();

                            try {
                                // The wait gives up after ten seconds or on interruption, and the
                                // code goes on with whatever poiAddress holds.
                                addressLatch
                                        .await(10000,
                                                TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }

                            // Without an address nothing is sent, newPOIId stays -1, and the user
                            // gets the transfer error toast.
                            if (poiAddress != null) {

                                // send
                                String lAddress = "address complete: " + poiAddress.toString();
                                List<RequestParam> params = new ArrayList<>(4);
                                params.add(new RequestParam("poi",
                                        buildPoiJson(progress, progress2nd)));
                                // A speed of -1 means none was chosen, so the two speed parameters
                                // are left out.
                                if (selection.speed != -1) {
                                    params.add(new RequestParam("speedcam_settings[speed][unit]", "kmh"));
                                    params.add(new RequestParam("speedcam_settings[speed][value]",
                                            Integer.toString(selection.speed)));
                                }
                                // The branches are tested in order and the first hasFlag match
                                // wins. When hasFlag reports 64 and 2 and a speed is set, the type
                                // is "fixedAndRedLightAndSpeed"; when it reports 1 and 256 but not
                                // 1024, the type is "fixedAndSectionEnd". If none of 128, 64 or 1
                                // match, an empty type is sent.
                                String type = "";
                                if (MapUtils.hasFlag(selection.flags,
                                        128)) {
                                    type = "potentialMobile";
                                    if (MapUtils.hasFlag(selection.flags, 32)) {
                                        type = type + "AndVariable";
                                    } else if (MapUtils.hasFlag(selection.flags, 2)) {
                                        type = type + "AndRedLight";
                                    } else if (MapUtils.hasFlag(selection.flags, 4)) {
                                        type = type + "AndDistance";
                                    } else if (MapUtils.hasFlag(selection.flags, 8)) {
                                        type = type + "AndTrafficControl";
                                    }
                                } else if (MapUtils.hasFlag(selection.flags, 64)) {
                                    type = "fixed";
                                    if (MapUtils.hasFlag(selection.flags, 32)) {
                                        type = type + "AndVariable";
                                    } else if (MapUtils.hasFlag(selection.flags, 2) && selection.speed == -1) {
                                        type = type + "AndRedLight";
                                    } else if (MapUtils.hasFlag(selection.flags, 2) && selection.speed != -1) {
                                        type = type + "AndRedLightAndSpeed";
                                    } else if (MapUtils.hasFlag(selection.flags,
                                            4)) {
                                        type = type + "AndDistance";
                                    } else if (MapUtils.hasFlag(selection.flags, 16)) {
                                        type = type + "AndTruck";
                                    }
                                } else if (MapUtils.hasFlag(selection.flags, 1)) {
                                    type = "fixed";
                                    if (MapUtils.hasFlag(selection.flags, 1024)) {
                                        type = type + "AndTrafficFiltering";
                                    } else if (MapUtils.hasFlag(selection.flags, 256)) {
                                        type = type + "AndSectionEnd";
                                    } else {
                                        type = type + "AndSection";
                                    }
                                }
                                params.add(new RequestParam("speedcam_settings[type]",
                                        type));
                                UserSession session = UserSession.instance;
                                // No cached POI, or one whose id is -1000, counts as a new report;
                                // anything else is an edit of poiId.
                                if (poi == null || poi.poiId == -1000) {
                                    // report new poi
                                    if (session.ensureLoggedIn(true)) {
                                        if (session.userName != null && session.userKey != null) {
                                            String serverUrl = "";

                                            RequestParams requestParams = new RequestParams();
                                            requestParams.userName = session.userName;
                                            requestParams.userKey = session.userKey;
                                            String parameters = requestParams.build(false);

                                            // The credentials go into the query string and the POI
                                            // data into the POST body; the host from ServerConfig
                                            // is joined directly to the path.
                                            serverUrl = "https://" + ServerConfig.getHost() + "ps/pois/speedcams.json"
                                                    + HttpClient.encodeQuery(parameters);

                                            String tempString = serverUrl + "/" + params.toString();

                                            HttpClient.Response newpoi =
                                                    HttpClient
                                                            .post(serverUrl, params);

                                            // If handleResponseError reports a problem, the
                                            // attempt ends there. Otherwise a null response or a
                                            // non-200 status gets one re-login and one repeated
                                            // post before it counts as failed.
                                            boolean firstwrong = session.handleResponseError(activity, newpoi);
                                            if (!firstwrong) {

                                                boolean secondwrong = newpoi == null || newpoi.statusCode != 200;
                                                if (!secondwrong
                                                        || (secondwrong && session.relogin())) {
                                                    if (secondwrong) {
                                                        newpoi =
                                                                HttpClient
                                                                        .post(serverUrl, params);
                                                        secondwrong = newpoi == null || newpoi.statusCode != 200;
                                                    }
                                                    try {
                                                        // The report only counts as successful when the JSON
                                                        // says "created" is 1; the new id is read as a
                                                        // string from poi.id, and a JSON error leaves
                                                        // newPOIId at -1.
                                                        if (!secondwrong && newpoi.json != null) {
                                                            String result1 = newpoi.json.toString();
                                                            if (newpoi.json.getInt("created") == 1) {
                                                                JSONObject reconstructedPoi = newpoi.json
                                                                        .getJSONObject("poi");
                                                                // reporting a new POI is a success
                                                                newPOIId =
                                                                        Integer.parseInt(reconstructedPoi.getString("id"));
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } else {
                                    String serverUrl = "";

                                    // edit the existing poi
                                    if (session.ensureLoggedIn(true)) {
                                        if (session.userName != null
                                                && session.userKey != null) {
                                            RequestParams requestParams = new RequestParams();
                                            requestParams.userName = session.userName;
                                            requestParams.userKey = session.userKey;
                                            String parameters = requestParams.build(false);

                                            // Same as the new-report path, except the URL carries
                                            // poiId and success is signalled by "edited".
                                            serverUrl = "https://" + ServerConfig.getHost() + "ps/pois/speedcams/"
                                                    + poiId + ".json" + HttpClient.encodeQuery(parameters);

                                            String tempString = serverUrl + "/" + params.toString();

                                            HttpClient.Response newpoi =
                                                    HttpClient
                                                            .post(serverUrl, params);

                                            boolean firstwrong = session.handleResponseError(activity, newpoi);
                                            if (!firstwrong) {

                                                boolean secondwrong = newpoi == null
                                                        || newpoi.statusCode != 200;
                                                if (!secondwrong
                                                        || (secondwrong && session.relogin())) {
                                                    if (secondwrong) {
                                                        newpoi =
                                                                HttpClient
                                                                        .post(serverUrl, params);
                                                        secondwrong = newpoi == null
                                                                || newpoi.statusCode != 200;
                                                    }

                                                    try {
                                                        if (!secondwrong && newpoi.json != null) {
                                                            String result1 = newpoi.json.toString();
                                                            // An edit only counts as successful when "edited" is
                                                            // 1, and the id comes back in poi.id, just as for a
                                                            // new report.
                                                            if (newpoi.json.getInt("edited") == 1) {
                                                                JSONObject reconstructedPoi = newpoi.json
                                                                        .getJSONObject("poi");
                                                                // editing the POI is a success
                                                                newPOIId =
                                                                        Integer.parseInt(reconstructedPoi.getString("id"));
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                                // Any success, new or edited, refreshes the cached entry's id, the
                                // open POI panel and the map markers with the id the server
                                // returned.
                                if (newPOIId != -1) {
                                    if (poi != null) {
                                        // The edited entry, the one the panel shows when the edit
                                        // started there, is first moved to -1000 and then to the
                                        // server id, so a stale or placeholder id is replaced.
                                        CacheManager.routeCache.setPoiId(poi, -1000);
                                        CacheManager.routeCache.setPoiId(poi, newPOIId);
                                    }
                                    // refresh current poi
                                    if (PoibaseApp.instance.getPoiPanel() != null) {
                                        PoibaseApp.instance.getPoiPanel().update(newPOIId);
                                    }

                                    // update map markers
                                    MarkerManager.update();
                                }
                            } // poiAddress != null

                            // This runs whether or not the upload succeeded, which releases
                            // anything waiting on the latch that was reset at the start of this
                            // thread.
                            SearchResultActivity.routeLatch.countDown();

                            // show the result to the user
                            final int retid = newPOIId;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String text;

                                    if (retid != -1) {
                                        text = getString(R.string.cam_successfully) + " ";
                                        // The wording says "edited" only when a cached POI exists
                                        // and poiId is not -1000; otherwise it says "reported".
                                        if (poi != null
                                                && poiId != -1000) {
                                            text = text + getString(R.string.edited);
                                        } else {
                                            text = text + getString(R.string.reported);
                                        }
                                        // offer to activate the reported mobile cam
                                        if (MapUtils.hasFlag(selection.flags,
                                                128)) {
                                            MessageDialog dialog = new MessageDialog(PoibaseApp.instance,
                                                    PoibaseApp.instance.getString(R.string.activateMobileNow),
                                                    MessageDialog.Buttons.twoButtons);
                                            dialog.listener = new MessageDialog.Listener() {
                                                public void onNo(Boolean dialogGiveAnswer) {
                                                }

                                                public void onYes(Boolean dialogGiveAnswer) {
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            PoibaseApp.instance.getServerClient().confirmPoi(
                                                                    retid, false);
                                                        }
                                                    }).start();
                                                }
                                            };
                                            dialog.show();
                                        }
                                    } else {
                                        // Every failure path leads here, including a missing
                                        // address, a failed login, a bad status and a response
                                        // without a created or edited value of 1.
                                        text = getString(R.string.error_on_transfer);
                                    }

                                    Toast.makeText(ReportConfirmActivity.this, text,
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }).start();
                }
            }
        });
        // return
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In positioning mode, cancel drops the move: the mover bar returns to its last
                // entry, and its listener recenters the map. The marker is re-added at its old
                // coordinate and the cones are redrawn at the unchanged location.
                if (moveButton.getText().toString()
                        .compareTo(PoibaseApp.instance.getString(R.string.set_position)) == 0) {

                    posMoverBar.setProgress(posMoverBar.getMax());
                    if (aimer != null) {
                        aimer.setVisibility(View.INVISIBLE);
                    }

                    map.addMapObject(ReportConfirmActivity.marker);
                    updateCone(0);
                    updateCone(1);
                    moveButton.setText(R.string.move);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        confirmButton.setText(R.string.confirm_land);
                    } else {
                        confirmButton.setText(R.string.confirm);
                    }
                    // show compass
                    directionBar.setVisibility(View.VISIBLE);
                    directionBar2nd.setVisibility(View.VISIBLE);
                    // hide backup seek bar
                    posMoverBar.setVisibility(View.GONE);
                    posMoverInfo.setVisibility(View.GONE);
                } else {
                    // Outside positioning mode, cancel closes the screen, still with RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the SDK's positioning updates when this screen goes away.
        PositioningManager.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        // Clears the static map objects, so a later instance does not start with this instance's
        // marker or cones; the worker thread also calls this early.
        super.finish();

        // clear the static map objects
        cone = null;
        secondCone = null;
        marker = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Writes the three keys that onCreate reads back on a restore.
        savedInstanceState.putParcelable("loc", location);
        savedInstanceState.putSerializable("selection", selection);
        savedInstanceState.putInt("poiid", poiId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reports the up action as handled without navigating anywhere.
        return true;
    }

    /**
     * Reverse geocodes the current location, shows the address in the label and stores it in
     * poiAddress for buildPoiJson. Each call counts the latch down exactly once, so the worker is
     * released even when the map engine is not initialized or there is no location.
     */
    public final void updateAddress() {
        final TextView label = (TextView) findViewById(R.id.address);

        // reverse geocode the position if the map engine is ready, else release the waiting reporter
        if (location != null && MapEngine.isInitialized()) {
            GeoCoordinate geo =
                    new GeoCoordinate(location.getLatitude(), location.getLongitude());
            ReverseGeocodeRequest geocRequest = new ReverseGeocodeRequest(geo);
            geocRequest.execute(new ResultListener() {
                public void onCompleted(Object result, ErrorCode errorCode) {

                    com.here.android.mpa.search.Location fetchedLocation =
                            (com.here.android.mpa.search.Location) result;
                    // A null result leaves poiAddress as it was, while a result without an address
                    // sets it to null, which makes the worker skip the upload.
                    if (fetchedLocation != null) {
                        Address address = fetchedLocation.getAddress();

                        if (address != null) {
                            label.setText(address.getStreet() + " " + address.getHouseNumber()
                                    + ", " + address.getPostalCode() + " " + address.getCity()
                                    + ", " + address.getCountryName());
                        }
                        // assign
                        poiAddress = address;
                    }
                    // The latch is counted down whatever the error code is, so a failed lookup
                    // releases the worker at once instead of after the timeout.
                    addressLatch.countDown();
                }
            });

        } else {
            addressLatch.countDown();
        }

    }

    /**
     * Builds a map image from the icon of the current selection.
     *
     * @return the image
     */
    public final Image getSelectionImage() {
        // The SDK marker image is built from the selection icon at its intrinsic size, so the icon
        // must be a drawable with a usable intrinsic width and height.
        Image off = new Image();
        Drawable drawable = selection.getIcon();

        off.setBitmap(GraphicsUtils.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        return off;
    }

    /**
     * Redraws the overlay for bar index 0 or 1 around location. With both bars at 0 it draws a
     * radius-100 circle into cone. If only the first bar is 0, its cone is removed, and drawing
     * for the second bar also removes a leftover circle. Otherwise a sector is drawn at progress
     * minus one; progress 181 gives 180 degrees.
     */
    public final void updateCone(int index) {
        // remove the existing cone
        String message = "update cone.." + index;
        if (index == 0) {
            map.removeMapObject(cone);
        } else {
            map.removeMapObject(secondCone);
        }

        // determine resulting compass degree
        SeekBar bar = (SeekBar) findViewById(R.id.mySeekBar);
        SeekBar bar2nd = (SeekBar) findViewById(R.id.mySeekBar_2nd);
        int progress = bar.getProgress();
        int progress2nd = bar2nd.getProgress();
        // Both directions unset means every direction, so both sectors go and the circle is drawn
        // in their place.
        if (progress == 0 && progress2nd == 0) {
            map.removeMapObject(cone);
            map.removeMapObject(secondCone);

            // draw a circle instead
            MapCircle mapCircle = new MapCircle(100,
                    new GeoCoordinate(location.getLatitude(), location.getLongitude()));
            mapCircle.setFillColor(0x20FF0000);
            mapCircle.setLineWidth(0);
            cone = mapCircle;
            map.addMapObject(cone);
        } else {
            // When the second bar is set while the first is 0, cone may still hold the circle from
            // the case above, so it is removed here.
            if (index == 1 && progress == 0) {
                map.removeMapObject(cone);
            }

            // only 1st seekbar at 0 means delete
            if (index == 0 && progress == 0) {
                map.removeMapObject(cone);
                return;
            }

            if (index == 1 && progress2nd == 0) {
                map.removeMapObject(secondCone);
                return;
            }

            int cd = 0;
            if (index == 0) {
                cd = progress - 1;
            } else {
                cd = progress2nd - 1;
            }

            // The first bar's sector goes into cone and the second's into secondCone, which is
            // what the next call for the same index removes.
            MapObject m = CacheManager.mapLayerCache.createSector(null, new GeoCoordinate(location.getLatitude(),
                    location.getLongitude()), cd, 100, false);
            if (index == 0) {
                cone = m;
            } else {
                secondCone = m;
            }
            map.addMapObject(m);
        }
    }

    /**
     * Builds the poi parameter as hand-assembled JSON; address strings go through
     * JSONObject.quote, and the city is nested under a "de" key. The caller must have checked that
     * poiAddress is non-null. The degrees are raw bar progress values, so each one is reduced by
     * one and 0 becomes null.
     */
    public final String buildPoiJson(int degree, int degree2) {

        String address =
                "{\"address\":{\"country\":" + JSONObject.quote(poiAddress.getCountryCode());
        // Each optional address field is added only when it is non-null, so missing parts are left
        // out instead of being sent as null.
        if (poiAddress.getPostalCode() != null) {
            address = address + ",\"zip\":" + JSONObject.quote(poiAddress.getPostalCode());
        }
        if (poiAddress.getCity() != null) {
            address =
                    address + ",\"city\":{\"de\":" + JSONObject.quote(poiAddress.getCity())
                            + "}";
        }
        if (poiAddress.getStreet() != null) {
            address = address + ",\"street\":" + JSONObject.quote(poiAddress.getStreet());
        }
        if (poiAddress.getHouseNumber() != null) {
            address =
                    address + ",\"house_no\":" + JSONObject.quote(poiAddress.getHouseNumber());
        }

        address = address + "},";
        address = address + "\"longitude\":";
        address =
                address + GraphicsUtils.formatCoordinate(location.getLongitude());
        address = address + ",\"latitude\":";
        address =
                address + GraphicsUtils.formatCoordinate(location.getLatitude());
        address = address + ",\"settings\":{\"directions\":{";
        // For progress 0 and 0 both directions are null. For 0 and 181, the second bar's value
        // moves into direction1 as 180. For 91 and 0 the result is direction1 90 and direction2
        // null, and for 91 and 271 it is 90 and 270.
        if (degree == 0 && degree2 == 0) {
            address = address + "\"direction1\":null,\"direction2\":null";
        } else if (degree2 != 0 && degree == 0) {
            address =
                    address + "\"direction1\":" + (degree2 - 1);
            address = address + ",\"direction2\":null";
        } else {
            address =
                    address + "\"direction1\":" + (degree - 1);
            if (degree2 == 0) {
                address = address + ",\"direction2\":null";
            }
        }

        // The second direction is written here only when both bars are set, since the branches
        // above already covered every case with a zero.
        if (degree != 0 && degree2 != 0) {
            address = address + "," + "\"direction2\":";
            address =
                    address + (degree2 - 1);
        }

        // Closes the directions and settings objects; the next line closes the root object.
        address = address + "}}";
        address = address + "}";
        String logMessage = "address: " + address;
        return address;
    }

}
