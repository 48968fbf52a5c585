/*
 * Singleton radius setting in metres, created lazily through a holder class. It passes 250, 150
 * and 400 to the parent and formats values with %dm.
 */
package app.settings.range;

import campingplus.poibase.de.R;

import app.settings.typed.IntRangeSetting;

public class HighwayPoiRadius extends IntRangeSetting {
	
	public static final class HighwayPoiRadiusHolder {
		public static final HighwayPoiRadius instance = new HighwayPoiRadius();
	}
	
	public static HighwayPoiRadius getInstance() {
		return HighwayPoiRadiusHolder.instance;
	}
	
	public final String prefsKey = null;
	public final String prefsKeyAlt = null;
	
	private HighwayPoiRadius() {
		super(250, 150, 400);
		configure(prefsKey, prefsKeyAlt, "m", R.string.RadiusHighwayPoisTitle, 
				R.string.RadiusHighwayPoisDescr, "%dm");
	}
	
}
