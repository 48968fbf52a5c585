/*
 * Lets the user report a camera at the current position, or edit or delete an existing poi, by
 * choosing a category (mobile, fixed, section), a subtype (red light, speed, others) and then one
 * entry from a swipeable list. The static starters check the license (reports also check that the
 * vehicle is moving), put speed, location or poi id into the Intent and launch the screen.
 * onCreate reads those extras or the saved state and wires the selector rows so that each click
 * updates selectedCategory or selectedSubType and calls updateSelections. updateSelections refills
 * the list that SelectionAdapter shows in a horizontal or vertical pager, depending on
 * orientation. Confirming passes the chosen PoiSelection to ReportConfirmActivity, and a RESULT_OK
 * from it is handed back to this screen's caller.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import campingplus.poibase.de.R;

import poi.cache.CacheManager;
import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient;
import shared.core.common.model.PoiSelection;
import app.gui.cockpit.BaseActivity;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import core.poibase.lib.util.SpeedConverter;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.CustomActionBar;
import de.calrenix.poibase.custom.PagerContainer;
import de.calrenix.poibase.custom.VerticalViewPager;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its UI state in public fields that the selector listeners, updateSelections and the
 * adapter all read; the two static fields are shared by every instance.
 */
public class ReportActivity extends BaseActivity {

    /**
     * When true, the launching Intent gets FLAG_ACTIVITY_NEW_TASK, and finish() requests a forced
     * background start and then sends the user to the home screen.
     */
    public static boolean restoreBackground = false;
    /**
     * Set once in onCreate from the configuration; it decides whether viewPager or
     * verticalViewPager is used, and the field for the other pager stays null.
     */
    public boolean landscape = false;

    public PagerContainer pagerContainer;
    public ViewPager viewPager;
    public VerticalViewPager verticalViewPager;
    public SelectionAdapter adapter;

    /**
     * Speed whose list entry is preselected. It comes from the Intent, the saved state or the
     * edited poi's speed limit, and is -1 when none is given.
     */
    public int initialSpeed = 0;
    public Location location;
    /**
     * Copy of the tracker's location list, replaced each time startReportFromLocation gets past
     * the speed check.
     */
    public static ArrayList<Location> recentLocations = null;

    /**
     * -1 means a new report; any other value puts the screen into edit mode and is returned to the
     * caller on success.
     */
    public int poiId = -1;
    public Poi poi = null;

    /**
     * 0 = mobile, 1 = fixed, 2 = section, as used by updateSelections and the category listeners.
     */
    public int selectedCategory = 0;
    /**
     * 0 = red light, 1 = speed, 2 = others.
     */
    public int selectedSubType = 1;


    /**
     * The same list instance is given to SelectionAdapter, so refilling it in updateSelections is
     * what the pager shows after notifyDataSetChanged.
     */
    public List<PoiSelection> selections;


    /**
     * Returns true only when the activity was actually started; a missing license or a standstill
     * shows a message and returns false.
     */
    public static boolean startReportFromLocation(final Context context, final Location loc, final boolean finishInsteadBackground) {
        boolean ret = false;

        int speed = 0;
        if(loc != null){
            // Rounds the converted speed to the nearest ten, e.g. a converted 47 gives round(4.7)
            // = 5, times 10 = 50. A null location leaves speed at 0.
            speed = (int) (Math.round(SpeedConverter.convert(loc.getSpeed()) / 10D) * 10L);
        }

        if (!PoiServerClient.instance.hasActiveLicense()) {
            AppUtils.showCreateAccountDialog(context, PoibaseApp.instance.getString(R.string.user_account_or_login_missing));
        } else {

            // Because speed is always a multiple of ten, this branch is taken only for 0, i.e. a
            // converted value below 5 or no location at all.
            if(speed < 5){
                AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.reports_only_when_driving));
            } else {
                // The copy keeps the snapshot fixed while the tracker keeps adding locations.
                recentLocations = (ArrayList<Location>) PoiwarnerService.locationTracker.getLocations().clone();
                if (loc != null && recentLocations.size() > 1) {
                    // Location.set copies the newest tracked fix into the caller's own object, so
                    // the caller sees it changed; this needs at least two tracked locations.
                    loc.set(recentLocations.get(recentLocations.size() - 1));
                }

                Intent intent = new Intent(context, ReportActivity.class);

                // Clamps into the 10..140 list range used by updateSelections, e.g. 150 becomes
                // 130, so a preselectable entry always exists for mobile and fixed.
                if (speed < 10) {
                    speed = 10;
                } else if(speed > 130){
                    speed = 130;
                }

                String speedinit = "init-speed: " + speed;

                // Read back in onCreate under the same key; a missing key there gives -1.
                intent.putExtra("initSpeed", speed-0);
                intent.putExtra("loc", loc);

                // This is stored in a static field, so a later startReportFromLocation or startEdit
                // call replaces the value that finish() reads for an earlier instance.
                restoreBackground = finishInsteadBackground;

                if (restoreBackground) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Only an Activity can receive a result; any other context starts the screen
                // without one.
                if (context instanceof Activity) {
                    ((Activity)context).startActivityForResult(intent, 0);
                } else {
                    context.startActivity(intent);
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Rebuilds the entries for the current category and subtype and moves the pager to the one
     * matching the poi or the initial speed. It uses adapter and the pager chosen by landscape, so
     * it must only run after onCreate has set them up.
     */
    public final void updateSelections(){
        selections.clear();

        // Default speed range 10..140 in steps of 10 gives 14 speed entries.
        int step = 10;
        int min = 10;
        int max = 140;
        int type;

        if(selectedCategory == 0){
            // mobile
            type = 128;
        } else if(selectedCategory == 1){
            // fixed
            type = 64;
        } else {
            // section
            type = 1;
            // Section gets 20..130, i.e. 12 entries, and no variable entry because of the check
            // further down.
            min = 20;
            max = 130;
            step = 10;
        }

        // Index into selections to show first, -1 when nothing matched.
        int preselect = -1;
        if(selectedSubType == 1){
            // speed cam
            for(int i=min; i<=max; i+=step){
                selections.add(new PoiSelection(i, type));
                // Only an exact match counts: with initialSpeed 50 and min 10, entry 50 lands at
                // index 4, while a limit of 45 matches nothing.
                if(initialSpeed == i){
                    preselect = selections.size()-1;
                }
            }
            if(selectedCategory != 2) {
                // variable
                selections.add(new PoiSelection(-1, type | 0x20));
                // The variable entry is preselected only when no speed matched and the poi's type
                // names it.
                if(preselect == -1 && poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().speedcamType.contains("Variable")) {
                    preselect = selections.size() - 1;
                }
            }
        } else if(selectedSubType == 0){
            // redlight
            selections.add(new PoiSelection(-1, type | 2));
            // The plain red light entry is chosen for a poi without a positive speed limit.
            if(poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().getSpeedLimit() <= 0 && poi.getPrimaryCategory().speedcamType.contains("RedLight")) {
                preselect = selections.size() - 1;
            }
            // Only fixed adds red light entries with speeds 30..90, so the list grows to 8
            // entries; mobile keeps just the one.
            if(selectedCategory == 1) {
                for(int i=30; i<=90; i+=10){
                    selections.add(new PoiSelection(i, type | 2));
                    // The first match wins; later entries cannot override it.
                    if(preselect == -1){
                        if(poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().getSpeedLimit() == i && poi.getPrimaryCategory().speedcamType.contains("RedLight")) {
                            preselect = selections.size() - 1;
                        }
                    }
                }
            }
        } else if(selectedSubType == 2){
            // others
            if(selectedCategory == 0) {
                // mobile

                // distance
                selections.add(new PoiSelection(-1, type | 4));
                // Unlike the red light loop there is no -1 check here, so when a type names both
                // Distance and TrafficControl, the later TrafficControl entry wins.
                if (poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().speedcamType.contains("Distance")) {
                    preselect = selections.size() - 1;
                }

                // TrafficControl
                selections.add(new PoiSelection(-1, type | 8));
                if (poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().speedcamType.contains("TrafficControl")) {
                    preselect = selections.size() - 1;
                }
            } else if(selectedCategory == 1) {
                // fixed

                // truck
                selections.add(new PoiSelection(-1, type | 0x10));
                // Fixed "others" has only this single entry.
                if (poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategory().speedcamType.contains("Truck")) {
                    preselect = selections.size() - 1;
                }
            }
        }

        // Combined with getItemPosition, this makes the pager rebuild every page from the refilled
        // list.
        adapter.notifyDataSetChanged();

        if(!landscape) {
            // A limit equal to the count keeps every page alive, so the highlight set in
            // setPrimaryItem is not lost when pages are recreated while swiping.
            viewPager.setOffscreenPageLimit(selections.size());

            // With no match the current item is not changed here.
            if(preselect != -1){
                viewPager.setCurrentItem(preselect);
            }
        } else {
            verticalViewPager.setOffscreenPageLimit(selections.size());

            if(preselect != -1){
                verticalViewPager.setCurrentItem(preselect);
            }
        }
    }

    @Override
    public void finish() {
        // The base finish runs first; the background start and home jump follow only for screens
        // started with finishInsteadBackground.
        super.finish();

        if(restoreBackground){
            PoibaseApp.requestBackgroundStart(PoibaseApp.StartRequest.force_BackgroundStart);
            AppUtils.goToHomeScreen(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed report closes this screen; any other result leaves the user here to
        // pick again.
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Returns this screen's own poi id, which is -1 for a new report.
            bundle.putInt("poiid", poiId);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);
        pagerContainer = (PagerContainer) findViewById(R.id.pager_container);

        // Must exist before the adapter is built, because the adapter keeps this reference.
        selections = new ArrayList<PoiSelection>();

        adapter = new SelectionAdapter(this, selections);

        // Read before any pager is touched, because it decides which pager getter and field are
        // used from here on.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if(!landscape) {
            viewPager = pagerContainer.getViewPager();
            viewPager.setAdapter(adapter);
            // The list is still empty here; updateSelections later sets the limit to the real
            // count.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            viewPager.setPageMargin(15);
            // Turning off child clipping lets neighbouring pages show beside the current one,
            // together with the page margin.
            viewPager.setClipChildren(false);
        } else {
            verticalViewPager = pagerContainer.getViewPagerVertical();
            verticalViewPager.setAdapter(adapter);
            verticalViewPager.setOffscreenPageLimit(adapter.getCount());
            verticalViewPager.setPageMargin(15);
            verticalViewPager.setClipChildren(false);
        }


        // The views are looked up once and captured by the listeners below, so the layout for both
        // orientations must provide all of them.
        final LinearLayout selectorMobile = (LinearLayout)findViewById(R.id.selector_mobile);
        final TextView selectorMobileText = (TextView)findViewById(R.id.selector_mobile_txt);
        final LinearLayout selectorFixed = (LinearLayout)findViewById(R.id.selector_fixed);
        final TextView selectorFixedText = (TextView)findViewById(R.id.selector_fixed_txt);
        final LinearLayout selectorSection = (LinearLayout)findViewById(R.id.selector_section);
        final TextView selectorSectionText = (TextView)findViewById(R.id.selector_section_txt);
        final LinearLayout selectorRedlight = (LinearLayout)findViewById(R.id.selector_redlight);
        final TextView selectorRedlightText = (TextView)findViewById(R.id.selector_redlight_txt);
        final LinearLayout selectorSpeed = (LinearLayout)findViewById(R.id.selector_speed);
        final TextView selectorSpeedText = (TextView)findViewById(R.id.selector_speed_txt);
        final LinearLayout selectorOthers = (LinearLayout)findViewById(R.id.selector_others);
        final TextView selectorOthersText = (TextView)findViewById(R.id.selector_others_txt);
        final LinearLayout secondSelection = (LinearLayout)findViewById(R.id.secondSelection);


        // Mobile: highlights its row, disables and dims red light, and enables the speed and
        // others rows.
        selectorMobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorMobile.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorMobileText.setTextColor(Color.WHITE);

                selectorFixed.setBackgroundColor(Color.WHITE);
                selectorFixedText.setTextColor(getResources().getColor(R.color.grey));

                selectorSection.setBackgroundColor(Color.WHITE);
                selectorSectionText.setTextColor(getResources().getColor(R.color.grey));

                selectorRedlight.setEnabled(false);
                selectorRedlight.setBackgroundColor(Color.WHITE);
                selectorRedlightText.setTextColor(getResources().getColor(R.color.grey));
                selectorSpeed.setEnabled(true);
                selectorOthers.setEnabled(true);
                secondSelection.setAlpha(1F);

                // Dimming marks red light as unavailable for mobile while it is disabled.
                selectorRedlight.setAlpha(.5F);

                // A red light subtype is not available here, so the speed subtype takes its place.
                if(selectedSubType == 0){
                    selectedSubType = 1;
                    selectorSpeed.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                    selectorSpeedText.setTextColor(Color.WHITE);
                }

                selectedCategory = 0;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                // Clears the setup marker so that the next user click on this row does rebuild the
                // list.
                v.setTag(0);
            }
        });

        // Fixed: enables all three subtypes and keeps the current subtype, since every subtype has
        // entries for fixed.
        selectorFixed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorMobile.setBackgroundColor(Color.WHITE);
                selectorMobileText.setTextColor(getResources().getColor(R.color.grey));

                selectorFixed.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorFixedText.setTextColor(Color.WHITE);

                selectorSection.setBackgroundColor(Color.WHITE);
                selectorSectionText.setTextColor(getResources().getColor(R.color.grey));

                selectorRedlight.setEnabled(true);
                selectorSpeed.setEnabled(true);
                selectorOthers.setEnabled(true);
                secondSelection.setAlpha(1F);
                selectorRedlight.setAlpha(1F);

                selectedCategory = 1;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                v.setTag(0);
            }
        });

        // Section: forces the speed subtype, disables the subtype row and dims it, because section
        // only offers speed entries.
        selectorSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorMobile.setBackgroundColor(Color.WHITE);
                selectorMobileText.setTextColor(getResources().getColor(R.color.grey));

                selectorFixed.setBackgroundColor(Color.WHITE);
                selectorFixedText.setTextColor(getResources().getColor(R.color.grey));

                selectorSection.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorSectionText.setTextColor(Color.WHITE);

                selectorRedlight.setEnabled(false);
                selectorSpeed.setEnabled(false);
                selectorOthers.setEnabled(false);
                selectorRedlight.setBackgroundColor(Color.WHITE);
                selectorRedlightText.setTextColor(getResources().getColor(R.color.grey));

                selectorSpeed.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorSpeedText.setTextColor(Color.WHITE);
                selectorOthers.setBackgroundColor(Color.WHITE);
                selectorOthersText.setTextColor(getResources().getColor(R.color.grey));
                // Without this, a previously chosen others subtype would leave section with an
                // empty list.
                selectedSubType = 1;

                selectorRedlight.setAlpha(1F);
                secondSelection.setAlpha(.5F);

                selectedCategory = 2;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                v.setTag(0);
            }
        });


        // The subtype listeners change only selectedSubType and the colours of the three subtype
        // rows; the category stays as it was.
        OnClickListener redlightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorRedlight.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorRedlightText.setTextColor(Color.WHITE);
                selectorSpeed.setBackgroundColor(Color.WHITE);
                selectorSpeedText.setTextColor(getResources().getColor(R.color.grey));
                selectorOthers.setBackgroundColor(Color.WHITE);
                selectorOthersText.setTextColor(getResources().getColor(R.color.grey));
                selectedSubType = 0;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                v.setTag(0);
            }
        };

        selectorRedlight.setOnClickListener(redlightListener);

        selectorSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorRedlight.setBackgroundColor(Color.WHITE);
                selectorRedlightText.setTextColor(getResources().getColor(R.color.grey));
                selectorSpeed.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorSpeedText.setTextColor(Color.WHITE);
                selectorOthers.setBackgroundColor(Color.WHITE);
                selectorOthersText.setTextColor(getResources().getColor(R.color.grey));
                selectedSubType = 1;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                v.setTag(0);
            }
        });

        selectorOthers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorRedlight.setBackgroundColor(Color.WHITE);
                selectorRedlightText.setTextColor(getResources().getColor(R.color.grey));
                selectorSpeed.setBackgroundColor(Color.WHITE);
                selectorSpeedText.setTextColor(getResources().getColor(R.color.grey));
                selectorOthers.setBackgroundColor(getResources().getColor(R.color.poibase_green));
                selectorOthersText.setTextColor(Color.WHITE);
                selectedSubType = 2;

                // update selections unless the click was triggered with tag 1 during setup
                Object tag = v.getTag();
                if(tag == null || ((int)tag) != 1) {
                    updateSelections();
                }
                v.setTag(0);
            }
        });



        // initialize default settings
        selectedCategory = 0;
        // Sets the mobile/speed state directly instead of clicking, so no rebuild happens before
        // the extras are read.
        selectedSubType = 1;
        selectorRedlight.setEnabled(false);
        selectorRedlight.setAlpha(.5F);
        selectorRedlight.setBackgroundColor(Color.WHITE);
        selectorRedlightText.setTextColor(getResources().getColor(R.color.grey));


        Bundle arg = null;
        // A fresh start reads the Intent; after recreation the saved state is used instead and the
        // Intent extras are ignored.
        if(savedInstanceState == null && getIntent() != null) {
            arg = getIntent().getExtras();
            if (arg != null) {
                // startEdit passes no initSpeed, so edit mode starts at -1 until the poi's speed
                // limit replaces it.
                initialSpeed = arg.containsKey("initSpeed") ? arg.getInt("initSpeed") : -1;
                location = arg.containsKey("loc") ? (Location) arg.getParcelable("loc") : null;
                poiId = arg.containsKey("poiid") ? arg.getInt("poiid") : -1;
            }
        } else if(savedInstanceState != null) {
            arg = savedInstanceState;
            // getSerializable returns the boxed value stored by putInt in onSaveInstanceState.
            initialSpeed = arg.containsKey("initSpeed") ? (Integer) arg.getSerializable("initSpeed") : -1;
            location = arg.containsKey("loc") ? (Location) arg.getParcelable("loc") : null;
            poiId = arg.containsKey("poiid") ? arg.getInt("poiid") : -1;
        }

        // Edit mode looks the poi up in the route cache; if it is not cached, poi stays null and
        // the screen behaves like a new report while keeping poiId.
        if(poiId != -1){
            poi = CacheManager.routeCache.getPoi(poiId);

            if(poi != null) {
                // The poi's own speed limit replaces any speed from the extras so that its list
                // entry is preselected.
                initialSpeed = poi != null ?  poi.getPrimaryCategory().getSpeedLimit() : -1;

                // A poi that is not potentially mobile is treated as section when its type names
                // it, otherwise as fixed; all others count as mobile.
                if (poi != null && !poi.getPrimaryCategory().isPotentialMobile()) {
                    if (poi.getPrimaryCategory().speedcamType.contains("Section")) {
                        selectedCategory = 2;
                        // Tag 1 makes the listener update colours and state without rebuilding;
                        // the single rebuild happens after all clicks.
                        selectorSection.setTag(1);
                        selectorSection.callOnClick();
                    } else {
                        selectedCategory = 1;
                        selectorFixed.setTag(1);
                        selectorFixed.callOnClick();
                    }
                } else {
                    selectedCategory = 0;
                    selectorMobile.setTag(1);
                    selectorMobile.callOnClick();
                }

                // Section is skipped because its listener already forced the speed subtype.
                if (selectedCategory != 2) {
                    // if section -> nothing to select
                    if (poi.getPrimaryCategory().speedcamType.contains("RedLight")) {
                        selectedSubType = 0;
                        selectorRedlight.setTag(1);
                        selectorRedlight.callOnClick();
                    } else if (poi.getPrimaryCategory().speedcamType.contains("Distance") || poi.getPrimaryCategory().speedcamType.contains("Truck") || poi.getPrimaryCategory().speedcamType.contains("TrafficControl")) {
                        selectedSubType = 2;
                        selectorOthers.setTag(1);
                        selectorOthers.callOnClick();
                    } else {
                        selectedSubType = 1;
                        selectorSpeed.setTag(1);
                        selectorSpeed.callOnClick();
                    }
                }
            }
        }

        // The one rebuild after setup, using the category, subtype, poi and initialSpeed settled
        // above.
        updateSelections();

        LinearLayout doReport = (LinearLayout)findViewById(R.id.do_report);
        doReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PoiSelection selection;
                if(!landscape) {
                    // Reports the entry on the page currently shown in whichever pager this
                    // orientation uses.
                    selection = adapter.selections.get(viewPager.getCurrentItem());
                } else {
                    selection = adapter.selections.get(verticalViewPager.getCurrentItem());
                }

                String typelog = "type flag: " + selection.flags;
                String speedlog = "speed: " +  selection.speed;

                Intent intent = new Intent(ReportActivity.this, ReportConfirmActivity.class);
                intent.putExtra("selection", selection);
                // A location from the extras or the saved state wins; otherwise the poi's
                // coordinates are wrapped in a new Location whose provider name is the poi id.
                // With neither, no location is sent.
                if(location != null) {
                    intent.putExtra("loc", location);
                } else if(poi != null) {
                    Location loc = new Location(Integer.toString(poi.poiId));
                    loc.setLatitude(poi.latitude);
                    loc.setLongitude(poi.longitude);
                    intent.putExtra("loc", loc);
                }
                // Forwarded so the confirm screen sees the same -1 or poi id.
                intent.putExtra("poiid", poiId);
                // The result comes back in onActivityResult, which closes this screen only on
                // RESULT_OK.
                startActivityForResult(intent, 0);
            }
        });

        // Edit mode swaps the single report button for next and delete and retitles the action
        // bar.
        if(poi != null){
            CustomActionBar bar = (CustomActionBar)findViewById(R.id.customActionBar);
            if(bar != null) {
                bar.updateAttributes(true, getString(R.string.edit_cam));
            }

            TextView reportButton = (TextView) findViewById(R.id.report_button);
            final Button reportNext = (Button) findViewById(R.id.report_next);
            Button reportDelete = (Button) findViewById(R.id.report_delete);

            reportButton.setVisibility(View.GONE);
            reportNext.setVisibility(View.VISIBLE);
            reportDelete.setVisibility(View.VISIBLE);

            reportNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next does exactly what the report area does.
                    doReport.callOnClick();
                }
            });

            reportDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The same rounding as startReportFromLocation: only a known, rounded speed of
                    // 0 asks for a typed cause. A moving vehicle or no last location gets the
                    // simple confirm dialog instead.
                    if(PoiwarnerService.lastLocation != null
                            && (int) (Math.round(SpeedConverter.convert(PoiwarnerService.lastLocation.getSpeed()) / 10D) * 10L) < 5) {
                        final EditText text = new EditText(ReportActivity.this);
                        text.setInputType(InputType.TYPE_CLASS_TEXT);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this, R.style.myDialog);
                        // use the edit text as the dialog content
                        builder.setView(text);
                        builder.setTitle(R.string.cause_for_deletion);
                        // The null listener is replaced in onShow, so a too short cause does not
                        // close the dialog.
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        AlertDialog dialog = builder.create();

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(final DialogInterface dialog) {
                                // The button only exists once the dialog is shown, which is why
                                // this is done in the OnShowListener.
                                Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                positive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String cause = text.getText().toString();

                                        // Causes shorter than 8 characters are rejected, e.g.
                                        // "gone" with 4 characters only shows the hint and keeps
                                        // the dialog open.
                                        if (cause.length() < 8) {
                                            AppUtils.showMessageAsync(getString(R.string.deletion_cause_minimum) + " " + 8 + " " + getString(R.string.deletion_cause_minimum_contain_characters));
                                        } else {

                                            // getParent is null unless this activity is embedded,
                                            // in which case this activity itself is passed to
                                            // deletePoi.
                                            Activity a = getParent();

                                            if(a == null){
                                                a = ReportActivity.this;
                                            }

                                            // Finishing first may already trigger the background
                                            // start and the home jump when restoreBackground is
                                            // set.
                                            ReportActivity.this.finish();

                                            PoiServerClient.instance.deletePoi(a, cause, poi.poiId);

                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    } else {
                        // While moving, no typed cause is asked for; a fixed cause string is sent
                        // instead.
                        final ConfirmDialog confirmDialog = new ConfirmDialog(ReportActivity.this, getString(R.string.delete_mobile_cam_sure), ConfirmDialog.DialogButtons.twoButtons);
                        confirmDialog.positiveText = getString(R.string.str_yes);

                        ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onPositive(Boolean pressedKey) {
                                ReportActivity.this.finish();
                                PoiServerClient.instance.deletePoi(ReportActivity.this, getString(R.string.deletion_during_driving), poi.poiId);
                            }
                            @Override
                            public void onNegative(Boolean pressedKey) {
                            }
                        };
                        confirmDialog.listener = confirmListener;
                        confirmDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror the launch extras, so onCreate restores them the same way.
        outState.putInt("initSpeed", initialSpeed);
        if(location != null) {
            // Left out when null, so containsKey is false on restore and location comes back as
            // null.
            outState.putParcelable("loc", location);
        }
        outState.putInt("poiid", poiId);
        super.onSaveInstanceState(outState);
    }


    /**
     * Opens this screen to edit the poi with the given id; unlike startReportFromLocation there is
     * no speed check.
     */
    public static void startEdit(final Context context, final int poiId, final boolean finishInsteadBackground) {
        if (!PoiServerClient.instance.hasActiveLicense()) {
            AppUtils.showCreateAccountDialog(context, PoibaseApp.instance.getString(R.string.user_account_or_login_missing));
        } else {
            Intent intent = new Intent(context, ReportActivity.class);
            // Only the id is passed; onCreate fills initialSpeed and the category from the cached
            // poi, and doReport builds the location from its coordinates.
            intent.putExtra("poiid", poiId);

            restoreBackground = finishInsteadBackground;

            if (restoreBackground) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent, 0);
            } else {
                context.startActivity(intent);
            }
        }
    }


    /**
     * Shows one page per PoiSelection with its icon and label and highlights the label of the
     * current page.
     */
    public class SelectionAdapter extends PagerAdapter {

        /**
         * Same list object as the activity's selections field, so getCount follows every refill.
         */
        public List<PoiSelection> selections;
        /**
         * previousView lets setPrimaryItem grey out the old page's label before the new one is set
         * to white.
         */
        public View currentView;
        public View previousView;

        public SelectionAdapter(Context context, List<PoiSelection> selections) {
            super();
            this.selections = selections;
        }

        @Override
        public int getCount() {
            return selections.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and added to the container below; the view itself is the
            // key checked by isViewFromObject.
            View view = getLayoutInflater().inflate(R.layout.report_data_view, null);

            ImageView content = (ImageView) view.findViewById(R.id.image_selection);
            TextView content2 = (TextView) view.findViewById(R.id.text_selection);
            content.setImageDrawable(selections.get(position).getIcon());
            content2.setText(selections.get(position).getLabel());

            container.addView(view);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager may call this repeatedly for the same page; recolouring it then is
            // harmless because previousView is the same view.
            currentView = (View)object;
            if(previousView != null){
                TextView content2 = (TextView) previousView.findViewById(R.id.text_selection);
                content2.setTextColor(getResources().getColor(R.color.grey));
            }
            TextView content2 = (TextView) currentView.findViewById(R.id.text_selection);
            content2.setTextColor(Color.WHITE);
            previousView = currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // always recreate pages when the data changes
            return -2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity check, because instantiateItem returns the page view itself as its key.
            return arg0 == arg1;
        }
    }

}
