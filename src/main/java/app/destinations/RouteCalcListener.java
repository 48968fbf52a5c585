/*
 * Receives the progress and result of a route calculation started by RouteCalcTask and decides the
 * next step. When the environment zone setting is 4 or 104, environmental zones crossed by the
 * route are added to exclusion lists shared across calls, and the same plan is recalculated with
 * this listener until no new zone appears. If excluding zones disconnects the route, the aborted
 * flag is set and one more calculation runs with a single fixed exclusion id. Final results go to
 * the task's callback or to RouteManager, and some failures retry through
 * RouteManager.calculateRoute.
 */
package app.destinations;

import android.text.TextUtils;

import campingplus.poibase.de.R;

import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.RoutingZone;

import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import app.settings.zone.EnvironmentZoneSetting.EnvironmentZoneHolder;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RouteCalcListener implements CoreRouter.Listener{
    public final RouteCalcTask task;
    /**
     * Once set, both zone branches are skipped on every later callback, and the result goes
     * straight to final handling.
     */
    public final AtomicBoolean aborted;
    /**
     * Zone ids to avoid; the list grows across repeated calculations of the same task. zoneNames
     * grows in step with it and feeds the user messages.
     */
    public final List excludedZoneIds;
    public final List zoneNames;

    public RouteCalcListener(RouteCalcTask task, AtomicBoolean aborted, List excludedZoneIds, List zoneNames) {
        this.task = task;
        this.aborted = aborted;
        this.excludedZoneIds = excludedZoneIds;
        this.zoneNames = zoneNames;
    }

    @Override
    public void onProgress(int percent) {
        // statusView is optional, and without it no percentage is shown.
        if(task.statusView != null){
            task.statusView.setText((percent) + "%");
            task.statusView.postInvalidate();
        }
        new StringBuilder("route calc: ").append(percent).toString();
    }

    @Override
    public void onCalculateRouteFinished(List<RouteResult> routeResult, RoutingError error) {
        // Only the first route result is examined.
        if(aborted.get() == false && error == RoutingError.NONE && routeResult.size() > 0){
            Route result = routeResult.get(0).getRoute();
            List<RoutingZone> zones = result.getRoutingZones();
            boolean replan = false;
            boolean zoneIgnored = false;
            if(zones != null && zones.size() > 0 && (EnvironmentZoneHolder.instance.getValidValue() == 4 || EnvironmentZoneHolder.instance.getValidValue() == 104)){
                for(RoutingZone next : zones){
                    if(next.getType() != RoutingZone.Type.ENVIRONMENTAL){
                        continue;
                    }
                    // If an already excluded zone shows up again, the loop stops. No replan
                    // happens, and zoneIgnored also suppresses the notice below.
                    if(excludedZoneIds.contains(next.getId())){
                        zoneIgnored = true;
                        break;
                    }
                    if(replan == false)
                        replan = true;
                    excludedZoneIds.add(next.getId());
                    zoneNames.add(next.getName());
                }
                // For example, the first result crosses zones A and B. Both are added, the plan is
                // recalculated excluding them, and this method runs again with the new result.
                if(replan && zoneIgnored == false){
                    RouteOptions new_options = task.plan.getRouteOptions();
                    new_options.excludeRoutingZones(excludedZoneIds);
                    task.plan.setRouteOptions(new_options);
                    RouteManager.coreRouter.calculateRoute(task.plan, this);
                    // Returning here keeps coreRouter set and delivers nothing for the discarded
                    // route.
                    return;
                }
            }
            // The avoided zones are listed once replanning settles, unless the task is silent, the
            // notice was dismissed before, or a repeated zone was seen.
            if(task.silent == false && AppSettings.zoneNoticeDismissed.get() == false && zoneIgnored == false && zoneNames.size() > 0){
                ConfirmDialog dlg = new ConfirmDialog(task.activity,
                        new StringBuilder("Folgende Umweltzonen werden umfahren: <br/><br/>").append(TextUtils.join("<br/>", zoneNames)).toString()
                        , ConfirmDialog.DialogButtons.oneButton);
                // The don't-show option starts checked. ZoneNoticeCallback stores whatever value
                // onPositive receives.
                dlg.dontShowChecked = true;
                dlg.setDontShowText(PoibaseApp.instance.getString(R.string.dont_show_any_more));
                dlg.positiveText="OK";
                dlg.listener =  new ZoneNoticeCallback(this);
                dlg.show();
            }

        }
        else if(aborted.get() == false && error == RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS && zoneNames.size() > 0){
            if(task.silent == false){
                AppUtils.showMessageAsync(new StringBuilder("Die Strecke konnte nicht um eine Umweltzone herum geplant werden. Die folgenden " +
                            "Umweltzonen werden passiert: <br/><br/>").append(TextUtils.join("<br/>", zoneNames)).toString()
                        );
            }
            // The flag is set before recalculating, so the next callback ignores zones and falls
            // through to final handling.
            aborted.set(true);
            RouteOptions new_options = task.plan.getRouteOptions();
            // The plan's zone exclusions are set to this one-element list, and the route is
            // calculated again with this listener.
            List faked = new ArrayList(1);
            faked.add("39238923892381");
            new_options.excludeRoutingZones(faked);
            task.plan.setRouteOptions(new_options);
            RouteManager.coreRouter.calculateRoute(task.plan, this);
            return;
        }

        // Every final outcome passes here, and the router reference is released before results are
        // dispatched.
        RouteManager.coreRouter = null;
        if(task.statusView != null) {
            if(task.activity instanceof POIbaseMainActivity)
                task.statusView.setText(R.string.search_dest);
            else
                task.statusView.setText(R.string.set_destination);
        }
        // Without a status view RouteManager.calculateRoute showed the progress dialog instead.
        else if(task.activity instanceof BaseActivity) {
            ((BaseActivity) task.activity).toggleProgressDialog(false);
        }
        if((error == RoutingError.NONE) && routeResult.get(0).getRoute() != null){
            // On success the whole result list goes to the task's callback, or to RouteManager
            // when no callback was given.
            if(task.callback == null){
                RouteManager.onRouteResult(task.activity, routeResult, error, null, null, task.mode);
            }
            else{
                task.callback.onRouteResult(task.activity, routeResult, error, null, null, task.mode);
            }
        }
        //if route calculation failed give a HINT to the User!
        else {
            // While task.attempt is below 3 (0, 1 or 2), a network error with offline access
            // announces offline routing and re-runs the plan via RouteManager.calculateRoute with
            // the value 4.
            if(error == RoutingError.NETWORK_COMMUNICATION && task.attempt < 3 && AppUtils.isOfflineAccess()){
                if(task.activity != null)
                {
                    task.activity.runOnUiThread(new OfflineRoutingToast(this));
                }
                RouteManager.calculateRoute(task.activity, task.plan, 4, task.callback, task.mode, task.silent);

            }
            else if(error == RoutingError.GRAPH_DISCONNECTED && task.attempt < 3)
            {
                if(task.activity != null)
                {
                    task.activity.runOnUiThread(new OnlineRoutingToast(this));
                }
                RouteManager.calculateRoute(task.activity, task.plan, 3, task.callback, task.mode, task.silent);
                return;

            }
            else if(error == RoutingError.NETWORK_COMMUNICATION && !AppUtils.isOfflineAccess()){
                if (task.activity != null) {
                    task.activity.runOnUiThread(new RoutingNeedsProToast(this));
                }
                if(task.callback != null){
                    task.callback.onRouteResult(task.activity, routeResult, error, null, null, task.mode);
                }
            }
            else{

                // All remaining failures land here, including retries once attempt reaches 3. They
                // show the failure toast and notify the callback if present.
                if (task.activity != null) {
                    task.activity.runOnUiThread(new RouteFailedToast(this));
                }
                if(task.callback != null){
                    task.callback.onRouteResult(task.activity, routeResult, error, null, null, task.mode);
                }
                new StringBuilder("Routenfehler: ").append(error.name()).toString();
            }
        }
    }

}
