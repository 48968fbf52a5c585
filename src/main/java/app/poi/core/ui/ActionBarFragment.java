package app.poi.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

/**
 * The cockpit's action bar, put into its frame again each time the cockpit hides or shows the
 * bar. It asks its activity whether the bar is hidden and tells it when the bar is back.
 */
public class ActionBarFragment extends Fragment {

    /**
     * Implemented by the activity that holds the bar.
     */
    public interface ActionBarListener {
        boolean isActionBarHidden();

        void onActionBarReset();
    }

    public ActionBarListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves it null, and onResume then does
        // nothing.
        if (context instanceof ActionBarListener)
            listener = (ActionBarListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager puts the view into its frame.
        return inflater.inflate(R.layout.cockpit_actionbar_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view == null || listener == null)
            return;

        // The activity is told of the reset only when the bar is shown again.
        if (listener.isActionBarHidden()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            listener.onActionBarReset();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }
}
