/*
 * Shows one page of the start-agent tour. The page index arrives as the string argument param1 in
 * onCreate. onCreateView fills the image, description and footer for indexes "0" to "2". Any other
 * index leaves the inflated layout with its default content.
 */
package app.gui.cockpit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

public class TourStartAgentFragment extends Fragment {
    /**
     * Set only from the arguments. onCreateView calls compareTo on it, so the fragment needs
     * param1 among its arguments.
     */
    public String tourIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tourIndex = getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tour_startagent_fragment, container, false);
        TextView description = view.findViewById(R.id.tourDescription);
        TextView footer = view.findViewById(R.id.tourFooter);
        ImageView imageView = view.findViewById(R.id.tour_image);
        // The match is exact: compareTo is 0 only for the same string, so "00" or " 1" select no
        // page.
        if (tourIndex.compareTo("0") == 0) {
            imageView.setImageResource(R.drawable.tourstartagent1);
            description.setText(getString(R.string.str_tourstartagent1));
            footer.setText(getString(R.string.str_tour_footer));
        } else
        if (tourIndex.compareTo("1") == 0) {
            imageView.setImageResource(R.drawable.tourstartagent2);
            description.setText(getString(R.string.str_tourstartagent2));
            footer.setText(getString(R.string.str_tour_footer));
        } else
        if (tourIndex.compareTo("2") == 0) {
            imageView.setImageResource(R.drawable.tourstartagent3);
            description.setText(getString(R.string.str_tourstartagent3));
            // The last page uses a different footer string from the first two.
            footer.setText(getString(R.string.str_tour_none));
        }
        return view;
    }
}
