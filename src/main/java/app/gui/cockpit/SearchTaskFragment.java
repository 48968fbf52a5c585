package app.gui.cockpit;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.FallbackPosition;
import app.destinations.GeoUtils;
import app.destinations.LoadingDialog;
import app.poi.model.FavoriteCache;
import app.poi.model.PoiQuery;
import poi.filter.CategoryFilter;

/**
 * A Fragment that loads data asynchronously and reports the results.
 * <p>
 * Fragment lifecycle status (showing or not showing progress dialog) does not
 * affect the fragment instance's ability to run. Usage of setRetainInstance
 * means that the asynchronous task itself is only destroyed when the activity
 * finishes or the task does.
 * <p>
 * Activities using this fragment must implement SearchTaskCallbacks.
 */
public class SearchTaskFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * results back to the Activity.
     */
    public interface SearchTaskCallbacks {
        void onStatusChanged(SearchStatus status);

        void onResultsFound(List<Integer> resultsFound, GeoCoordinate searchLocation);

        FallbackPosition getSearchLocation();

        int getMaxResults();
    }

    public enum SearchStatus {
        SUCCESS, ERROR_INVALID_PLACE
    }

    /**
     * When set, results are limited to favorite ids.
     */
    public boolean useFilter = false;

    public String query;
    public CategoryFilter filter;
    public boolean nearbySearch;
    public boolean routeSearch;
    public SearchTask currentTask;
    public SearchTaskCallbacks callbacks;
    public SearchStatus status;
    public List<Integer> resultIds;
    public ProgressDialog progressDialog;

    /**
     * Hold a reference to the parent Activity so we can report the task's
     * results. The Android framework will pass us a reference to the newly
     * created Activity after each configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
        // Runs again for every new activity after a configuration change. The dialog is rebuilt
        // for the new activity and shown again if a task is still running.
        super.onAttach(activity);
        if (!(activity instanceof SearchTaskCallbacks))
            throw new ClassCastException(activity.toString() + " must implemenet SearchTaskFragment.SearchTaskCallbacks");
        callbacks = (SearchTaskCallbacks) activity;
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.setMessage(getResources().getString(R.string.searching_pois));
        progressDialog.setCancelable(false);
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog.show();
        }
    }

    public static ProgressDialog getProgressDialog(SearchTaskFragment fragment) {
        return fragment.progressDialog;
    }

    public static List getResultIds(SearchTaskFragment fragment) {
        return fragment.resultIds;
    }

    public static String getQuery(SearchTaskFragment fragment) {
        return fragment.query;
    }

    /**
     * Set this fragment to retain its instance; that is, the Android framework
     * will NOT destroy it when the configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Set the callback to null so we don't accidentally leak the Activity
     * instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the departing activity and is dismissed before the reference goes
        // away.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        callbacks = null;
    }

    /**
     * Search for POIs
     */
    public class SearchTask extends AsyncTask<Void, Integer, Void> {
        public final SearchTaskFragment fragment = SearchTaskFragment.this;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            resultIds = new ArrayList<>();
            status = SearchStatus.ERROR_INVALID_PLACE;
        }

        @Override
        protected Void doInBackground(Void... ignoreme) {
            // Without callbacks or a search coordinate nothing is queried. status stays
            // ERROR_INVALID_PLACE.
            final SearchTaskCallbacks cb = callbacks;
            if (cb != null && cb.getSearchLocation() != null && cb.getSearchLocation().coordinate != null) {
                double latitude = cb.getSearchLocation().coordinate.getLatitude();
                double longitude = cb.getSearchLocation().coordinate.getLongitude();
                PoiQuery query = new PoiQuery();
                if (nearbySearch) {
                    // Nearby search asks only for emergency pharmacies, with no search text.
                    query.emergencyPharmacies_ = true;
                } else if (routeSearch) {
                    query.filtersEnabled_ = true;
                    query.searchText = getQuery(SearchTaskFragment.this);
                } else {
                    query.searchText = getQuery(SearchTaskFragment.this);
                }

                // filter is active?
                if (useFilter) {
                    // add all favorite ids
                    List<Integer> favs = FavoriteCache.getFavoriteIds(0);
                    String idList = "";
                    // Builds a comma list: ids 3 and 8 give "3,8" once the trailing comma is cut.
                    // An empty favorite set adds no id filter.
                    for (int id : favs) {
                        idList += id + ",";
                    }
                    if (idList.length() > 0) query.poiId = idList.substring(0, idList.length() - 1);


                }

                // categories selected?
                if (filter != null) {
                    filter.loadCategories();
                    if (!filter.isEmpty()) {
                        query.categoryId = filter.getLoadedIdsString();
                    }
                }
                query.setSortPoint(longitude, latitude);
                // At most 100 results are requested, sorted by distance from the search point.
                query.limit = "100";

                // apply bbox filter?
                int maxResultDistance = cb.getMaxResults();
                // A positive getMaxResults is used as a distance for a bounding box around the
                // search point; zero or less means no box.
                if (maxResultDistance > 0) {
                    Location loc = new Location("newLoc");
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    GeoUtils.Bounds b = GeoUtils.boundingBoxAround(maxResultDistance, loc);
                    query.setBbox(b.minLon, b.maxLon, b.minLat, b.maxLat);

                }
                query.attributes = "latest_up_vote,settings,contact/currently_opened,contact/opening_times";

                // collect the category ids of the results
                final Set<Integer> catIds = new HashSet<>();
                PoibaseApp.instance.getServerClient()
                        .queryPoisEither(query, new OpeningHoursFilter(this, catIds), null, (AccessRules.isExportAllowed() || AccessRules.isOfflineAllowed()) ? false : true);

                // prefetch all POIs of these categories
                if (catIds.size() > 0) {
                    PoiQuery categoryQuery = new PoiQuery();
                    List<Integer> list = new ArrayList<Integer>();
                    list.addAll(catIds);
                    categoryQuery.catId = AppUtils.formatNumberRanges(list);
                    categoryQuery.attributes = "all";
                    categoryQuery.limit = "0";
                    PoibaseApp.instance.getServerClient()
                            .cacheCategories(categoryQuery, new CategoryCacheFilter(this), null);
                }
                status = SearchStatus.SUCCESS;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... something) {
            if (callbacks != null) {
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation reports the current status of this run.
            if (callbacks != null) {
                callbacks.onStatusChanged(status);
            }
        }

        @Override
        protected void onPostExecute(Void ignoreme) {
            // currentTask is cleared so a reattached activity does not show the dialog again for a
            // finished task.
            getProgressDialog(SearchTaskFragment.this).dismiss();
            currentTask = null;
            if (callbacks != null) {
                // Results go out only on success while a search location still exists; otherwise
                // the status is reported.
                if (status == SearchStatus.SUCCESS && callbacks.getSearchLocation() != null) {
                    callbacks.onResultsFound(getResultIds(SearchTaskFragment.this), callbacks.getSearchLocation().getCoordinate());
                } else {
                    callbacks.onStatusChanged(status);
                }
            }
        }
    }
}
