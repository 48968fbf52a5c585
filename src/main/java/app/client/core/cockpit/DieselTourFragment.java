package app.client.core.cockpit;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.ProVersionFragment;

/**
 * One page of the diesel tour (TourDiesel). It shows like a Pro teaser page, with the three
 * diesel-ban pages in place of the Pro ones; a message passed as "param2" still comes first.
 */
public class DieselTourFragment extends ProVersionFragment {

    public DieselTourFragment() {
        // Drops the Pro teasers so only the three diesel pages remain; PoibaseApp.instance must
        // exist before this fragment is constructed.
        teasers.clear();
        teasers.add(new Teaser(PoibaseApp.instance.getString(R.string.diesel_ban_info), "", -1));
        teasers.add(new Teaser(PoibaseApp.instance.getString(R.string.diesel_ban), "", -1));
        teasers.add(new Teaser(PoibaseApp.instance.getString(R.string.diesel_bans), PoibaseApp.instance.getString(R.string.diesel_activate_setting_now), -1));
    }
}
