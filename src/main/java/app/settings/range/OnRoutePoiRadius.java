/*
 * Singleton radius setting in metres, created lazily through a holder class. It passes 70, 50 and
 * 500 to the parent and formats values with %dm.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class OnRoutePoiRadius extends IntRangeSetting {

	public static final class OnRoutePoiRadiusHolder {
		public static final OnRoutePoiRadius instance = new OnRoutePoiRadius();
	}

	public static OnRoutePoiRadius getInstance() {
		return OnRoutePoiRadiusHolder.instance;
	}

	public final String prefsKey = null;
	public final String prefsKeyAlt = null;

	private OnRoutePoiRadius() {
		super(70, 50, 500);
		configure(prefsKey, prefsKeyAlt, "m",	R.string.RadiusOnRoutePoisTitle,
												R.string.RadiusOnRoutePoisDescr, "%dm");
	}
}
