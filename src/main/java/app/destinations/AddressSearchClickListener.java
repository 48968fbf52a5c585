/*
 * Click handler with two modes, chosen by whether a waypoint list was given. With waypoints, it
 * may first show a help teaser, then replaces the route start with the current GPS fix and
 * recalculates the route. Without waypoints, it builds an address dialog from the saved
 * destination history. It stores that dialog in the shared RouteManager.mapHost so the input
 * field, the history list and the Search button all reach the same instance, and it may start
 * speech recognition on top. Typed queries go to RouteManager.searchNearby, while picked history
 * entries go straight to RouteManager.showSearchResult.
 */
package app.destinations;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.routing.RouteWaypoint;

import app.gui.cockpit.BaseActivity;
import app.petrol.routeinfo.RouteOrigin;
import app.settings.AppSettings;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Reroutes from the current position when waypoints are given, otherwise opens the address search dialog */
public final class AddressSearchClickListener implements View.OnClickListener {
    /**
     * Route waypoints to reroute; null selects the address-dialog mode. The list is changed in
     * place by onClick.
     */
    public final List waypoints;
    public final BaseActivity activity;

    public AddressSearchClickListener(final List waypoints, final BaseActivity activity){
        this.waypoints = waypoints;
        this.activity= activity;
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onClick(View v) {
        if (waypoints != null) {
            // The teaser appears on every click until it is confirmed with the box ticked. The
            // extra teaser text is appended only when AppUtils.isOfflineAccess() is false.
            if (!AppSettings.helpTeaserDismissed.get()) {
                String dialogMsg = PoibaseApp.instance.getString(R.string.routing_btn_help);
                if (!AppUtils.isOfflineAccess()) {
                    dialogMsg += " " + PoibaseApp.instance.getString(R.string.pro_plus_teaser);
                }
                ConfirmDialog dialog = new ConfirmDialog(activity, dialogMsg, ConfirmDialog.DialogButtons.oneButton);
                dialog.positiveText = PoibaseApp.instance.getString(R.string.str_ok);
                // The don't-show box starts ticked, so a plain OK stores true; onPositive saves
                // whatever state the box has when confirmed.
                dialog.dontShowChecked = true;
                dialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onPositive(Boolean checked) {
                        AppSettings.helpTeaserDismissed.set(checked, AppSettings.SaveMode.SET_AND_SAVE);
                    }

                    @Override
                    public void onNegative(Boolean aBoolean) {
                        // do nothing this dialog has only one button
                    }
                };
                dialog.show();
            }
            // Without a GPS fix there is no start point, so the click ends here, although the
            // teaser may already be on screen.
            if (PoiwarnerService.lastLocation == null) {
                return;
            }
            //reroute starting from current position
            RouteManager.rerouteCount = 0;
            // Drops the old start so the current position can take index 0; an empty list throws
            // IndexOutOfBoundsException here.
            waypoints.remove(0);
            // Runs before the new start is inserted, so it only sees the remaining waypoints.
            RouteOrigin.removeOriginWaypoint(waypoints);
            Location currentLocation = PoiwarnerService.lastLocation;
            waypoints.add(0, new RouteWaypoint(GeoUtils.locationToGeoCoordinate(currentLocation)));
            int bearing;
            // A heading is passed only when speed and bearing are both reported and the converted
            // speed exceeds 10 km/h; otherwise 65535 takes its place. Example: bearing 92.7 at 40
            // km/h gives 92 because the cast truncates, while the same bearing at 8 km/h gives
            // 65535.
            if (!currentLocation.hasSpeed() || !currentLocation.hasBearing()
                    || GeoUtils.msToKmh(currentLocation.getSpeed()) <=10) {
                bearing = 65535;
            } else {
                bearing = (int) currentLocation.getBearing();
            }
            RouteManager.calculateRoute2(activity, waypoints, bearing, RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE, false);

            } else {
            AlertDialog.Builder builder;

            // Without an activity no dialog can be built, and the click does nothing.
            if (activity != null) {
                final DestinationDbHelper helper = new DestinationDbHelper(activity);
                final ArrayList<DestinationDbHelper.Destination> destinations = new ArrayList<>();

                // Reads every saved destination into memory; next() returns null after the last
                // row. The underlying cursor is then closed so the database handle is not left
                // open.
                DestinationDbHelper.DestinationCursor cursor = helper.new DestinationCursor();
                DestinationDbHelper.Destination dest = cursor.next();
                while(dest != null) {
                    destinations.add(dest);
                    dest = cursor.next();
                }
                Cursor dbCursor = cursor.cursor;
                if (dbCursor != null) {
                    dbCursor.close();
                }

                LinearLayout linearLayout = new LinearLayout (activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(params);

                //Dialog internals
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                input.setHint("Musterstr. 1, Musterstadt (" + PoibaseApp.instance.getString(R.string.quickmenu_findaddress) + " 51.16570,10.45150)");
                // Hint text is black at alpha 64 of 255, about a quarter opacity.
                input.setHintTextColor(Color.argb(64, 0, 0, 0));
                input.setLines(2);
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Enter, Done or Next act like pressing Search by clicking the positive
                        // button of the shared dialog. Returning false leaves the event to default
                        // handling as well.
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT) {
                            // The dialog is reachable only through RouteManager.mapHost, so this
                            // check covers the case where it is missing or already dismissed.
                            if (  RouteManager.mapHost != null && RouteManager.mapHost.isShowing() ) {
                                final Button ok = RouteManager.mapHost.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                if (ok != null) {
                                    ok.callOnClick();
                                }
                            }
                        }
                        return false;
                    }
                });
                linearLayout.addView(input);

                //Add voice input toggle
                final View checkbox = View.inflate(activity, R.layout.checkbox, null);
                final CheckBox neverShowVoiceInputBox = (CheckBox) checkbox.findViewById(R.id.checkbox);
                // The listener is attached before setChecked, so restoring a stored true fires it
                // once and saves the same value again. Each later toggle is saved at once.
                neverShowVoiceInputBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppSettings.voiceDestinationOff.set(isChecked, AppSettings.SaveMode.SET_AND_SAVE);
                    }
                });
                neverShowVoiceInputBox.setText(R.string.never_show_voiceinput);
                neverShowVoiceInputBox.setChecked(AppSettings.voiceDestinationOff.get());
                linearLayout.addView(checkbox);


                final LinearLayout listLayout = new LinearLayout (activity);
                listLayout.setOrientation(LinearLayout.VERTICAL);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                listLayout.setLayoutParams(params);

                final ListView destList = new ListView(activity);
                // Built in the same order as destinations, so a list position indexes both lists.
                // The long-click handler receives both lists plus the adapter.
                final ArrayList<String> destAddresses = new ArrayList<String>();
                for (Iterator<DestinationDbHelper.Destination> iterator = destinations.iterator(); iterator.hasNext(); ) {
                    final DestinationDbHelper.Destination dest1 = iterator.next();
                    destAddresses.add(dest1.address);
                }
                final ArrayAdapter<String> addressAdapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item_own, android.R.id.text1, destAddresses);
                destList.setAdapter(addressAdapter);
                destList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                            // Picking a history entry refreshes its timestamp and saves it, then
                            // routes to it with priority Integer.MAX_VALUE. gpsY is passed as
                            // latitude and gpsX as longitude, and the boolean is true unless the
                            // host is a CockpitActivity.
                            final DestinationDbHelper.Destination selectedDest=destinations.get(position);
                            selectedDest.timestamp=System.currentTimeMillis();
                            helper.saveDestination(selectedDest);
                            RouteManager.showSearchResult(activity, RouteManager.getMapFromActivity(activity), PoibaseApp.instance.getPoiUpdater().getMapState(), new GeoCoordinate(destinations.get(position).gpsY, destinations.get(position).gpsX), destList.getItemAtPosition(position).toString(),Integer.MAX_VALUE, activity instanceof CockpitActivity == false, RouteManager.RecalcMode.YES);
                        // Closes the address dialog once the route request has been issued.
                        if (RouteManager.mapHost != null) {
                            RouteManager.mapHost.dismiss();
                        }
                    }
                });

                destList.setOnItemLongClickListener(new HistoryItemLongClick(this, helper, destinations, destAddresses, addressAdapter));

                listLayout.addView(destList);
                linearLayout.addView(listLayout);

                builder = new AlertDialog.Builder(activity, R.style.myDialog);
                builder.setView(linearLayout);
                builder.setTitle(PoibaseApp.instance.getString(R.string.fillin_address) + ":");

                // The null listener is replaced in onShow by a direct OnClickListener on the
                // button. That bypasses AlertDialog's automatic dismissal, so an empty query can
                // keep the dialog open.
                builder.setPositiveButton(R.string.search, null);
                builder.setNegativeButton(android.R.string.cancel, null);

                // Stored statically so the editor action, the history click and the Search button
                // all act on this one dialog instance.
                RouteManager.mapHost = builder.create();
                // The title feature is requested before the dialog is shown. The window is
                // anchored top-left with a 150-pixel offset on both axes.
                RouteManager.mapHost.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams wmlp = RouteManager.mapHost.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                wmlp.x = 150;   //x position
                wmlp.y = 150;   //y position

                RouteManager.mapHost.setOnShowListener(new DialogInterface.OnShowListener() {
                    @SuppressWarnings("Convert2Lambda")
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // AlertDialog buttons exist only once the dialog is shown, which is why
                        // the Search handler is installed here.
                        final Button ok = RouteManager.mapHost.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final String query = input.getText().toString();
                                // An empty query shows a hint and returns without dismissing, so
                                // the user can type again.
                                if (query.length() == 0) {
                                    AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.please) + " " + PoibaseApp.instance.getString(R.string.fillin_address) + ".");
                                    return;
                                }

                                final List<String> locationSearch = new ArrayList(1);
                                locationSearch.add(query);

                                if (RouteManager.mapHost != null) {
                                    RouteManager.mapHost.dismiss();
                                }
                                // The HERE map engine may still be starting, so awaitMapInit(3000)
                                // gets one chance. If the engine is still not ready, the query is
                                // dropped silently because the dialog is already closed.
                                if (!MapEngine.isInitialized()) {
                                    PoibaseApp.instance.awaitMapInit(3000);
                                }

                                if (!MapEngine.isInitialized()) {
                                    return;
                                }
                                RouteManager.searchNearby(activity, RouteManager.getMapFromActivity(activity), PoibaseApp.instance.getPoiUpdater().getMapState(), locationSearch, 1);

                            }
                        });
                    }
                });
                RouteManager.mapHost.show();
                // Widens the shown window to full screen width, while the height follows the
                // content.
                RouteManager.mapHost.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                //Voice input
                if (!AppSettings.voiceDestinationOff.get() ) {
                    // If no speech recognizer is installed, the ActivityNotFoundException is
                    // ignored and the typed dialog stays usable.
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3); //less results -> improved processing time
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.speak_address_or_destination));
                        PoibaseApp.proMode = true;
                        activity.startActivityForResult(intent, 47278);
                    } catch (ActivityNotFoundException e) {
                        //no voice recognition found so do nothing
                    }
                }
            }
            }
        }
}
