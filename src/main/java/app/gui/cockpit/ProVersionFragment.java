package app.gui.cockpit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;

/**
 * Fragment that presents a single Pro teaser/feature page.
 *
 * <h3>Teaser pages</h3>
 * <p>Three fixed {@link Teaser} entries are shown in index order:</p>
 * <ol>
 *   <li>Speedcam updates teaser (text + image)</li>
 *   <li>Background-widget teaser (text + image)</li>
 *   <li>"Additional features" page with CTA (no image)</li>
 * </ol>
 *
 * <p>If a caller passes a non-empty {@code "param2"} argument, that text is inserted as
 * the first teaser slot (index 0) with a CTA, pushing the fixed pages to the right.</p>
 */
public class ProVersionFragment extends Fragment {

    /** Index string of the displayed teaser ("0", "1", "2", or "3"). */
    public String tourIndex;

    /** Optional extra text; if non-empty, prepended as first teaser. */
    public String extraText;

    /** List of teasers; the extra text, if any, is prepended. */
    public ArrayList<Teaser> teasers = new ArrayList<Teaser>() {
        {
            // Teaser texts are read from the application instance when the fragment is
            // constructed, so it must exist by then.
            add(new Teaser(PoibaseApp.instance.getString(R.string.teaser_speedcam_updates), "", R.drawable.premium_speedcams_dach));
            add(new Teaser(PoibaseApp.instance.getString(R.string.teaser_background_widget_2), "", R.drawable.bild6_raw));
            // An image id of -1 marks a text-only page whose footer is the call to action.
            add(new Teaser(PoibaseApp.instance.getString(R.string.additional_features), PoibaseApp.instance.getString(R.string.buy_pro_now), -1));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tourIndex = getArguments().getString("param1");
            extraText = getArguments().getString("param2");
        }
        // Prepend the extra text as the first teaser page so it appears
        // before all other teaser pages.
        if (extraText != null && extraText.length() > 0) {
            // With the extra page first, indices 0 to 3 are all valid; without it, index 3 is past
            // the end and shows nothing.
            teasers.add(0, new Teaser(extraText, getString(R.string.buy_pro_now_2), -1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tour_proversion_fragment, container, false);
        TextView description = view.findViewById(R.id.tourDescription);
        TextView footer = view.findViewById(R.id.tourFooter);
        ImageView imageView = view.findViewById(R.id.tour_image);
        int tourIdx = -1;
        // A null tourIndex throws here; any value other than "0" to "3" leaves the default layout
        // texts unchanged.
        if (tourIndex.compareTo("0") == 0) tourIdx = 0;
        else if (tourIndex.compareTo("1") == 0) tourIdx = 1;
        else if (tourIndex.compareTo("2") == 0) tourIdx = 2;
        else if (tourIndex.compareTo("3") == 0) tourIdx = 3;
        // An index beyond the list size leaves the view unfilled.
        if (tourIdx > -1 && tourIdx < teasers.size()) {
            if (teasers.get(tourIdx).imageResId > -1) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(teasers.get(tourIdx).imageResId);
            } else {
                imageView.setVisibility(View.GONE);
            }
            description.setText(teasers.get(tourIdx).title);
            footer.setText(teasers.get(tourIdx).text);
        }
        return view;
    }

    /**
     * Descriptor for a single teaser page; an image id of -1 means no image.
     *
     * @see #teasers the list
     */
    public class Teaser {
        public String title;
        public String text;
        public int imageResId;

        public Teaser(String title, String text, int imageResId) {
            this.title = title;
            this.text = text;
            this.imageResId = imageResId;
        }
    }
}
