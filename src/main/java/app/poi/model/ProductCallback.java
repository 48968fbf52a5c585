/*
 * Listener that writes each delivered POI into its offer's product field and returns true from
 * both callbacks, ignoring page info.
 */
package app.poi.model;

import app.poi.core.model.Poi;

public class ProductCallback implements PoiServerClient.PoiResultListener
{
    public final OfferParser.Offer offer;

    public ProductCallback(OfferParser.Offer offer)
    {
        this.offer = offer;
    }

    @Override public boolean onPoi(Poi poi, Object context)
    {
        // With several results each call overwrites the previous one, so the last POI delivered
        // wins.
        offer.product = poi;
        return true;
    }

    @Override public boolean onPageInfo(int totalCountInDb, int offset, int limit, String query, Object context)
    {
        return true;
    }
}
