/*
 * Singleton minutes setting, built on first use through a holder class. It passes 10, 2 and 30 to
 * the parent and formats values like 10 Min.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.typed.IntRangeSetting;

public class BestPetrolMinutesRange extends IntRangeSetting {

	public static final class BestPetrolMinutesRangeHolder {
		public static final BestPetrolMinutesRange instance = new BestPetrolMinutesRange();
	}
	
	public static BestPetrolMinutesRange getInstance() {
		return BestPetrolMinutesRangeHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	private BestPetrolMinutesRange() {
		super(10, 2, 30);
		configure(prefsKey, prefsKeyAlt, "min", R.string.RefreshBestPetrolStationsMinutesTitle,
				R.string.RefreshBestPetrolStationsMinutesDescr, "%d Min.");

		// Without offline access, minValue is set to 10, the same as the first constructor number.
		if (!AppUtils.isOfflineAccess())
			minValue = 10;
	}
}
