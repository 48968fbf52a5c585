/*
 * Singleton interval setting, created on first getInstance through a holder class. The parent
 * receives 300, 60 and 300 with the unit s, and the three overrides convert between seconds and
 * whole minutes.
 */
package app.settings.sync;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.typed.IntRangeSetting;

/**
 * Stellt die Wartezeit fuer Neuladen dar; gespeichert wird sie in Sekunden, angezeigt in Minuten.
 */
public class UpdateIntervalSetting extends IntRangeSetting {

	public static final class UpdateIntervalHolder {
		public static final UpdateIntervalSetting instance = new UpdateIntervalSetting();
	}
	
	public static UpdateIntervalSetting getInstance() {
		return UpdateIntervalHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	public UpdateIntervalSetting() {
		super(300, 60, 300);
		configure(prefsKey, prefsKeyAlt, "s", R.string.UpdateIntervalReloadTitle, R.string.UpdateIntervalReloadDescr, "%d Min.");

		// Without offline access, minValue becomes 300, equal to the other two constructor
		// numbers.
		if (!AppUtils.isOfflineAccess())
			minValue = 300;
	}
	
	@Override
	public int unboxInt(Integer value) {
		// Integer division: 300 gives 5, shown as 5 Min., while 90 gives 1.
		return value / 60;
	}

	@Override
	public Integer normalize(Integer value) {
		return value / 60;
	}

	@Override
	public Integer boxValue(int value) {
		// Inverse conversion, so 5 becomes 300.
		return value * 60;
	}
}
