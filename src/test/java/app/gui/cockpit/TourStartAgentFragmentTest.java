/*
 * Starts TourStartAgentFragment inside a Robolectric FragmentActivity with the index "2" under the
 * "param1" argument, then checks which app strings its description and footer show.
 */
package app.gui.cockpit;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import campingplus.poibase.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourStartAgentFragmentTest {

    @Test
    public void showsThePageOfItsIndexWithTheAppsResources() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TourStartAgentFragment fragment = new TourStartAgentFragment();
        Bundle args = new Bundle();
        // The index travels as a String in the arguments; with "2" the description must be
        // str_tourstartagent3 and the footer str_tour_none.
        args.putString("param1", "2");
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView() is already non-null on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        TextView description = fragment.getView().findViewById(R.id.tourDescription);
        TextView footer = fragment.getView().findViewById(R.id.tourFooter);
        assertEquals(activity.getString(R.string.str_tourstartagent3), description.getText().toString());
        assertEquals(activity.getString(R.string.str_tour_none), footer.getText().toString());
    }
}
