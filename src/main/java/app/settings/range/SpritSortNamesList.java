/*
 * Fills keys 0 to 3 with localized labels; it matches the filter list except that key 0 uses the
 * sprit_sort_none string.
 */
package app.settings.range;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class SpritSortNamesList extends SparseArray<String> {
	
	public SpritSortNamesList(SpritSortSetting setting)
	{
		// Keys rise with each append, so each one is added at the end of the SparseArray.
		append(0, PoibaseApp.instance.getString(R.string.sprit_sort_none));
		append(1, PoibaseApp.instance.getString(R.string.sprit_sort_diesel));
		append(2, PoibaseApp.instance.getString(R.string.sprit_sort_supere5));
		append(3, PoibaseApp.instance.getString(R.string.sprit_sort_supere10));
	}

}
