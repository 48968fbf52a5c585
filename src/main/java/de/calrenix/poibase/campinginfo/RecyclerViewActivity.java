/*
 * Builds a screen of grouped filter rows for one of three place types, chosen by an integer intent
 * extra. The chosen type is written into the shared CampingFilters.INSTANCE state. The first time
 * the screen opens for a type, that type's filter definitions are added to the same singleton and
 * stay there after this activity ends. onCreate then scans every held filter to mark categories
 * with an enabled filter, builds one ItemAnimation row per category of the current type, and hands
 * the rows to a FilterGroupAdapter. filtersBuiltFor decides whether a type is already built by
 * looking for the first category its build adds.
 */
package de.calrenix.poibase.campinginfo;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camping.CampingFilters;
import app.camping.CampingFilters.PlaceType;
import app.camping.DividerDecoration;
import app.camping.FilterGroupAdapter;
import app.camping.FilterItem;
import app.camping.ItemAnimation;
import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;

import campingplus.poibase.de.R;

import com.github.aakira.expandablelayout.Utils;

import de.calrenix.poibase.custom.CustomActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity declares no fields. Everything it reads or writes across calls lives in
 * CampingFilters.INSTANCE. An instance recreated by Android, for example after a configuration
 * change, runs onCreate again with the same intent and finds its type's filters already held. It
 * then skips the build and only rebuilds the row list and the adapter.
 */
public class RecyclerViewActivity extends BaseActivity
{

    /**
     * Order matters here: the content view must be set before any findViewById call, and the place
     * type must be stored before the filter-building branch and the row-building branch read it
     * back. The filters of a place type are only added when the singleton holds none of them yet,
     * so a later visit keeps whatever filters, including their enabled flags, are already held.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // BaseActivity's own setup runs before the layout is inflated. Android also requires this
        // super call, and an activity whose onCreate skips it fails when it is started.
        super.onCreate(savedInstanceState);


        // The layout must be inflated first, because the findViewById calls for the list and the
        // action bar search this content view and would return null before it exists.
        setContentView(R.layout.campinginfo_activity_recycler_view);

        // The extra is read as an index into PlaceType.values(). A missing extra yields 0 and so
        // picks the first declared constant. A negative value or one at or beyond the constant
        // count throws ArrayIndexOutOfBoundsException here. Because the index is positional, the
        // sender and the declaration order of PlaceType must agree: reordering the enum changes
        // which type a given number selects.
        CampingFilters.INSTANCE.state.setListType(PlaceType.values()[getIntent().getIntExtra("campingInfoSearch",0)]);

        // The list view is taken from the layout just set. Its decoration, layout manager and
        // adapter are all attached in this method.
        RecyclerView rv = findViewById(R.id.recyclerView);

        // The divider decoration is added once per onCreate. The RecyclerView comes from a freshly
        // inflated layout, so decorations do not pile up across recreations.
        rv.addItemDecoration(new DividerDecoration(this));
        // LinearLayoutManager defaults to a vertical orientation, so the rows stack top to bottom
        // in the order they are added to items.
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The action bar is used only inside the three build branches, where its title is set with
        // updateAttributes.
        CustomActionBar actionBar=findViewById(R.id.actionBar);
        // Only one of the three row branches near the end fills this list. For a place type none
        // of them matches, it stays empty and the adapter receives no rows.
        List<ItemAnimation> items = new ArrayList<>();


        // the filter definitions are only built once per place type
        if(CampingFilters.INSTANCE.filters.size()==0 || !filtersBuiltFor(CampingFilters.INSTANCE.state.getListType()))
        {
            // Only the branch matching the stored place type runs, so each build adds the
            // filters of exactly one place type. A place type
            // outside the three handled here adds nothing, leaves the list empty and leaves the
            // title untouched.
            if(CampingFilters.INSTANCE.state.getListType()== PlaceType.Campingplaetze) {
                // This is the first filter the Campingplaetze build adds, and its category
                // AlLGEMEINES is the one filtersBuiltFor looks for when checking this type. At
                // least one AlLGEMEINES filter must therefore keep being added unconditionally
                // here; otherwise the guard would let this whole branch run again on the next
                // visit. The name and key are both the literal "Mindestkategorie". The numeric
                // arguments 1, 1, 5 are the same ones every rating filter below passes.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilter(CampingFilters.filter_categories.AlLGEMEINES, "Mindestkategorie", "Mindestkategorie", false,1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.minimum_category)));
                // Unlike the integer filters, this filter_date entry passes 0 for all three
                // numeric arguments. It goes into AlLGEMEINES with literal name and key strings,
                // while its last argument comes from a string resource.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilter(CampingFilters.filter_categories.AlLGEMEINES, "Geöffnet:", "Geöffnet:", false, 0, 0, 0, CampingFilters.FilterType.filter_date, getString(R.string.opened)));
                // This is the only bool filter in the Campingplaetze build that uses
                // filter_bool_custom. Every other addBoolFilter call in the three branches passes
                // filter_bool. Like the two filters above, its name and key are literals and its
                // last argument comes from a resource.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES, "Nur Plätze mit Öffnungszeiten", "Nur Plätze mit Öffnungszeiten", false, CampingFilters.FilterType.filter_bool_custom, getString(R.string.only_places_with_openings));

                // compareToIgnoreCase returning 0 means the language code equals "de" ignoring
                // case, so "de" and "DE" both pass. Because this build runs only while the
                // singleton lacks the type's filters, the language at the first build decides
                // whether the three card filters exist. A later change of language in the same
                // process neither adds nor removes them.
                if(AppUtils.getLanguageCode().compareToIgnoreCase("de")==0)
                {
                    // The three card filters use literal text rather than string resources, so
                    // they read the same in every locale. Their name argument wraps the card name
                    // in escaped quotes preceded by a plus sign, while the key and the last
                    // argument hold the card text without those marks.
                    CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES, "+\"ACSI Campingcard\"", "ACSI Campingcard", false, CampingFilters.FilterType.filter_bool, "ACSI Campingcard");
                    // The key here, "ADAC Campcard", differs from the name's quoted text, which
                    // ends in an extra plus sign. The two must not be assumed to match.
                    CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES, "+\"ADAC Campcard+\"", "ADAC Campcard", false, CampingFilters.FilterType.filter_bool, "ADAC Campcard");
                    // As with the ADAC entry, the name's quoted text ends in a plus sign that the
                    // key "CampingCheque" and the last argument do not carry.
                    CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES, "+\"CampingCheque+\"", "CampingCheque", false, CampingFilters.FilterType.filter_bool, "CampingCheque");
                }

                // From here on, each bool filter takes three resource strings. The first is a
                // filter resource, the second the matching resource ending in _db, and the last a
                // separate resource passed as the final argument. Every entry in this branch is
                // created with enabled set to false.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_rental),getString(R.string.filter_rental_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.rentable_places));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_dogs_welcome),getString(R.string.filter_dogs_welcome_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dogs_welcome));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_dogs_allowed_main_season),getString(R.string.filter_dogs_allowed_main_season_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dogs_allowed_main_season));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_dogs_not_main_season_allowed),getString(R.string.filter_dogs_not_main_season_allowed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dogs_allowed_other_season));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_car_at_pitch_allowed),getString(R.string.filter_car_at_pitch_allowed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.car_allowed_at_pitch));
                // Like the others in this run, this filter lands in AlLGEMEINES. That category
                // becomes the first row, titled by R.string.common, and holds everything added
                // from the minimum category filter through the caravan pitch entry.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_pitches_car_free),getString(R.string.filter_pitches_car_free_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.car_free_pitches));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_naturism),getString(R.string.filter_naturism_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.naturism));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_wintercamping),getString(R.string.filter_wintercamping_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.wintercamping));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_minicamping_farm),getString(R.string.filter_minicamping_farm_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.minicamping_farm));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_allyear_camping),getString(R.string.filter_allyear_camping_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.camping_always));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_caravan_parking_before_campingplace),getString(R.string.filter_caravan_parking_before_campingplace_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.pitches_before_place));
                // This closes the AlLGEMEINES group. Its size depends on the language check above:
                // the three card filters are present only when the code compared equal to "de".
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AlLGEMEINES,getString(R.string.filter_sleeping_before_campingplace_caravan),getString(R.string.filter_sleeping_before_campingplace_caravan_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.caravan_pitches_before_place));

                // Rating filters use createFilterWithKey, which takes a single resource string
                // where createFilter took separate name and key literals. Each entry in this block
                // passes false, 1, 1, 5 and filter_int, matching the Mindestkategorie filter. They
                // all go into BEWERTUNG, which becomes the second row, titled by R.string.ratings.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_total_rating), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.rate_total)));
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_location), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.location)));  //Lage
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_silence), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.quiet)));  //Ruhe
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_sanitaries), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.sanitary_facilities)));  //Sanit-Anlagen
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_leisure), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.leisure_opportunities)));  //FReyzeitmöglichkeiten
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_infrastructure), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.pitch_and_infrastructure)));  //Stellplatz und Infrastruktur
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_price_performance_ratio), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.price_performance)));  //Preis Leistung
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_foodage), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.food)));  //Gastronomie
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_friendliness), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.friendliness)));  //Freundlichkeit
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_sanitary), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.cleanliness_sanitary)));  //Sauberkeit
                // The trailing German note repeats the previous line's note, but the resources
                // differ: filter_common with cleanliness_common here versus filter_sanitary with
                // cleanliness_sanitary above. They are two separate filters.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_common), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.cleanliness_common)));  //Sauberkeit
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_rental_hostages), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.state_of_rental_acc)));  //Mietunterkuft
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_below_6years), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.family_with_little_childs)));  //U 6
                // This entry and the tent entry below carry no trailing note. Their arguments
                // follow the same false, 1, 1, 5, filter_int pattern as the rest of the block.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_under_18years), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.family_with_old_childs)));
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_twingles), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.twingles)));  //singles
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_seniors), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.seniors)));  //senioren
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_youth_groups), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.young_groups)));  //Jugend
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_with_tent), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.guests_with_tents)));
                // This is the last BEWERTUNG filter. Adding a rating means adding one more line of
                // this shape; the second row picks it up through buildFilterView with no other
                // change in this method.
                CampingFilters.INSTANCE.addFilter(CampingFilters.INSTANCE.createFilterWithKey(CampingFilters.filter_categories.BEWERTUNG, getString(R.string.filter_with_dogs), false, 1, 1, 5, CampingFilters.FilterType.filter_int, getString(R.string.guests_with_dogs)));  //mit Hund

                // These six filters form the LAGE category, which becomes the third row, titled by
                // R.string.loction_2 and drawn with material_green_600.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_sea),getString(R.string.filter_sea_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.near_sea));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_lake),getString(R.string.filter_lake_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.near_lake));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_river),getString(R.string.filter_river_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.near_river_or_stream));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_next_city),getString(R.string.filter_next_city_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.near_city));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_in_mountains),getString(R.string.filter_in_mountains_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.in_mountains));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.LAGE,getString(R.string.filter_stop_station),getString(R.string.filter_stop_station_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.near_bus_train_stop));

                // The AUSSTATTUNG block that starts here runs to the sitting room filter,
                // thirty-one bool filters in all. It becomes the fourth row, titled by
                // R.string.equipment.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_electricity),getString(R.string.filter_electricity_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.eletricity));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_water_supply_at_pitch),getString(R.string.filter_water_supply_at_pitch_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.water_supply_at_pitch));  //Trinkwasseranschluss am Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_sewage_supply),getString(R.string.filter_sewage_supply_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sewage_at_pitch));  //Abwasseranschluss am Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_gas_supply),getString(R.string.filter_gas_supply_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.gas_supply_at_pitch));  //Gasanschluss am Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_tv_supply),getString(R.string.filter_tv_supply_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.tv_supply_at_pitch));  //TV/SAT Anschluss am Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_gas_bottle_exchange),getString(R.string.filter_gas_bottle_exchange_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.gas_bottle_change));  //Gasflaschenwechseldienst
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_wireless_lan),getString(R.string.filter_wireless_lan_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.wireless_lan));  //WLAN vorhanden
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_single_wash_cabines),getString(R.string.filter_single_wash_cabines_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.single_wash_cabines));  //Einzelwaschkabinen
                // The last argument's resource, washing_machines, is reused by the Stellplaetze
                // build with different filter and _db resources. The same last string can
                // therefore belong to distinct filters of different place types.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_wash_machines),getString(R.string.filter_wash_machines_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.washing_machines));  //Waschmaschinen
                // The clothes_dryer resource used as the last argument is shared in the same way
                // with the Stellplaetze build, which pairs it with resources ending in _pitches.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_clothes_dryer),getString(R.string.filter_clothes_dryer_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.clothes_dryer));  //Wäschetrockner
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_supply_and_disposal),getString(R.string.filter_supply_and_disposal_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.supply_and_disposal_caravans));  //Ver- und Entsorgung für Caravans
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_cooking),getString(R.string.filter_cooking_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.cooking));  //Küche
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_baby_room),getString(R.string.filter_baby_room_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.baby_shower_room));  //Baby-Duschenraum
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_playground),getString(R.string.filter_playground_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.child_playground));  //Kinderspielplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_child_animation),getString(R.string.filter_child_animation_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.child_animation));  //Kinderbetreuung
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_indoor_playground),getString(R.string.filter_indoor_playground_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.indoor_playground));  //Indoor-Spielplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_youth_pitch),getString(R.string.filter_youth_pitch_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.extra_pitch_for_youth));  //Extra-Stellplatz für Jugendliche
                // The accessibility entries from here through the fixed-ways filter sit in
                // AUSSTATTUNG like the rest of the block. Only the first two carry trailing German
                // notes.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_wheelchair_sanitary),getString(R.string.filter_wheelchair_sanitary_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.accessible_sanitary_facilities));  //Rollstuhlgerechte Sanitäranlagen
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_ramps_for_wheelchairs),getString(R.string.filter_ramps_for_wheelchairs_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.ramps_for_wheelchairs));  //Rampen für Rollstuhlfahrer
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_barrierfree_water),getString(R.string.filter_barrierfree_water_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.barrier_free_water_access));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_most_ways_fixed),getString(R.string.filter_most_ways_fixed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.most_ways_fixed));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_dog_shower),getString(R.string.filter_dog_shower_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dog_shower));  //Hundedusche
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_dog_meadow),getString(R.string.filter_dog_meadow_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dog_meadow));  //Hundewiese
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_dog_bath),getString(R.string.filter_dog_bath_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.bath_for_dogs));  //Hundebad
                // Both campfire filters stay in AUSSTATTUNG. They are told apart by their
                // filter_campfire_place and filter_campfire_at_pitch resources.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_campfire_place),getString(R.string.filter_campfire_place_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.central_campfire));  //zentrale Feuerstelle
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG, getString(R.string.filter_campfire_at_pitch),getString(R.string.filter_campfire_at_pitch_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.campfire_allowed_at_pitch));  //Freies Feuer am Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_firewood_available),getString(R.string.filter_firewood_available_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.firewood_available));  //Feuerholz erhältlich
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_charcoal_allowed),getString(R.string.filter_charcoal_allowed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.charcoal_grill));  //Holzkohlegrill u. Grillplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_banks_for_tent_camper),getString(R.string.filter_banks_for_tent_camper_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.tables_benches_for_camper));  //Tische/Bänke für Zelter und Camper
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_locks),getString(R.string.filter_locks_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.locker));  //Schiebeschlösser / Aufbewahrungsschränke
                // This is the last AUSSTATTUNG filter. The block ends here and the rental block
                // follows.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.AUSSTATTUNG,getString(R.string.filter_sitting_room),getString(R.string.filter_sitting_room_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sitting_room));  //Aufenthaltsraum


                // These five filters form MIETUNTERKUENFTE, the fifth row, titled by
                // R.string.rental_places and drawn with material_green_400.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.MIETUNTERKUENFTE,getString(R.string.filter_tents),getString(R.string.filter_tents_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.tents_for_rental));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.MIETUNTERKUENFTE,getString(R.string.filter_huts),getString(R.string.filter_huts_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.huts_for_rental));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.MIETUNTERKUENFTE,getString(R.string.filter_mobile_homes_bungalows),getString(R.string.filter_mobile_homes_bungalows_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.mobilehomes_or_bungalows_for_rental));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.MIETUNTERKUENFTE,getString(R.string.filter_appartements_rooms),getString(R.string.filter_appartements_rooms_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.appartments_for_rental));  //Zimmer/Wohnungen
                // This dogs-in-rental filter uses filter_dogs_allowed_in_rental resources. It is
                // separate from the filter_dogs_allowed entry added by the Stellplaetze build.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.MIETUNTERKUENFTE,getString(R.string.filter_dogs_allowed_in_rental),getString(R.string.filter_dogs_allowed_in_rental_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dogs_allowed_in_rental));  //Hunde erlaubt


                // The FREIZEIT block that starts here holds twenty-one bool filters, ending with
                // the cross-country ski entry. It becomes the sixth and last Campingplaetze row,
                // titled by R.string.leisure.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_bath_in_natural_water),getString(R.string.filter_bath_in_natural_water_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.swimming_in_natural_water)); //Baden in natürlichem Gewässer
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_sand_beach),getString(R.string.filter_sand_beach_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sandbeach)); //Sandstrand
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_naturism_beach),getString(R.string.filter_naturism_beach_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.naturism_beach)); //Naturiststrand
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_outdoor_pool),getString(R.string.filter_outdoor_pool_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.swimming_pool_outside)); //Freibad
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_indoor_pool),getString(R.string.filter_indoor_pool_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.indoor_swimming_pool)); //Hallenbad
                // This entry's filter resource, filter_pool, is paired with the
                // outside_swimming_pool resource as its last argument. The outdoor pool entry two
                // lines above pairs filter_outdoor_pool with swimming_pool_outside instead.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_pool),getString(R.string.filter_pool_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.outside_swimming_pool)); //Außenbecken
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_thermal_bath),getString(R.string.filter_thermal_bath_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.thermal_baths)); //Thermalbäder
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_sauna),getString(R.string.filter_sauna_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sauna)); //Sauna
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_table_tennis),getString(R.string.filter_table_tennis_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.table_tennis)); //Tischtennis
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_tennis),getString(R.string.filter_tennis_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.tennis)); //Tennis
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_volleyball),getString(R.string.filter_volleyball_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.volleyball)); //Volleyball
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_horse_riding),getString(R.string.filter_horse_riding_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.horse_riding)); //Reiten
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_minigolf),getString(R.string.filter_minigolf_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.minigolf)); //Minigolf
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_golf),getString(R.string.filter_golf_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.golf)); //Golf
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_surf),getString(R.string.filter_surf_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sail_and_surf)); //Segeln u. Surfen
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_diving),getString(R.string.filter_diving_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dive_station)); //Tauchstation
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_water_slide),getString(R.string.filter_water_slide_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.waterslide)); //Wasserrutsche
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_bicycle_rental),getString(R.string.filter_bicycle_rental_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.bicycle_rental)); //Fahrradverleih
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_boat_rental),getString(R.string.filter_boat_rental_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.boat_rental)); //Bootsverleih
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_skilift),getString(R.string.filter_skilift_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.skilift)); //Skilift
                // Ski-related entries close the FREIZEIT block. No further Campingplaetze filters
                // are added after this line.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.FREIZEIT,getString(R.string.filter_cross_country_ski_run),getString(R.string.filter_cross_country_ski_run_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.cross_country_ski_run)); //Skilanglaiuf


                // The title is set only inside a build branch. When the guard finds the type's
                // filters already held, this method does not call updateAttributes, and the title
                // is not updated here.
                actionBar.updateAttributes(true,getString(R.string.camping_filter));
            }
            else  if(CampingFilters.INSTANCE.state.getListType()== PlaceType.Stellplaetze)   //Stellplätze
            {
                // This STELLPL_UEBERBLICK filter is the first the Stellplaetze build adds, and
                // filtersBuiltFor checks that category for this type. The category must stay
                // present in this build, or each visit would run the branch again. Its four
                // filters form the first Stellplaetze row, which reuses the R.string.common title.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_UEBERBLICK,getString(R.string.filter_dogs_allowed),getString(R.string.filter_dogs_allowed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.dogs_allowed));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_UEBERBLICK,getString(R.string.filter_mobile_homes_allowed),getString(R.string.filter_mobile_homes_allowed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.mobilehomes_allowed));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_UEBERBLICK,getString(R.string.filter_barrierfree_pitch),getString(R.string.filter_barrierfree_pitch_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.barrierfree_pitch));
                // This ends the STELLPL_UEBERBLICK group of four filters. The next group belongs
                // to STELLPL_STELLPLATZ.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_UEBERBLICK,getString(R.string.filter_reservation_possible),getString(R.string.filter_reservation_possible_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.reservation_possible));

                //Stellplatz
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_soil_texture_fixed),getString(R.string.filter_soil_texture_fixed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.ground_texture_fixed));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_soil_texture_partly_fixed),getString(R.string.filter_soil_texture_partly_fixed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.ground_texture_partly_fixed));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_soil_texture_unfixed),getString(R.string.filter_soil_texture_unfixed_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.ground_texture_unfixed));
                // This entry belongs to the STELLPL_STELLPLATZ group, which runs from the
                // fixed-ground filter through the guarded-place filter, eleven filters in all. It
                // becomes the second row, titled by R.string.pitch.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_toilets),getString(R.string.filter_toilets_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.toilets));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_showers),getString(R.string.filter_showers_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.showers));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_lightning_pitch),getString(R.string.filter_lightning_pitch_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.lighting_at_pitch));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_sink),getString(R.string.filter_sink_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sink));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_single_wash_cabines_pitches),getString(R.string.filter_single_wash_cabines_pitches_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.single_washing_cabines));
                // The last argument reuses the washing_machines resource from the Campingplaetze
                // build. The filter and _db resources end in _pitches, so the two filters remain
                // distinct.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_wasch_machines_pitches),getString(R.string.filter_wasch_machines_pitches_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.washing_machines));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_clothes_dryer_pitches),getString(R.string.filter_clothes_dryer_pitches_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.clothes_dryer));
                // The guarded-place filter closes STELLPL_STELLPLATZ. Supply and disposal filters
                // follow.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_STELLPLATZ,getString(R.string.filter_guidance),getString(R.string.filter_guidance_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.guarded_place));
                //Verentsorgung
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_electricity_pitches),getString(R.string.filter_electricity_pitches_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.eletricity));
                // STELLPL_VERENTSORGUNG holds seven filters, starting with electricity, whose last
                // argument reuses the eletricity resource from the Campingplaetze build. This
                // fresh water entry and the next one use different resources:
                // filter_freshwater_support versus filter_freshwater_supply.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_freshwater_support),getString(R.string.filter_freshwater_support_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.fresh_water_available));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_freshwater_supply),getString(R.string.filter_freshwater_supply_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.fresh_water_supply));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_gray_water_supply),getString(R.string.filter_gray_water_supply_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.gray_water_disposal));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_disposal_toiletecassette),getString(R.string.filter_disposal_toiletecassette_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.disposal_toilet_cassette));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_sewage_supply_pitches),getString(R.string.filter_sewage_supply_pitches_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sewage_supply));
                // The garbage disposal filter closes STELLPL_VERENTSORGUNG. Its last argument
                // resource is reused by the Caravanmarkt on-road group with _market filter
                // resources.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_VERENTSORGUNG,getString(R.string.filter_garbage_disposal),getString(R.string.filter_garbage_disposal_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.garbage_disposal));
                //Lage
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_sea),getString(R.string.filter_focus_sea_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.sea));
                // These entries, together with the sea entry just before, form STELLPL_LAGE, eight
                // filters in all. They become the fourth Stellplaetze row, titled by
                // R.string.surrounding_focus.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_lake),getString(R.string.filter_focus_lake_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.lake));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_mountain),getString(R.string.filter_focus_mountain_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.mountain));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_city),getString(R.string.filter_focus_city_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.city));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_river),getString(R.string.filter_focus_river_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.river));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_thermal),getString(R.string.filter_focus_thermal_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.thermal));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_beach),getString(R.string.filter_focus_beach_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.beach));
                // This is the last Stellplaetze filter. Only the title update follows in this
                // branch.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.STELLPL_LAGE,getString(R.string.filter_focus_on_land),getString(R.string.filter_focus_on_land_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.on_land));

                // As in the other branches, the Stellplaetze title is applied only when this build
                // runs.
                actionBar.updateAttributes(true,getString(R.string.pitch_filter));
            }
            else  if(CampingFilters.INSTANCE.state.getListType()== PlaceType.CaravanMarkt)   //Caravanmarkt
            {
                //Caravan Service

                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_repair_caravan),getString(R.string.filter_repair_caravan_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.repair_caravan));
                // This entry belongs to CARAVAN_SERVICE, which holds twelve filters starting with
                // the caravan repair entry. filtersBuiltFor falls back to this category for every
                // type other than the first two, so this group must keep being added first and
                // unconditionally.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_repair_mobile_home),getString(R.string.filter_repair_mobile_home_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.repair_mobile_home));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_accident_repair),getString(R.string.filter_accident_repair_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.accident_repair));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_individual_interior_design),getString(R.string.filter_individual_interior_design_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.individual_interior_design));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_mobile_service_camping),getString(R.string.filter_mobile_service_camping_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.mobile_service_at_pitch));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_gas_check),getString(R.string.filter_gas_check_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.gascheck));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_air_condition_service),getString(R.string.filter_air_condition_service_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.aircondition_service));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_service_inspection),getString(R.string.filter_service_inspection_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.service_inspection));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_car_wash),getString(R.string.filter_car_wash_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.car_wash));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_exterior_cleaning),getString(R.string.filter_exterior_cleaning_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.exterior_cleaning));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_interior_cleaning),getString(R.string.filter_interior_cleaning_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.interior_cleaning));
                // The all-year storage filter closes CARAVAN_SERVICE. The on-road group follows.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE,getString(R.string.filter_allyear_parking),getString(R.string.filter_allyear_parking_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.all_year_storage));

                //ONROAD
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_weekend_available),getString(R.string.filter_weekend_available_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.available_on_weekend));
                // These filters, together with the weekend entry just before, form
                // CARAVAN_SERVICE_ONROAD, six filters in all. Their resources end in _market,
                // while several last arguments reuse resources from the Stellplaetze build.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_electricity_market),getString(R.string.filter_electricity_market_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.electric_supply));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_fresh_water_supply_market),getString(R.string.filter_fresh_water_supply_market_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.trink_water_supply));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_gray_water_disposal_market),getString(R.string.filter_gray_water_disposal_market_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.gray_water_disposal));
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_disposal_toilete_cassette_market),getString(R.string.filter_disposal_toilete_cassette_market_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.disposal_toilet_cassette));
                // This is the last Caravanmarkt filter. Only the title update remains in this
                // branch.
                CampingFilters.INSTANCE.addBoolFilter(CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD,getString(R.string.filter_garbage_disposal_market),getString(R.string.filter_garbage_disposal_market_db),false,  CampingFilters.FilterType.filter_bool,getString(R.string.garbage_disposal));


                // The Caravanmarkt title is set here, and only when this build runs.
                actionBar.updateAttributes(true,getString(R.string.caravanmarket_filter));


            }
        }


        // marks every category that contains at least one enabled filter
        boolean[] viewModes=new boolean[CampingFilters.filter_categories.values().length];

        // The scan covers every filter returned by getFilters(), including those of other place
        // types built earlier in the process. Only the slots of the current type's categories are
        // read below. For example, one enabled FREIZEIT filter sets viewModes[FREIZEIT.ordinal()]
        // to true. Categories with no enabled filter keep Java's default false, and an empty list
        // leaves every slot false.
        for(FilterItem fi:CampingFilters.INSTANCE.getFilters())
        {
            // Several enabled filters in one category just set the same slot to true again. The
            // array records only whether at least one is enabled, not how many.
            if(fi.enabled)
                viewModes[fi.category.ordinal()]=true;
        }


        // The row branches test the stored type again, independently of the build guard. Rows are
        // rebuilt on every onCreate from whatever filters the singleton holds. There are six rows
        // here, in the same order as the category blocks above, with colours stepping from
        // material_green_800 down to material_green_300 and a shared background colour.
        if(CampingFilters.INSTANCE.state.getListType()== PlaceType.Campingplaetze) {
            // Each row asks the singleton for its category's view through buildFilterView, passing
            // this activity. The category's viewModes slot goes in as the last argument. Each row
            // also gets its own interpolator instance from the expandable-layout library's
            // Utils.createInterpolator.
            items.add(new ItemAnimation(getString(R.string.common), R.color.material_green_800, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.AlLGEMEINES), viewModes[CampingFilters.filter_categories.AlLGEMEINES.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.ratings), R.color.material_green_700, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.BEWERTUNG), viewModes[CampingFilters.filter_categories.BEWERTUNG.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.loction_2), R.color.material_green_600, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.LAGE), viewModes[CampingFilters.filter_categories.LAGE.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.equipment), R.color.material_green_500, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.AUSSTATTUNG), viewModes[CampingFilters.filter_categories.AUSSTATTUNG.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.rental_places), R.color.material_green_400, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.MIETUNTERKUENFTE), viewModes[CampingFilters.filter_categories.MIETUNTERKUENFTE.ordinal()]));
            // This is the last Campingplaetze row. Its category must match the one used when the
            // leisure filters were added, or buildFilterView and the viewModes lookup would read a
            // different category.
            items.add(new ItemAnimation(getString(R.string.leisure), R.color.material_green_300, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.FREIZEIT), viewModes[CampingFilters.filter_categories.FREIZEIT.ordinal()]));
        }
        else  if(CampingFilters.INSTANCE.state.getListType()== PlaceType.Stellplaetze)   //Stellplätze
        {
            // There are four Stellplaetze rows, coloured material_green_800 to material_green_500.
            // This first one reuses R.string.common as its title, the same resource as the first
            // Campingplaetze row, but reads the STELLPL_UEBERBLICK category.
            items.add(new ItemAnimation(getString(R.string.common), R.color.material_green_800, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.STELLPL_UEBERBLICK), viewModes[CampingFilters.filter_categories.STELLPL_UEBERBLICK.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.pitch), R.color.material_green_700, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.STELLPL_STELLPLATZ), viewModes[CampingFilters.filter_categories.STELLPL_STELLPLATZ.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.supply_and_disposal), R.color.material_green_600, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.STELLPL_VERENTSORGUNG), viewModes[CampingFilters.filter_categories.STELLPL_VERENTSORGUNG.ordinal()]));
            // This is the last Stellplaetze row. Its position in items is its position on screen
            // under the vertical layout manager.
            items.add(new ItemAnimation(getString(R.string.surrounding_focus), R.color.material_green_500, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.STELLPL_LAGE), viewModes[CampingFilters.filter_categories.STELLPL_LAGE.ordinal()]));
        }
        else  if(CampingFilters.INSTANCE.state.getListType()== PlaceType.CaravanMarkt)   //Caravanmarkt
        {
            // The Caravanmarkt type gets two rows, CARAVAN_SERVICE then CARAVAN_SERVICE_ONROAD,
            // coloured material_green_800 and material_green_700.
            items.add(new ItemAnimation(getString(R.string.service), R.color.material_green_800, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.CARAVAN_SERVICE), viewModes[CampingFilters.filter_categories.CARAVAN_SERVICE.ordinal()]));
            items.add(new ItemAnimation(getString(R.string.on_the_road), R.color.material_green_700, R.color.background_filter_camping, Utils.createInterpolator(Utils.ACCELERATE_DECELERATE_INTERPOLATOR), CampingFilters.INSTANCE.buildFilterView(this, CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD), viewModes[CampingFilters.filter_categories.CARAVAN_SERVICE_ONROAD.ordinal()]));
        }
        // The adapter receives the list only after it is fully built. For a place type outside the
        // three handled branches, the list is empty.
        FilterGroupAdapter mAdapter = new FilterGroupAdapter(items);

        // The adapter is attached last, after the decoration and the layout manager, so the list
        // is laid out with its full rows once it is drawn.
        rv.setAdapter(mAdapter);
    }

    /**
     * Reports whether any held filter belongs to the first category the given type's build adds.
     * The caller treats true as "already built" and skips the build. For example, after a
     * Campingplaetze visit the list holds only Campingplaetze categories. Opening Stellplaetze
     * finds no STELLPL_UEBERBLICK filter, returns false, and its filters are appended beside the
     * existing ones. The method reads only the singleton and changes nothing.
     */
    private static boolean filtersBuiltFor(PlaceType type)
    {
        // Campingplaetze maps to AlLGEMEINES and Stellplaetze to STELLPL_UEBERBLICK. Every other
        // type, not only CaravanMarkt, falls through to CARAVAN_SERVICE. Each mapped category must
        // be the one its build branch always adds, or the check will not match what the build
        // produced.
        CampingFilters.filter_categories first = type == PlaceType.Campingplaetze ? CampingFilters.filter_categories.AlLGEMEINES
                : type == PlaceType.Stellplaetze ? CampingFilters.filter_categories.STELLPL_UEBERBLICK
                : CampingFilters.filter_categories.CARAVAN_SERVICE;
        // A linear scan over every held filter, cut short at the first match. Its cost grows with
        // the number of filters from all place types built so far.
        for(FilterItem fi:CampingFilters.INSTANCE.getFilters())
        {
            // Enum constants are singletons, so == compares categories correctly here.
            if(fi.category==first)
                return true;
        }
        // False is returned when the list is empty or holds no filter in the mapped category.
        // onCreate then runs the build branch for the stored type.
        return false;
    }
}
