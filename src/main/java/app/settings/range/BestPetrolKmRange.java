/*
 * Singleton integer setting created on the first getInstance through a holder class. It passes 1,
 * 0 and 20 to the parent, uses null preference keys and the unit km, and formats values with %dkm.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class BestPetrolKmRange extends IntRangeSetting {

	public static final class BestPetrolKmRangeHolder {
		public static final BestPetrolKmRange instance = new BestPetrolKmRange();
	}
	
	public static BestPetrolKmRange getInstance() {
		return BestPetrolKmRangeHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	private BestPetrolKmRange() {
		super(1, 0, 20);
		configure(prefsKey, prefsKeyAlt, "km", R.string.RefreshBestPetrolStationsKmTitle, 
				R.string.RefreshBestPetrolStationsKmDescr, "%dkm");
	}

}
