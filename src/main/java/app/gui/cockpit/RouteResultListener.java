/*
 * Receives the routing result for RouteStarter's petrol route. On success it builds the petrol
 * navigator from the first result for the starter's activity. On a disconnected graph or a network
 * error it posts RouteErrorToast to the UI thread. Other errors and progress reports are ignored.
 */
package app.gui.cockpit;

import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;

import java.util.List;

import app.destinations.RouteManager;

public class RouteResultListener implements CoreRouter.Listener
{
    public final RouteStarter starter;

    public RouteResultListener(RouteStarter routeStarter)
    {
        this.starter = routeStarter;
    }

    @Override
    public void onProgress(int arg0)
    {

    }

    @Override
    public void onCalculateRouteFinished(List<RouteResult> routeResult, RoutingError error)
    {
        if (error == RoutingError.NONE)
        {
            // With no error, at least one result is taken to be present, and the first one is
            // used.
            RouteManager.createPetrolNavigator(this.starter.activity, routeResult.get(0).getRoute(), true);
        }
        else if (error == RoutingError.GRAPH_DISCONNECTED || error == RoutingError.NETWORK_COMMUNICATION)
        {
            this.starter.activity.runOnUiThread(new RouteErrorToast(this));
        }
    }
}
