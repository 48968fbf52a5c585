/*
 * Turns offer JSON into Offer objects and holds a route summary type. parseOffer fills an Offer
 * field by field, and an Offer looks up its product POI on demand through the app's server client,
 * with ProductCallback writing the found POI back into the offer's product field. Offer and
 * RouteTotals are inner classes, so creating one needs an OfferParser instance.
 */
package app.poi.model;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapRoute;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.poi.core.model.Poi;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class OfferParser
{
    public Offer parseOffer(JSONObject joffer) {
        Offer offer = new Offer();
        // Fields are read in order; if one is missing or mistyped the trace is printed and the
        // offer is returned with earlier fields set and the rest at defaults, e.g. a missing price
        // leaves price and costWithDistance at 0.
        try {
            offer.mdmId = joffer.getString("mdm_id");
            offer.priceDate = AppUtils.parseDateTime(joffer.getString("priceDate"));
            offer.price = joffer.getDouble("price");
            offer.costWithDistance = joffer.getDouble("costWithDist");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offer;
    }

    public class RouteTotals {
        public double totalCost;
        public double totalFee;
        public double totalTime;
        public double totalDistance;
        public ArrayList<Offer> offers;
        public ArrayList<Offer> routes;
        public ArrayList<Offer> alternatives;
        public double startCost;
        public double endCost;
        public double minCost;
        public double maxCost;

        public int count;
    }

    public class Offer
    {
        public String mdmId;
        public double price;
        public double costWithDistance;
        /**
         * Starts at 0x7FFFFFFF, the largest int value, 2147483647.
         */
        public double minCost = 0x7FFFFFFF;
        public Date priceDate = null;
        public MapRoute route = null;
        public int routeIndex = -1;
        public int legIndex = -1;
        public boolean valid  = true;
        public Poi product  = null;

        public GeoCoordinate getCoordinate() {
            if(getProduct()!= null)
                return getProduct().getCoordinate();
            return null;
        }

        public Poi getProduct() {
            // A query is issued only while no product is set; once ProductCallback has stored one,
            // later calls return it without querying again.
            if(this.product == null) {
                // query the poi with this offer's mdm id in the fixed category
                PoiQuery request = new PoiQuery();
                request.categoryId = Integer.toString(167896);
                request.setLabel(this.mdmId);
                PoibaseApp.instance.getServerClient().queryLocalPois(request, new ProductCallback(this), null);
            }
            // Returns whatever product is set when queryLocalPois returns; if the callback has not
            // delivered a POI by then, this is null.
            return this.product != null ? this.product : null;
        }
    }
}
