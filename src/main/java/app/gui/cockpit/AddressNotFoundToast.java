package app.gui.cockpit;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import de.calrenix.poibase.app.PoibaseApp;

/**
 * {@link Runnable} that shows a message that no address was found
 */
public class AddressNotFoundToast implements Runnable {

    public AddressNotFoundToast(Object address) {
    }

    @Override
    public void run() {
        AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.address_not_found));
    }
}
