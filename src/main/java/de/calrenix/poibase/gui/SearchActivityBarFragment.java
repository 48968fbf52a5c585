/*
 * Inflates the search action-bar layout into the given container and passes the inflated view to
 * the host activity, which must implement the nested SearchActivityBarListener. onAttach stores
 * the activity as that listener, and onCreateView then uses it.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import campingplus.poibase.de.R;

public class SearchActivityBarFragment extends Fragment {
    public SearchActivityBarListener listener;
    public View actionBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionBarView = inflater.inflate(R.layout.search_actionbar, container);
        // The listener is assigned in onAttach, which the framework runs before onCreateView, so
        // the host can wire up the bar's widgets here.
        listener.onSearchBarFragmentViewCreated(actionBarView);
        return actionBarView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SearchActivityBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSearchBarFragmentViewCreated");
        }
    }

    public interface SearchActivityBarListener {
        public void onSearchBarFragmentViewCreated(View actionBarView);
    }
}
