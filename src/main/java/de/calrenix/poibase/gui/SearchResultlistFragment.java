/*
 * Builds the search-result list from POI ids passed in the hosting SearchResultActivity's intent.
 * It prepares an adapter but does not attach it. onAttach stores the activity both as the result
 * activity and as FragmentViewCreatedListener. onCreateView inflates the layout, keeps the
 * ExpandableListView and notifies the listener. onActivityCreated then resolves a reference
 * position and creates one RouteItem per id, with a price taken from the route cache. The host
 * calls bindAdapter afterwards to attach the adapter built there.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

import de.calrenix.poibase.services.PoiwarnerService;

import poi.cache.CacheManager;
import app.destinations.FallbackPosition;
import app.gui.cockpit.SearchResultAdapter;
import app.poi.core.model.Poi;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SearchResultlistFragment extends Fragment {
    public FragmentViewCreatedListener listener;
    public SearchResultActivity resultActivity;
    public FallbackPosition position;
    public SearchResultAdapter adapter;
    public ExpandableListView listView;
    public ArrayList<SearchResultAdapter.RouteItem> entries;
    public View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Unchecked cast: a host that is not a SearchResultActivity throws ClassCastException
        // here, before the listener check runs.
        resultActivity = (SearchResultActivity) activity;

        // Make sure the container activity implements the listener interface.
        try {
            listener = (FragmentViewCreatedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentViewCreated");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        resultActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.searchresultlist_fragment, container, false);
        listView = (ExpandableListView) rootView.findViewById(R.id.list);
        listener.onFragmentViewCreated(rootView);
        return rootView;
    }

    /**
     * Returns the view stored in onCreateView.
     */
    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = resultActivity.getIntent().getExtras();
        if (resultActivity == null || resultActivity.getIntent() == null ||
                params == null) return;
        // Each id in the poiids list becomes one row, in list order.
        List<Integer> searchResults = params.getIntegerArrayList("poiids");
        // The last GPS fix is the default position.
        Location gpsPos = PoiwarnerService.findLastLocation();
        if (gpsPos != null)
            position = new FallbackPosition(gpsPos.getLatitude(), gpsPos.getLongitude());
        // Because && binds tighter than ||, the intent's selected position replaces the GPS fix
        // whenever both lat and lon extras exist. Without a fix and without those extras, the
        // default extras give position 0,0.
        if (position == null || resultActivity.getIntent().hasExtra("selectedpositionLat") && resultActivity.getIntent().hasExtra("selectedpositionLon"))
            position = new FallbackPosition(resultActivity.getIntent().getDoubleExtra("selectedpositionLat", 0), resultActivity.getIntent().getDoubleExtra("selectedpositionLon", 0));

        entries = new ArrayList<SearchResultAdapter.RouteItem>(searchResults.size());
        SearchResultAdapter.RouteItem routeItem;
        // An id whose POI is missing from the route cache still gets a row, keeping the
        // RouteItem's default price.
        for (Integer poiId : searchResults) {
            routeItem = new SearchResultAdapter.RouteItem();
            routeItem.poiId = poiId;
            Poi poi = CacheManager.routeCache.getPoi(poiId);
            if (poi != null) {
                routeItem.price = poi.getNumericLabel();
                if (AppSettings.pricePerTankFilling.isEnabled()) {
                    // Only prices above -1 are scaled, by the tank size, then rounded. Example:
                    // 1.659 × 50 = 82.95 rounds to 83.
                    if (routeItem.price > -1F)
                        routeItem.price = (Math.round(routeItem.price * AppSettings.tankFillingSize));
                }
            }
            entries.add(routeItem);
        }
        adapter = new SearchResultAdapter(resultActivity, entries, position);
    }

    public FallbackPosition getPosition() {
        return position;
    }

    /**
     * Requires listView from onCreateView and adapter from onActivityCreated, so call it only
     * after both have run.
     */
    public void bindAdapter() {
        listView.setAdapter(adapter);
    }

    public interface FragmentViewCreatedListener {
        public void onFragmentViewCreated(View listFragment);
    }
}
