/*
 * Feeds a fixed array of country entries to an Android list or spinner, one row per entry showing
 * its name. Positions equal array indices, so the item id is the index, and indexOfCountry turns
 * an ISO code back into a position to select.
 */
package app.destinations;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CountryAdapter extends ArrayAdapter {

    public Context context;
    public CountryEntry[] countries;

    public CountryAdapter(Context context, int viewId, CountryEntry[] countries) {
        super(context, viewId, countries);
        this.context = context;
        this.countries = countries;
    }

    /**
     * Scans in array order and returns the position of the first entry whose iso equals the code,
     * ignoring case. A null code gives -1 without scanning.
     */
    public int indexOfCountry(String iso) {
        int i = -1;
        if (iso == null) {
            return -1;
        }
        for(CountryEntry country: countries) {
            i++;
            if (country.iso.compareToIgnoreCase(iso) == 0) {
                return i;
            }
        }
        return i;
    }

    @Override
    public int getCount() {
        return countries.length;
    }

    @Override
    public Object getItem(int i) {
        return countries[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Builds a new TextView on every call and ignores convertView, so the closed face always
        // uses dark grey 18dp text.
        TextView textView = new TextView(this.context);
        textView.setTextColor(Color.argb(255, 51, 51, 51));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setText(this.countries[i].name);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The layout passed as viewId must inflate to a TextView, because the superclass view is
        // cast to one here.
        View dropView = super.getDropDownView(position, convertView, parent);
        ((TextView)dropView).setTextColor(Color.BLACK);
        ((TextView)dropView).setText(this.countries[position].name);
        return dropView;
    }
}
