/*
 * Integer setting picked in a single-choice dialog built from entries. showChoiceDialog seeds
 * selectedIndex from getValidValue, lists the labels in entries order, and takes over the list's
 * click handling so a tap only moves selectedIndex. OK then copies selectedIndex into value, saves
 * and calls the callback, while Cancel drops the change. selectedIndex holds an entries key, not a
 * list position. Keys in allowedValues show a lock icon and open a pro dialog when tapped.
 */
package app.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;

import app.settings.intsetting.IntSetting;

import app.util.DebugLog;

import java.util.concurrent.atomic.AtomicInteger;

public class SingleChoiceSetting extends IntSetting {
    /**
     * -1 until a dialog opens; each open sets it to the current valid value.
     */
    public AtomicInteger selectedIndex = new AtomicInteger(-1);

    public SingleChoiceSetting(Integer defaultValue, SparseArray<String> entries, int titleResId, int summaryResId) {
        super(defaultValue, entries, titleResId, summaryResId);
    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    public void showChoiceDialog(final Activity activity, final ConfirmCallback callback) {
        // A stored value that is listed in allowedValues falls back to defaultValue here, before
        // it seeds the selection.
        int index = getValidValue();


        final SparseArray entries = this.entries;

        // SparseArray keeps keys in ascending order, so rows follow the keys and row i shows
        // valueAt(i).
        final String[] items = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            String s = (String) entries.valueAt(i);
            items[i] = s;
        }
        // Reset on every open, so a tap left behind by Cancel does not carry over.
        selectedIndex.set(index);
       AlertDialog.Builder builder = new StyledAlertBuilder(activity);
        builder.setTitle(getTitle())
                .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        value = selectedIndex.get();
                        save();
                        if (callback != null)
                            callback.onConfirm();
                    }
                })
                .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), null)
                .setAdapter(new SingleChoiceAdapter(activity, items), null);

        final AlertDialog dialog = builder.create();
        // Must follow create, which builds the list view. Nothing in this handler closes the
        // dialog, so the user can tap several rows before OK.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                String item = items[position];

                // indexOfValue compares with ==, which holds here because items took the very
                // strings from entries.
                int selected = entries.keyAt(entries.indexOfValue(item));
                DebugLog.log("onItemClick selected: ", selected);
                if(!containsValue(selected))
                {
                    // Redrawing rows leaves only the row whose key equals selectedIndex checked.
                    selectedIndex.set(selected);
                    ((SingleChoiceAdapter) parent.getAdapter()).notifyDataSetChanged();

                } else {
                    String message = PoibaseApp.instance.getString(R.string.str_setting_pro_plus);
                    AppUtils.showProDialog(activity, message, true);
                }
            }
        });
        dialog.show();
    }

    public class SingleChoiceAdapter extends ArrayAdapter<String> {
        public SingleChoiceAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_list_item_single_choice, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof CheckedTextView) {
                int selected = entries.keyAt(entries.indexOfValue(getItem(position)));
                DebugLog.log("onItemClick view: ", selected);
                if(containsValue(selected))
                {
                    // Tag 1 marks a view that already has the lock icon and tag 2 one with the
                    // radio indicator, so a recycled view switches icons only when its tag doesn't
                    // fit its row.
                    if (((CheckedTextView) view).getTag() == null || (Integer) ((CheckedTextView) view).getTag() != 1) {



                        // 16 dp in pixels, truncated: density 2.0 gives 32.
                        int  res = (int) (PoibaseApp.instance.getResources().getDisplayMetrics().density*16);

                        Drawable locked;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            locked = PoibaseApp.instance.getResources().getDrawable(R.drawable.lock, null);
                        else
                            locked = PoibaseApp.instance.getResources().getDrawable(R.drawable.lock);

                        locked = scaleDrawable(locked, res, res);


                        ((CheckedTextView) view).setCheckMarkDrawable(locked);

                        ((CheckedTextView) view).setTag(1);
                    }
                } else {

                    if (((CheckedTextView) view).getTag() == null || (Integer) ((CheckedTextView) view).getTag() != 2) {

                        TypedValue placeholder = new TypedValue();
                        PoibaseApp.instance.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, placeholder, true);

                        ( (CheckedTextView) view).setCheckMarkDrawable(placeholder.resourceId);
                        ((CheckedTextView) view).setTag(2);
                    }
                    // Compares keys: with selectedIndex 3, only the row whose entries key is 3 is
                    // checked.
                    if ((selected == (selectedIndex.get()))) {
                        ((CheckedTextView) view).setChecked(true);
                    } else {
                        ((CheckedTextView) view).setChecked(false);
                    }
                }
            }
            return view;
        }
    }

    public final Drawable scaleDrawable(Drawable locked, int width, int height) {

        // Works only for a BitmapDrawable; any other type makes this cast throw
        // ClassCastException.
        Bitmap bm = ((BitmapDrawable) locked).getBitmap();
        bm = Bitmap.createScaledBitmap(bm, width, height, false);
        locked = new BitmapDrawable(PoibaseApp.instance.getResources(), bm);
        return locked;
    }


}
