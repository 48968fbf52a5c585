/*
 * Runnable that shows the localized address-not-found message asynchronously, taking the string
 * from the activity of the given search task.
 */
package app.destinations;

import campingplus.poibase.de.R;

public class AddressNotFoundNotifier implements Runnable {
    public final RouteManager.AddressSearchTask task;
    public AddressNotFoundNotifier(RouteManager.AddressSearchTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        AppUtils.showMessageAsync(task.activity.getString(R.string.address_not_found));
    }
}
