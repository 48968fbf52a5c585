/*
 * Singleton single-choice setting whose entries come from EnvironmentZoneLabels. It passes 0 and
 * null to the parent and, without offline access, adds the allowed euro classes as values.
 */
package app.settings.zone;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.settings.ui.SingleChoiceSetting;

import java.util.ArrayList;

public class EnvironmentZoneSetting extends SingleChoiceSetting {

	public static final class EnvironmentZoneHolder {
		public static final EnvironmentZoneSetting instance = new EnvironmentZoneSetting();
	}
	
	public static EnvironmentZoneSetting getInstance() {
		return EnvironmentZoneHolder.instance;
	}
	
	/**
	 * Filled by an instance initializer of an anonymous ArrayList subclass; field initializers run
	 * after super, so the list is ready when the constructor body reads it.
	 */
	public ArrayList<Integer> allowedEuroClasses = new ArrayList<Integer>(
			2) {
		// Euroklassen, die ohne Offline-Zugang noch erlaubt sind.
		{
			add(4);
		}
	};

	private EnvironmentZoneSetting() {
		super(0, null, R.string.EnvironmentZoneTitle, R.string.EnvironmentZoneDesc);
		
		entries = new EnvironmentZoneLabels(this);
		
		// Adds each listed class, here only 4, through addValue.
		if (!AppUtils.isOfflineAccess())
			for (Integer _euroClass : allowedEuroClasses)
				addValue(_euroClass);
	}
}
