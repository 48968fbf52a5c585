/*
 * Accept-button handler for a chosen petrol offer: it clears the drawn petrol layer, stores the
 * offer and its price range as the current route origin, and hands the offer's route to
 * RouteManager with RecalcMode.NO.
 */
package app.petrol.routeinfo;

import android.view.View;

import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.urbanmobility.ErrorCode;

import app.destinations.RouteManager;

public class ChooseDestinationClickListener implements View.OnClickListener {
    public final DestinationClickListener listener;

    public ChooseDestinationClickListener(DestinationClickListener destinationClickListener) {
        this.listener=destinationClickListener;
    }

    @Override
    public void onClick(View view) {
        // clearPetrolRoute(true) sets NOT_LOADED and nulls RouteOrigin.current, so the SELECTED
        // status and the new origin must be set after it.
        listener.panel.clearPetrolRoute(true);
        listener.panel.updateStatus(BasePetrolPanel.State.SELECTED,false);

        RouteOrigin.current = new RouteOrigin(listener.offer, listener.minPrice, listener.maxPrice);
        RoutingError routingError = RoutingError.NONE;
        ErrorCode errorCode = ErrorCode.NONE;
        RouteManager.onRouteCalculated(listener.activity, listener.offer.route.getRoute(), null, RouteManager.RecalcMode.NO);

    }
}
