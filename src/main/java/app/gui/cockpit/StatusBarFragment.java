package app.gui.cockpit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import campingplus.poibase.de.R;

/**
 * One-line status message added into the status bar container by GeoUtils.showStatusBar. The
 * text may be set before the view exists; it is shown once the view is made.
 */
public class StatusBarFragment extends Fragment {
    /**
     * Null whenever no view exists: before onCreateView and after onDestroyView. Check it before
     * touching the view.
     */
    public View view;
    public String text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.statusbar_fragment, container, false);
        // A null text leaves the layout's own text. Text set after the view exists needs its own
        // update of status_txt.
        if (text != null) {
            TextView txt = (TextView) view.findViewById(R.id.status_txt);
            txt.setText(text);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
}
