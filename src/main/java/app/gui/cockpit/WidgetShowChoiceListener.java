/*
 * OK handler of the overlay visibility dialog. It maps the chosen list index back to the stored
 * overlayWidgetShow code, persists it to default shared preferences and calls postRefresh.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;

import java.util.concurrent.atomic.AtomicInteger;

class WidgetShowChoiceListener implements DialogInterface.OnClickListener {
    private final WidgetItemClickListener parent;
    private final AtomicInteger selected;

    WidgetShowChoiceListener(WidgetItemClickListener parent, AtomicInteger selected) {
        this.parent = parent;
        this.selected = selected;
    }

    public void onClick(DialogInterface dialog, int id) {

        int val = selected.get();
        // Index 0 stays 0, while 1 and 2 become 2 and 3, so this listener never writes 1.
        // WidgetItemClickListener subtracts 1 on the way in.
        if (val > 0) {
            val++;
        }

        AppSettings.overlayWidgetShow = val;
        PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_overlaywidget_show", AppSettings.overlayWidgetShow).apply();
        OptionsFragment.postRefresh(parent.fragment, parent.args);
    }
}
