/*
 * Labels two zone choices: key 0 for not using zones and key 4 for the Euro 4 car class, with
 * texts from app resources.
 */
package app.settings.zone;

import android.util.SparseArray;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

public class EnvironmentZoneLabels extends SparseArray<String> {

	public EnvironmentZoneLabels(EnvironmentZoneSetting setting)
	{
		append(0, PoibaseApp.instance.getString(R.string.EnvironmentZoneDontUse));
		append(4, PoibaseApp.instance.getString(R.string.EnvironmentZonePKWEuro4));
	}
	
}
