/*
 * Inflates the cockpit instruments layout and, once the view exists, replaces the progress
 * drawable of its approach bar with a custom one.
 */
package app.gui.cockpit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

public class CockpitInstrumentsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cockpitinstruments_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressBar progressCurrency = view.findViewById(R.id.approachbar);
        // This is done here rather than in onCreateView because the bar is looked up on the
        // already inflated view.
        progressCurrency.setProgressDrawable(getResources().getDrawable(R.drawable.myprogressbar));
    }
}
