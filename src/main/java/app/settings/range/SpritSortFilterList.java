/*
 * Fills keys 0 to 3 with localized labels from the application instance: a none entry followed by
 * three fuel types.
 */
package app.settings.range;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class SpritSortFilterList extends SparseArray<String> {

	public SpritSortFilterList(SpritSortSetting setting)
	{
		// Keys rise with each append, so every entry goes straight to the end of the SparseArray.
		append(0, PoibaseApp.instance.getString(R.string.none));
		append(1, PoibaseApp.instance.getString(R.string.sprit_sort_diesel));
		append(2, PoibaseApp.instance.getString(R.string.sprit_sort_supere5));
		append(3, PoibaseApp.instance.getString(R.string.sprit_sort_supere10));
	}
	
}
