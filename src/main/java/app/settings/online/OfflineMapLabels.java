/*
 * Label table for the online/offline choice that holds only the offline map entry, under key 0x01.
 */
package app.settings.online;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class OfflineMapLabels extends SparseArray<String> {
    public OfflineMapLabels() {
        super();
        append(0x01, PoibaseApp.instance.getString(R.string.OnlineOfflineOfflineMap));
    }
}
