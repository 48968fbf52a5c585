/*
 * Search radius kept in metres but shown and entered in whole kilometres through the three
 * overrides; unlike its siblings, the constructor is public.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.typed.IntRangeSetting;

public class PoiSearchRadius extends IntRangeSetting {
	
	public static final class PoiSearchRadiusHolder {
		public static final PoiSearchRadius instance = new PoiSearchRadius();
	}

	public static PoiSearchRadius getInstance() {
		return PoiSearchRadiusHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;

	public PoiSearchRadius() {
		super(5000, 1000, 30000);
		
		configure(
			prefsKey,
			prefsKeyAlt,
			"m", 
			R.string.SettingRadiusPoisTitle, 
			R.string.SettingRadiusPoisDescr,
			"%dkm"
		);

		// Without offline access, maxValue becomes 15000, which shows as 15km.
		if (!AppUtils.isOfflineAccess())
			maxValue = 15000;
	}
	
	@Override
	public int unboxInt(Integer value) {
		// Integer division truncates: 5000 gives 5, shown as 5km, and 1500 gives 1.
		return value / 1000;
	}

	@Override
	public Integer normalize(Integer value) {
		return value / 1000;
	}

	@Override
	public Integer boxValue(int value) {
		// Turns a kilometre count back into metres, for example 5 into 5000.
		return value * 1000;
	}

}
