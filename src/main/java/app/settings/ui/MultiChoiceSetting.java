/*
 * Integer setting whose value is a set of flags, one per entries key, picked in a multiple-choice
 * list. selectedBits holds the working selection while the list is shown. ListItemClickListener
 * flips flags in it, and SaveClickListener copies it into value and saves. MultiChoiceAdapter
 * draws each row from entries and selectedBits, showing a scaled lock icon for keys in
 * allowedValues and a normal check box for the rest.
 */
package app.settings.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.GeoUtils;

import app.settings.intsetting.IntSetting;

import app.util.DebugLog;

import java.util.concurrent.atomic.AtomicInteger;

public class MultiChoiceSetting extends IntSetting {
    /**
     * Starts with no flags set.
     */
    public AtomicInteger selectedBits = new AtomicInteger(0);



    public MultiChoiceSetting(Integer defaultValue, SparseArray<String> entries, int titleResId, int summaryResId) {
        super(defaultValue, entries, titleResId, summaryResId);
    }





    public class MultiChoiceAdapter extends ArrayAdapter<String> {
        public MultiChoiceAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_list_item_multiple_choice, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof CheckedTextView) {
                // Turns the row label back into its entries key with the same identity lookup as
                // ListItemClickListener.
                int selected = entries.keyAt(entries.indexOfValue(getItem(position)));
                DebugLog.log("onItemClick view: ", selected);
                if(containsValue(selected))
                {
                    // Tag 1 marks a view whose check-mark drawable is already set, so recycled
                    // views skip loading and scaling the icon again.
                    if (((CheckedTextView) view).getTag() == null || (Integer) ((CheckedTextView) view).getTag() != 1) {



                        // 16 dp in pixels, truncated: density 2.0 gives 32 and density 1.5 gives
                        // 24.
                        int  res = (int) (PoibaseApp.instance.getResources().getDisplayMetrics().density*16);

                        Drawable locked;

                        // getDrawable with a theme argument exists from API 21; older devices use
                        // the one-argument form.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            locked = PoibaseApp.instance.getResources().getDrawable(R.drawable.lock, null);
                        else
                            locked = PoibaseApp.instance.getResources().getDrawable(R.drawable.lock);

                        locked = scaleDrawable(locked, res, res);


                        ((CheckedTextView) view).setCheckMarkDrawable(locked);

                        ((CheckedTextView) view).setTag(1);
                    }
                } else {

                    if (((CheckedTextView) view).getTag() == null || (Integer) ((CheckedTextView) view).getTag() != 1) {

                        TypedValue placeholder = new TypedValue();
                        // Resolves the theme's standard multiple-choice check mark to a resource
                        // id.
                        PoibaseApp.instance.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, placeholder, true);

                        ( (CheckedTextView) view).setCheckMarkDrawable(placeholder.resourceId);
                        ((CheckedTextView) view).setTag(1);
                    }
                    // Only unlocked rows reach this, and they mirror selectedBits.
                    if (GeoUtils.hasFlag(selectedBits.get(), selected)) {
                        ((CheckedTextView) view).setChecked(true);
                    } else {
                        ((CheckedTextView) view).setChecked(false);
                    }
                }
            }
            return view;
        }
    }

    public static interface Callback {

    }

    /**
     * Callback declares no methods, so these hooks belong to this class alone; onConfirm does
     * nothing.
     */
    public static class EmptyCallback implements Callback {
        public void onConfirm() {

        }

        // always throws a NullPointerException
        public void onCancel() {
            throw null;
        }
    }

    public final Drawable scaleDrawable(Drawable locked, int width, int height) {

        // Works only for a BitmapDrawable; any other drawable type makes this cast throw
        // ClassCastException.
        Bitmap bm = ((BitmapDrawable) locked).getBitmap();
        // filter false scales without smoothing.
        bm = Bitmap.createScaledBitmap(bm, width, height, false);
        locked = new BitmapDrawable(PoibaseApp.instance.getResources(), bm);
        return locked;
    }
}
