/*
 * Handles a tap on an address search result. results and items are parallel lists: the DialogItem
 * gives the title and detail, and the Poi at the same position gives the coordinate. The pick is
 * saved to the destination history and then shown through RouteManager.showSearchResult.
 */
package app.destinations;

import android.view.View;
import android.widget.AdapterView;

import app.destinations.ListDialog.DialogItem;
import app.poi.core.model.Poi;

import de.calrenix.poibase.gui.CockpitActivity;

import java.util.ArrayList;

public class SearchResultClickListener implements AdapterView.OnItemClickListener {
    public final RouteManager.AddressSearchTask owner;
    public final ArrayList results;
    public final ArrayList items;

    public SearchResultClickListener(RouteManager.AddressSearchTask owner, final ArrayList results, ArrayList items) {
        this.owner = owner;
        this.results = results;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        final String title = ((DialogItem) results.get(position)).title;
        int priority = 0;
        // A result whose externalId is exactly -1_disc gets priority Integer.MAX_VALUE; all others
        // get 0.
        if (((Poi) items.get(position)).externalId!=null && ((Poi) items.get(position)).externalId.compareTo("-1_disc")==0 ) {
            priority = Integer.MAX_VALUE;
        }

        //save the selected address in the database
        DestinationDbHelper helper = new DestinationDbHelper(owner.activity);
        // Longitude comes before latitude here, and the stored address is the title and detail
        // joined by a newline.
        DestinationDbHelper.Destination d = helper.createDestination(((Poi) items.get(position)).getCoordinate().getLongitude(), ((Poi) items.get(position)).getCoordinate().getLatitude(), title + "\n" + ((DialogItem) results.get(position)).detail, System.currentTimeMillis());
        helper.saveDestination(d);
        //route to the coordinates of the selected result
        RouteManager.showSearchResult(owner.activity, owner.map, owner.mapContainer, ((Poi) items.get(position)).getCoordinate(), title, priority, !(owner.activity instanceof CockpitActivity), RouteManager.RecalcMode.YES);

    }
}
