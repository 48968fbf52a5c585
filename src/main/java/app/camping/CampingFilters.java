/*
 * Holds the camping filter setup and the rating category ids as process-wide singletons. The
 * static INSTANCE owns the live filter list. The static state (a FilterState2) picks the active
 * place type, and loads and saves that list to a file named after the type. buildFilterView turns
 * the filters of one category into checkbox, slider and date-range rows that write straight back
 * into the FilterItem objects, with DatePickerFragment editing single dates. RatingStore keeps
 * three lists of rating category ids, refreshed from the server on a background thread and kept in
 * files. searchPlaces uses all of those ids to search the offline POIs.
 */
package app.camping;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.poi.model.OfflinePois;
import app.poi.core.model.Poi;
import app.poi.model.PoiQuery;
import app.poi.model.Category;
import app.poi.model.PoiServerClient;
import app.settings.range.SpritSortSetting;
import app.util.DebugLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class CampingFilters {

    /**
     * Groups filter rows; buildFilterView shows only the filters whose category equals the one it
     * is given.
     */
    public enum filter_categories {
        AlLGEMEINES,
        BEWERTUNG,
        LAGE,
        AUSSTATTUNG,
        MIETUNTERKUENFTE,
        FREIZEIT,

        STELLPL_ART,
        STELLPL_UEBERBLICK,
        STELLPL_STELLPLATZ,
        STELLPL_VERENTSORGUNG,
        STELLPL_FREIZEIT,
        STELLPL_LAGE,

        CARAVAN_SERVICE,
        CARAVAN_SERVICE_ONROAD,
    }

    /**
     * buildFilterView gives filter_int a slider and filter_date a from/until pair; any other type,
     * including both bool kinds, shows only the checkbox and label.
     */
    public enum FilterType {
        filter_bool,
        filter_int,
        filter_date,
        filter_bool_custom,
    }

    /**
     * Shared holder of the live filter list; FilterState2, DatePickerFragment and searchPlaces all
     * reach the filters through this field.
     */
    public static CampingFilters INSTANCE = new CampingFilters();

    /**
     * Tracks which place type's filter list is active and moves that list between INSTANCE.filters
     * and a per-type file; its methods work on the static INSTANCE and state rather than on the
     * enclosing object.
     */
    public class FilterState2 {

        /**
         * Its name doubles as the filter file name, so Campingplaetze is stored in
         * Campingplaetze.db.
         */
        public PlaceType listType = PlaceType.NOTHING;
        /**
         * Set after the first loadFilters call that passes the access check, whether or not a file
         * was found.
         */
        public boolean loaded = false;

        public PlaceType getListType() {
            return listType;
        }

        /**
         * NOTHING also empties the live filter list, so the next saveFilters would write an empty
         * list to NOTHING.db.
         */
        public void setListType(PlaceType t) {
            listType = t;

            if (listType == PlaceType.NOTHING) {
                CampingFilters.INSTANCE.filters.clear();
            }
        }

        /**
         * Reads the saved file for the given type, not the in-memory list, so it reflects what
         * saveFilters last wrote. Without camping or pro access it returns an empty string. With
         * no file, an empty list or no enabled entry it returns the no-filter text in the short
         * form or the uppercased all text in the long form.
         */
        public String buildSummary(PlaceType type, boolean shortVersion) {

            if (!AppUtils.isCampingOrProAllowed()) {
                return "";
            }

            String s = shortVersion
                    ? PoibaseApp.instance.getString(R.string.no_filter_active)
                    : PoibaseApp.instance.getString(R.string.all).toUpperCase();

            String msg = DebugLog.begin("try filters loading.. ").append(type.name()).append(".db").toString();

            ArrayList<FilterItem> loadObjectFromFile = (ArrayList<FilterItem>) AppUtils.loadObjectFromFile(
                    PoibaseApp.instance, type.name() + ".db");
            int count = 0;
            if (loadObjectFromFile != null && !loadObjectFromFile.isEmpty()) {
                for (FilterItem f : loadObjectFromFile) {
                    if (f.enabled) {
                        ++count;
                    }
                }
            }

            // With 3 enabled filters the count is padded to " 3 " and merged with the filter
            // resource, then with the active resource, using a "<br/>" separator in the short form
            // and a space in the long form.
            if (count > 0) {

                StringBuilder countTxt = DebugLog.beginWithCount(" ", count, " ");
                String filterTxt = DebugLog.appendResource(PoibaseApp.instance, R.string.filter, countTxt);

                StringBuilder activeTxt;
                if (shortVersion) {
                    activeTxt = DebugLog.begin(DebugLog.appendSeparated(filterTxt, "<br/>"));
                } else {
                    activeTxt = DebugLog.begin(DebugLog.appendSeparated(filterTxt, " "));
                }

                s = DebugLog.appendResource(PoibaseApp.instance, R.string.active, activeTxt);
            }

            return s;
        }

        /**
         * Writes the whole live list, enabled or not, under the shared state's list type, e.g.
         * Stellplaetze.db; without camping or pro access nothing is written.
         */
        public void saveFilters() {
            if (!AppUtils.isCampingOrProAllowed()) {
                return;
            }
            AppUtils.saveObjectToFile(PoibaseApp.instance, CampingFilters.INSTANCE.filters,
                    CampingFilters.INSTANCE.state.listType.name() + ".db");
            String msg = "filters saved.. " + CampingFilters.INSTANCE.state.listType.name() + ".db";
        }

        /**
         * Passing false always reloads from the file for the current list type; passing true
         * reloads only until the first successful load.
         */
        public void loadFilters(boolean reload) {
            if (!AppUtils.isCampingOrProAllowed()) {
                return;
            }

            // with the flag set, loading happens only once
            if (reload == true && loaded == true) {
                return;
            }

            // Cleared first, so a missing or empty file leaves no filters in memory rather than
            // those of the previous type.
            CampingFilters.INSTANCE.filters.clear();

            String msg = "try filters loading.. " + CampingFilters.INSTANCE.state.listType.name() + ".db";

            ArrayList<FilterItem> loadObjectFromFile = (ArrayList<FilterItem>) AppUtils.loadObjectFromFile(
                    PoibaseApp.instance, CampingFilters.INSTANCE.state.listType.name() + ".db");
            if (loadObjectFromFile != null && !loadObjectFromFile.isEmpty()) {
                // The list object is replaced, not refilled, so a list obtained earlier from
                // getFilters still points at the old contents.
                CampingFilters.INSTANCE.filters = loadObjectFromFile;

                msg = DebugLog.begin("filters loaded.. ").append(loadObjectFromFile.size()).toString();
            }

            loaded = true;
        }

    }

    /**
     * Fixed category id lists per place type; idsForType picks one of them by setting value and
     * allIds joins four of them.
     */
    public static ArrayList<Integer> CAMPING_IDS = new ArrayList<Integer>() {{
        add(140820);
        add(140817);
        add(140816);
    }};

    public static ArrayList<Integer> STELLPLATZ_IDS = new ArrayList<Integer>() {{
        add(140824);
        add(140826);
        add(140825);
    }};

    public static ArrayList<Integer> CARAVAN_IDS = new ArrayList<Integer>() {{
        add(140821);
        add(140823);
        add(140822);
    }};

    public static ArrayList<Integer> GENERAL_IDS = new ArrayList<Integer>() {{
        add(140473);
        add(140474);
        add(140476);
        add(140477);
        add(140478);
        add(140479);
        add(140480);
        add(140481);
        add(140482);
        add(140483);
        add(140484);
        add(140485);
        add(140486);
        add(140487);
        add(140488);
        add(140489);
        add(140490);
        add(140498);
        add(140499);
        add(140500);
        add(140501);
        add(140502);
        add(140503);
        add(140504);
        add(140505);
        add(140507);
        add(140508);
    }};

    public static ArrayList<Integer> EXTRA_IDS = new ArrayList<Integer>() {{
        add(167867);
        add(167895);
        add(167896);
        add(167860);
        add(167861);
        add(167894);
    }};

    /**
     * Keeps rating category ids for camping sites, pitches and markets, each with a star count,
     * and mirrors the three lists in camping.db, stellplaetze.db and markt.db.
     */
    public static class RatingStore implements Serializable {

        /**
         * As an inner class each entry keeps a reference to its RatingStore, so serialising a list
         * of entries also writes the store that owns them.
         */
        public class RatingEntry implements Serializable {

            public Integer id;
            public Integer stars;

            public RatingEntry(int id, int stars) {
                this.id = id;
                this.stars = stars;
            }
        }

        /**
         * CopyOnWriteArrayList lets refreshRatings refill the lists on its own thread while other
         * threads iterate, since each iteration works on a snapshot and cannot throw
         * ConcurrentModificationException.
         */
        public CopyOnWriteArrayList<RatingEntry> campingRatings = new CopyOnWriteArrayList<RatingEntry>(Arrays.asList(
                new RatingEntry(116626, 1),
                new RatingEntry(116627, 2),
                new RatingEntry(116628, 3),
                new RatingEntry(116629, 4),
                new RatingEntry(116630, 5),
                new RatingEntry(116631, 0)
        ));

        public CopyOnWriteArrayList<RatingEntry> stellplatzRatings = new CopyOnWriteArrayList<RatingEntry>(Arrays.asList(
                new RatingEntry(116633, 0)
        ));

        public CopyOnWriteArrayList<RatingEntry> marktRatings = new CopyOnWriteArrayList<RatingEntry>(Arrays.asList(
                new RatingEntry(116632, 0)
        ));

        /**
         * Holds the same three list objects; this class only refills them with clear and addAll
         * and never reassigns them, which keeps this view in sync.
         */
        public ArrayList<CopyOnWriteArrayList<RatingEntry>> allRatingLists
                = new ArrayList<CopyOnWriteArrayList<RatingEntry>>(Arrays.asList(
                campingRatings, stellplatzRatings, marktRatings));

        /**
         * Scans all three lists and stops at the first match; an id present in several lists still
         * gives true.
         */
        public boolean containsRating(int id) {

            boolean found = false;

            for (CopyOnWriteArrayList<RatingEntry> list : allRatingLists) {
                for (RatingEntry e : list) {
                    // The stored Integer is unboxed, so this compares values, not object identity.
                    if (e.id == id) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            return found;
        }

        /**
         * Ids come out in camping, pitch, market order, with any duplicates kept.
         */
        public ArrayList<Integer> allRatingIds() {

            ArrayList<Integer> ratingIds = new ArrayList<Integer>(10);

            for (CopyOnWriteArrayList<RatingEntry> list : allRatingLists) {
                for (RatingEntry rating : list) {
                    ratingIds.add(rating.id);
                }
            }

            return ratingIds;
        }

        public ArrayList<Integer> campingRatingIds() {
            return idsOf(campingRatings);
        }

        public ArrayList<Integer> marktRatingIds() {
            return idsOf(marktRatings);
        }

        public ArrayList<Integer> stellplatzRatingIds() {
            return idsOf(stellplatzRatings);
        }

        /**
         * Returns at once; the fetch, the parsing and saveRatings all run on a new thread.
         */
        public void refreshRatings() {

            Thread refreshThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    final ArrayList<RatingEntry> campingIds = new ArrayList<RatingEntry>(10);
                    final ArrayList<RatingEntry> stellIds = new ArrayList<RatingEntry>(5);
                    final ArrayList<RatingEntry> marktIds = new ArrayList<RatingEntry>(5);

                    // Asks for categories carrying an external id from the campingInfo source; the
                    // lists are read right after fetchCategoriesOnline returns, so only categories
                    // delivered by then count.
                    PoiQuery q = new PoiQuery();
                    q.attributes = "external_id";
                    q.limit = "0";
                    q.externalIdSource = "campingInfo";

                    PoibaseApp.instance.getServerClient().fetchCategoriesOnline(q, new PoiServerClient.CategoryResultListener() {

                        @Override
                        public boolean onCategory(Category c, Object relation) {

                            int sterne = 0;
                            // Checked in this order, so an external id containing both "cps" and
                            // "cpm" counts as a camping rating.
                            if(c.externalId.contains("cps")) {
                                // the star count is the single character right after the last "cps"
                                String stars = c.externalId.substring(c.externalId.lastIndexOf("cps")+3,
                                        c.externalId.lastIndexOf("cps")+4);
                                String logbirne = DebugLog.begin("Sterne found: ").append(c.name).append(": ").append(stars).toString();

                                // For an external id ending in "cps4" the character is "4" and the
                                // entry gets 4 stars; a non-digit character gives 0.
                                sterne = AppUtils.isNumeric(stars) ? Integer.valueOf(stars) : 0;

                                campingIds.add(new RatingEntry(c.poiId, sterne));
                            } else if (c.externalId.contains("cpm")) {
                                marktIds.add(new RatingEntry(c.poiId, 0));
                            } else if (c.externalId.contains("cpp")) {
                                stellIds.add(new RatingEntry(c.poiId, 0));
                            }
                            return true;
                        }

                        @Override
                        public boolean onCategoryPageInfo(int resultCount, int resultsPerPage, int pagesTotal, String logbirne, Object relation) {
                            return true;
                        }
                    }, null);

                    // A list is replaced only when the fetch produced entries for it, so a failed
                    // or empty fetch keeps the defaults or the entries loaded earlier.
                    if (!campingIds.isEmpty()) {
                        campingRatings.clear();
                        campingRatings.addAll(campingIds);
                    }

                    if (!stellIds.isEmpty()) {
                        stellplatzRatings.clear();
                        stellplatzRatings.addAll(stellIds);
                    }

                    if (!marktIds.isEmpty()) {
                        marktRatings.clear();
                        marktRatings.addAll(marktIds);
                    }

                    // All three lists are written back, including any left unchanged.
                    saveRatings();

                }
            });

            // Minimum priority keeps the refresh from competing with the UI thread.
            refreshThread.setPriority(Thread.MIN_PRIORITY);
            refreshThread.start();
        }

        /**
         * Each list is replaced only when its file holds entries; a missing or empty file keeps
         * the current contents.
         */
        public void loadRatings() {

            CopyOnWriteArrayList<RatingEntry> loadObjectFromFile2 = (CopyOnWriteArrayList<RatingEntry>) AppUtils.loadObjectFromFile(PoibaseApp.instance, "camping.db");
            CopyOnWriteArrayList<RatingEntry> loadObjectFromFile3 = (CopyOnWriteArrayList<RatingEntry>) AppUtils.loadObjectFromFile(PoibaseApp.instance, "stellplaetze.db");
            CopyOnWriteArrayList<RatingEntry> loadObjectFromFile4 = (CopyOnWriteArrayList<RatingEntry>) AppUtils.loadObjectFromFile(PoibaseApp.instance, "markt.db");
            if (loadObjectFromFile2 != null && !loadObjectFromFile2.isEmpty()) {
                campingRatings.clear();
                campingRatings.addAll(loadObjectFromFile2);
            }

            if (loadObjectFromFile3 != null && !loadObjectFromFile3.isEmpty()) {
                stellplatzRatings.clear();
                stellplatzRatings.addAll(loadObjectFromFile3);
            }

            if (loadObjectFromFile4 != null && !loadObjectFromFile4.isEmpty()) {
                marktRatings.clear();
                marktRatings.addAll(loadObjectFromFile4);
            }

        }

        public final void saveRatings() {
            AppUtils.saveObjectToFile(PoibaseApp.instance, campingRatings, "camping.db");
            AppUtils.saveObjectToFile(PoibaseApp.instance, stellplatzRatings, "stellplaetze.db");
            AppUtils.saveObjectToFile(PoibaseApp.instance, marktRatings, "markt.db");
        }

        public final ArrayList<Integer> idsOf(CopyOnWriteArrayList<RatingEntry> ratings) {
            ArrayList<Integer> list = new ArrayList<Integer>(10);

            for (RatingEntry r : ratings) {
                list.add(r.id);
            }
            return list;
        }

        /**
         * Deletes the three rating files and every per-type filter file, from Campingplaetze.db to
         * NOTHING.db; the lists in memory keep their entries.
         */
        public void clearRatings() {
            AppUtils.deleteInternalFile(PoibaseApp.instance, "camping.db");
            PoibaseApp.instance.deleteFile("stellplaetze.db");
            PoibaseApp.instance.deleteFile("markt.db");

            PlaceType[] pTypes = PlaceType.values();
            for (PlaceType pt : pTypes) {
                PoibaseApp.instance.deleteFile(pt.name() + ".db");
            }
        }

    }

    /**
     * Single shared store; searchPlaces reads its ids to build the category filter.
     */
    public static RatingStore ratingStore = new RatingStore();

    /**
     * Names are used as filter file names, so renaming a constant orphans its saved filters.
     */
    public enum PlaceType {
        Campingplaetze,
        Stellplaetze,
        CaravanMarkt,
        NOTHING
    }

    /**
     * Built through INSTANCE, so it must stay declared after INSTANCE: static fields initialise in
     * textual order and INSTANCE would still be null here otherwise.
     */
    public static FilterState2 state = INSTANCE.new FilterState2();

    /**
     * Live filters for the current list type; the UI rows and DatePickerFragment change these
     * objects in place.
     */
    public ArrayList<FilterItem> filters = new ArrayList<FilterItem>();

    /**
     * Empties the filters in memory and deletes the saved filter and rating files, for "reset all".
     */
    public void reset() {
        filters.clear();
        // Only the files go; the rating lists in memory stay as they are until loadRatings or
        // refreshRatings replaces them.
        ratingStore.clearRatings();
    }


    /**
     * Returns a new list each time, so callers may change it without touching the static lists;
     * EXTRA_IDS is not part of it.
     */
    public static ArrayList<Integer> allIds() {

        ArrayList<Integer> all = new ArrayList<Integer>(CAMPING_IDS);
        all.addAll(STELLPLATZ_IDS);
        all.addAll(CARAVAN_IDS);
        all.addAll(GENERAL_IDS);

        return all;
    }

    // picks the id list matching the current setting value, null if none matches
    public static ArrayList<Integer> idsForType() {

        ArrayList<Integer> ids = null;

        // Value 0 without camping or pro access gives GENERAL_IDS; 1, 2 and 3 give the camping,
        // pitch and caravan lists; 4 with access gives GENERAL_IDS. Any other case, such as 0 with
        // access, 4 without it or 5, leaves null.
        if (!AppUtils.isCampingOrProAllowed() &&
                SpritSortSetting.SpritSortSettingHolder.instance.getValidValue() == 0) {
            ids = GENERAL_IDS;
        } else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue() == 1) {
            ids = CAMPING_IDS;
        } else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue() == 2) {
            ids = STELLPLATZ_IDS;
        } else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue() == 3) {
            ids = CARAVAN_IDS;
        } else if (AppUtils.isCampingOrProAllowed() &&
                SpritSortSetting.SpritSortSettingHolder.instance.getValidValue() == 4) {
            ids = GENERAL_IDS;
        }

        return ids;
    }

    /**
     * Only for the camping list type: returns the filter keyed "Mindestkategorie" (any letter
     * case) when it exists and is enabled, otherwise null.
     */
    public FilterItem getMinCategoryFilter() {

        FilterItem filterItem = null;

        if (state.listType == PlaceType.Campingplaetze) {
            FilterItem findFilter = findFilter("Mindestkategorie");
            if (findFilter != null && findFilter.enabled) {
                filterItem = findFilter;
            }
        }

        return filterItem;
    }

    /**
     * Uses the key as the hint too. Plain boolean filters are rejected here and must go through
     * addBoolFilter.
     */
    public FilterItem createFilterWithKey(filter_categories category, String key, boolean enabled, int progress, int min, int max, FilterType type, String lable) {
        if (type == FilterType.filter_bool) {
            throw new IllegalArgumentException("don't allowed type!!!!! error 89328932");
        }

        return createFilter(category, key, key, enabled, progress, min, max, type, lable);
    }

    /**
     * Only builds the item; it is not added to the live list until passed to addFilter.
     */
    public FilterItem createFilter(filter_categories category, String key, String hint, boolean enabled, int progress, int min, int max, FilterType type,
            String lable) {


        FilterItem filterItem = new FilterItem();

        filterItem.category = category;
        filterItem.key = key;
        filterItem.hint = hint;
        filterItem.enabled = enabled;
        filterItem.progress = progress;
        filterItem.min = min;
        filterItem.max = max;
        filterItem.filterType = type;
        filterItem.label = lable;

        return filterItem;
    }

    public ArrayList<FilterItem> getFilters() {
        return filters;
    }

    public void addFilter(FilterItem item) {
        this.filters.add(item);
    }

    /**
     * Leaves min, max and progress at 0 and adds the item at once, without checking for an
     * existing key.
     */
    public void addBoolFilter(filter_categories category, String key, String hint, boolean enabled, FilterType type,
            String lable) {
        FilterItem filterItem = new FilterItem();

        filterItem.category = category;
        filterItem.key = key;
        filterItem.hint = hint;
        filterItem.enabled = enabled;
        filterItem.filterType = type;
        filterItem.label = lable;

        filters.add(filterItem);
    }

    /**
     * Case-insensitive; with duplicate keys the first match in list order wins, and null means no
     * match.
     */
    public FilterItem findFilter(String key) {
        for (FilterItem f : filters) {
            if (f.key.compareToIgnoreCase(key) == 0) {
                return f;
            }
        }
        return null;
    }

    /**
     * Builds a fresh view on every call; the rows write into the FilterItem objects, and nothing
     * is persisted until saveFilters runs.
     */
    public View buildFilterView(final Activity activity, filter_categories category) {

        View inflate = LayoutInflater.from(activity).inflate(R.layout.campinginfo_sub_empty, null);

        for (final FilterItem f : filters) {

            if (f.category == category) {

                View item = LayoutInflater.from(activity).inflate(R.layout.campinginfo_sub_empty_item, null);

                final CheckBox delCheck = (CheckBox) item.findViewById(R.id.checkbox_select);
                final TextView titleTxt = (TextView) item.findViewById(R.id.checkbox_txt);
                final DiscreteSeekBar slider = (DiscreteSeekBar) item.findViewById(R.id.slider);
                final EditText dateFrom = (EditText) item.findViewById(R.id.date_from);
                final EditText dateUntil = (EditText) item.findViewById(R.id.date_until);

                // Unchecking disables the slider and date fields but keeps their values, so
                // re-enabling restores the earlier settings.
                delCheck.setChecked(f.enabled);
                CompoundButton.OnCheckedChangeListener listener;
                delCheck.setOnCheckedChangeListener(listener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        f.enabled = isChecked;

                        slider.setEnabled(isChecked);

                        dateFrom.setEnabled(isChecked);
                        dateUntil.setEnabled(isChecked);
                    }
                });

                titleTxt.setText(f.label);

                // The slider's range and start value come from the item, and each move is stored
                // in progress right away.
                if (f.filterType == FilterType.filter_int) {

                    slider.setVisibility(View.VISIBLE);
                    slider.setEnabled(f.enabled);
                    slider.setMin(f.min);
                    slider.setMax(f.max);
                    slider.setProgress(f.progress);

                    // The indicator shows the value followed by the stars text, e.g. 3 with the
                    // stars suffix.
                    slider.setIndicatorFormatter("%d " + activity.getString(R.string.stars));

                    slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int i_progress, boolean fromUser) {
                            f.progress = i_progress;
                        }

                        @Override
                        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                        }
                    });

                } else if (f.filterType == FilterType.filter_date) {

                    // The date panel is hidden in the row layout until a date filter shows it.
                    LinearLayout datePnl = (LinearLayout) item.findViewById(R.id.dateLayout);
                    datePnl.setVisibility(View.VISIBLE);

                    boolean enabled = f.enabled;
                    dateFrom.setEnabled(enabled);
                    boolean enabled1 = f.enabled;
                    dateUntil.setEnabled(enabled1);

                    // A date filter without dates starts with both ends set to now; this also
                    // gives DatePickerFragment a non-null slot to write into.
                    if (f.dates == null) {
                        f.dates = new Date[2];
                        f.dates[0] = new Date();
                        f.dates[1] = new Date();
                    }

                    // Locale.US keeps the digits Western whatever the device language.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

                    dateFrom.setText(sdf.format(f.dates[0]));
                    dateUntil.setText(sdf.format(f.dates[1]));

                    // No key listener means the keyboard cannot edit the field; dates change only
                    // through the picker.
                    dateFrom.setKeyListener(null);
                    dateFrom.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DatePickerFragment newFragment = new DatePickerFragment();
                            newFragment.filter = f;
                            newFragment.dateIndex = 0;
                            newFragment.dateField = dateFrom;
                            newFragment.show(activity.getFragmentManager(), "datePicker");
                        }
                    });

                    // Keeps from no later than until: picking 10.06 as from while until is 05.06
                    // moves until to 10.06.
                    dateFrom.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            // check if first after second
                            if (f.dates[0].compareTo(f.dates[1]) > 0) {
                                // A copy, so the two ends never share one Date object.
                                f.dates[1] = (Date) f.dates[0].clone();

                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                                String newTxt = sdf.format(f.dates[1]);
                                dateUntil.setText(newTxt);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                        }
                    });

                    dateUntil.setKeyListener(null);
                    dateUntil.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DatePickerFragment newFragment = new DatePickerFragment();
                            newFragment.filter = f;
                            newFragment.dateIndex = 1;
                            newFragment.dateField = dateUntil;
                            newFragment.show(activity.getFragmentManager(), "datePicker2");
                        }
                    });

                    // Mirror of the from watcher: an until earlier than from pulls from back to
                    // it. Each watcher changes the other field only on a real overlap, and then
                    // the other watcher finds the dates equal, so they do not loop.
                    dateUntil.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                            // check if first after second
                            if (f.dates[1].compareTo(f.dates[0]) < 0) {
                                f.dates[0] = (Date) f.dates[1].clone();

                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                                String newTxt = sdf.format(f.dates[0]);
                                dateFrom.setText(newTxt);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                        }
                    });

                }

                LinearLayout parent = (LinearLayout) inflate.findViewById(R.id.emptyLayout);
                // The index MATCH_PARENT is -1, which addView treats as appending at the end.
                parent.addView(item, LinearLayout.LayoutParams.MATCH_PARENT, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        return inflate;
    }


    /**
     * Edits one date of one filter; the caller sets filter, dateIndex and dateField before show.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * dateIndex 0 is the from date and 1 the until date; the -1 default is never replaced when
         * the fields are left unset.
         */
        public FilterItem filter = null;
        public int dateIndex = -1;
        public EditText dateField = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Recreated by the system (on rotation, say), the fragment has lost its fields: the
            // filter and index saved in onSaveInstanceState are taken back; dateField stays null.
            if (savedInstanceState != null) {
                filter = CampingFilters.INSTANCE.findFilter(savedInstanceState.getString("filterKey"));
                dateIndex = savedInstanceState.getInt("dateIndex");
            }
            // Start the picker at the filter's stored date
            final Calendar c = new GregorianCalendar();
            // Calendar months are zero-based, as the dialog expects, so March opens as month 2.
            c.setTime(filter.dates[dateIndex]);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only the key and index survive recreation; the text field does not, so the filter is
            // looked up again by key.
            super.onSaveInstanceState(outState);
            outState.putString("filterKey", filter.key);
            outState.putInt("dateIndex", dateIndex);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The month arrives zero-based and GregorianCalendar also takes it zero-based, so
            // picking 3 March stores 3 March at midnight local time.
            if (filter.dates[dateIndex] != null) {
                filter.dates[dateIndex] = new GregorianCalendar(year, month, day).getTime();
                if (dateField != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                    dateField.setText(sdf.format(filter.dates[dateIndex]));
                }
            }
        }
    }

    /**
     * Returns at most max places, and an empty list when no offline camping data exists or the
     * cleaned query is too short.
     */
    public static ArrayList<Poi> searchPlaces(String query, final int max) {

        final ArrayList<Poi> candidates = new ArrayList<Poi>(max);

        if (OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO)) {

            PoiQuery request = new PoiQuery();

            // Ids are joined with leading commas and the first one is cut off, e.g.
            // ",116626,116627" becomes "116626,116627"; this class only refills the rating lists
            // with non-empty contents, so at least one id is present.
            String catIds = "";
            for (Integer s : CampingFilters.ratingStore.allRatingIds()) {
                catIds += "," + s;
            }

            request.categoryId = catIds.substring(1);

            request.showHidden = true;

            // The query is lowercased first and the resource words are then removed as regular
            // expressions; only the pitch word is lowercased itself before use.
            query = query.toLowerCase().replaceAll(PoibaseApp.instance.getString(R.string.campingplace), "");
            query = query.replaceAll(PoibaseApp.instance.getString(R.string.campingplace2), "");
            query = query.replaceAll(PoibaseApp.instance.getString(R.string.camping), "");

            query = query.replaceAll(PoibaseApp.instance.getString(R.string.pitch).toLowerCase(), "");
            query = query.replaceAll(PoibaseApp.instance.getString(R.string.pitch2), "");
            query = query.replaceAll(PoibaseApp.instance.getString(R.string.mobilehome), "");
            query = query.trim();

            // A cleaned query of 3 characters or fewer, such as "see", runs no search.
            if (query.length() > 3) {

                DebugLog.log("searchinDB: ", query);

                request.searchText = query;

                PoibaseApp.instance.getServerClient().queryLocalPois(request, new PoiServerClient.PoiResultListener() {

                    @Override
                    public boolean onPoi(Poi poi, Object o) {
                        // Results past max are ignored but the listener still returns true.
                        if (candidates.size() < max) {
                            candidates.add(poi);
                        }
                        return true;
                    }

                    @Override
                    public boolean onPageInfo(int resultCount, int resultsPerPage, int pagesTotal, String query, Object relation) {
                        return true;
                    }
                }, null);

            }
        }

        // Filled by queryLocalPois before it returns, or left empty.
        return candidates;
    }

}
