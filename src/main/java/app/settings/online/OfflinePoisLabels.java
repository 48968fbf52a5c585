/*
 * Label table for the online/offline choice with both entries: offline POIs under key 0x02 and
 * offline map under key 0x01.
 */
package app.settings.online;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class OfflinePoisLabels extends SparseArray<String> {
    public OfflinePoisLabels() {
        super();
        append(0x02, PoibaseApp.instance.getString(R.string.OnlineOfflineOfflinePois));
        // SparseArray.append with a key below the last one falls back to a sorted insert, so 0x01
        // still comes first when the labels are iterated.
        append(0x01, PoibaseApp.instance.getString(R.string.OnlineOfflineOfflineMap));
    }
}
