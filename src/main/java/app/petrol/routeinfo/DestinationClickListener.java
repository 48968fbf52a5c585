/*
 * Tap handler for one offer section in the petrol info panel that toggles the section's
 * choose-destination row. Opening the row closes an open row in another section, zooms the map to
 * the offer and wires the accept button to a ChooseDestinationClickListener, which reads this
 * object's public fields. Closing the row zooms back to the panel's base route.
 */
package app.petrol.routeinfo;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;

import de.calrenix.poibase.gui.POIbaseMainActivity;

import app.destinations.RouteManager;
import app.poi.model.OfferParser;

public class DestinationClickListener implements View.OnClickListener {
    public final PetrolRouteInfoPanel panel;
    public final LinearLayout section;
    public final FrameLayout infoLayout;
    public final OfferParser.Offer offer;
    public final POIbaseMainActivity activity;
    /**
     * minPrice and maxPrice are the range shown with the section; they go into RouteOrigin when
     * the offer is accepted.
     */
    public final double minPrice;
    public final double maxPrice;

    public DestinationClickListener(PetrolRouteInfoPanel petrolRouteInfoPanel, LinearLayout sec, FrameLayout frame, OfferParser.Offer offer, POIbaseMainActivity activity, double minPrice, double maxPrice) {
        this.panel = petrolRouteInfoPanel;
        this.section = sec;
        this.infoLayout= frame;
        this.offer = offer;
        this.activity = activity;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
    }

    @Override
    public void onClick(View view) {

        LinearLayout destination = (LinearLayout) section.findViewById(R.id.section_choose_dst);
        int meters;
        if (destination.getVisibility() == View.GONE) {
            // This row is still GONE here, so only a row that is open in another section gets
            // closed.
            panel.hideChooseDestination(infoLayout);
            // Without a current route the length counts as 0, which selects the offer-route bounds
            // below.
            if ((RouteManager.currentRoute!=null)&&(RouteManager.currentRoute.getRoute()!=null))
                meters = RouteManager.currentRoute.getRoute().getLength();
            else meters=0;
            Button btnAccept = (Button) destination.findViewById(R.id.btn_choose_dst);
            destination.setVisibility(View.VISIBLE);
            GeoBoundingBox b;
            // An active route longer than 30 m zooms to a 2000 by 2000 box centred on the station;
            // otherwise the view frames the whole route to the offer.
            if (meters>30) {
                b = new GeoBoundingBox(offer.getCoordinate(), 2000, 2000);
            }
            else b=offer.route.getRoute().getBoundingBox();
            // Insets the view by 150 px on each side: a 1080 x 1920 map gives a rect at 150,150 of
            // size 780 x 1620.
            ViewRect rect = new ViewRect(150, 150, activity.getMap().getWidth() - 300, activity.getMap().getHeight() - 300);
            activity.getMap().zoomTo(b, rect, Map.Animation.BOW, -1f);
            btnAccept.setOnClickListener(new ChooseDestinationClickListener(this));
        } else {
            // Closing the row reframes the panel's base route with the same inset.
            destination.setVisibility(View.GONE);
            ViewRect rect = new ViewRect(150, 150, activity.getMap().getWidth() - 300, activity.getMap().getHeight() - 300);
            activity.getMap().zoomTo(panel.route.getBoundingBox(), rect, Map.Animation.BOW, -1f);
        }
    }

}
