/*
 * Singleton route radius kept in metres and shown in whole kilometres, created lazily through a
 * holder class; the parent receives 2000, 1000 and 10000.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class RouteRadius extends IntRangeSetting {
	
	public static final class RouteRadiusHolder {
		public static final RouteRadius instance = new RouteRadius();
	}
	
	public static RouteRadius getInstance() {
		return RouteRadiusHolder.instance;
	}
	
	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	private RouteRadius() {
		super(2000, 1000, 10000);
		configure(prefsKey, prefsKeyAlt, "m", R.string.RadiusRouteTitle, R.string.RadiusRouteDescr, "%dkm");
	}
	
	@Override
	public int unboxInt(Integer value) {
		// Truncates: 2000 gives 2, shown as 2km, and 2500 also gives 2.
		return value / 1000;
	}

	@Override
	public Integer normalize(Integer value) {
		return value / 1000;
	}

	@Override
	public Integer boxValue(int value) {
		// Reverses the conversion, so 10 becomes 10000.
		return value * 1000;
	}

}
