/*
 * Reacts to the answer of a confirmation dialog by saving AppSettings.tertiaryFlag256 and, on a
 * positive answer, opening OptionsDetailsActivity. Both answers finish by setting
 * PoibaseApp.proMode to false.
 */
package app.gui.cockpit;

import android.content.Intent;

import app.destinations.ConfirmDialog;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;
import de.calrenix.poibase.gui.POIbaseMainActivity;

public class DieselSettingsListener implements ConfirmDialog.ConfirmListener {
  public final POIbaseMainActivity activity;

  public DieselSettingsListener(POIbaseMainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPositive(Boolean storeChoice) {
    AppSettings.tertiaryFlag256.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);
    Intent intent = new Intent(activity.getBaseContext(), OptionsDetailsActivity.class);
    // The start flag is stored as the string "true", not as a boolean extra, next to the int item
    // index 13.
    intent.putExtra("ITEM", 13);
    intent.putExtra("startDieselSettings", "true");
    activity.startActivity(intent);
    PoibaseApp.proMode = false;
  }

  @Override
  public void onNegative(Boolean storeChoice) {
    // storeChoice is unboxed here, so it must not be null; a false choice leaves the flag
    // unchanged.
    if (storeChoice) {
      AppSettings.tertiaryFlag256.setValue(true, AppSettings.SaveMode.SET_AND_SAVE);
    }
    PoibaseApp.proMode = false;
  }
}
