/*
 * Item click handler for a multi-choice list. It maps the tapped label back to its entries key,
 * then either flips that key's flag in the setting's selectedBits and redraws the list, or, for a
 * key in allowedValues, shows a pro dialog instead.
 */
package app.settings.ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;

import app.util.DebugLog;

public class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final MultiChoiceSetting setting;
    public final String[] items;
    public final SparseArray entries;
    public final Activity activity;

    public ListItemClickListener(MultiChoiceSetting setting, String[] items, SparseArray entries, Activity activity) {
        this.setting = setting;
        this.items = items;
        this.entries = entries;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
        String item = items[position];
        // indexOfValue compares with ==, so items must hold the same String instances as entries;
        // if two keys share one label, only one key is found.
        int selected = entries.keyAt(entries.indexOfValue(item));
        DebugLog.log("onItemClick selected: ", selected);
        // Listed keys count as locked, and the selection is left unchanged for them.
        if(!setting.containsValue(selected))
        {
            // The flag is set to the opposite of what hasFlag reports, so each tap flips it. The
            // change reaches value only when SaveClickListener copies selectedBits.
            setting.selectedBits.set(GeoUtils.setFlag(setting.selectedBits.get(),
                    selected, !GeoUtils.hasFlag(setting.selectedBits.get(), selected)));
            // the built text is not used any further
            String selectedText = "value selected: " + setting.selectedBits.get();
            ((MultiChoiceSetting.MultiChoiceAdapter) parent.getAdapter()).notifyDataSetChanged();

        } else {
            String message = PoibaseApp.instance.getString(R.string.str_setting_pro_plus);
            AppUtils.showProDialog(activity, message, true);
        }
    }
};
