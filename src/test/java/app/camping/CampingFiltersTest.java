/*
 * Checks that a date picker opened from the visible date row survives recreation of a
 * Robolectric-built RecyclerViewActivity, and that confirming a date in it stores that date as the
 * first date of the "Geöffnet:" filter. A recursive walk of the view tree finds the from field.
 * The main looper is idled after each step so that posted work and dialog display finish before
 * the next step runs.
 */
package app.camping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import campingplus.poibase.de.R;
import de.calrenix.poibase.campinginfo.RecyclerViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The camping filter screen's date fields. */
@RunWith(RobolectricTestRunner.class)
public class CampingFiltersTest {

    @After
    public void tearDown() {
        // The list type lives in a static field of CampingFilters, so resetting it here keeps a
        // value set by one test from reaching the next.
        CampingFilters.state.setListType(CampingFilters.PlaceType.NOTHING);
    }

    @Test
    public void theOpenDatePickerComesBackAfterRotationAndSetsTheFilter() {
        ActivityController<RecyclerViewActivity> screen = Robolectric.buildActivity(RecyclerViewActivity.class).setup();
        dateFrom(screen.get().getWindow().getDecorView()).performClick();
        // Idling lets the click's posted work run and the picker appear before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // the device is rotated: the system recreates the screen and the picker on it
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog is whichever was shown last, so isShowing is what proves that a picker
        // is on screen after recreation.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Calendar months count from zero, and the expected value below is built the same way, at
        // midnight local time, so the two dates match.
        picker.updateDate(2027, Calendar.JULY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new GregorianCalendar(2027, Calendar.JULY, 1).getTime(),
                CampingFilters.INSTANCE.findFilter("Geöffnet:").dates[0]);
    }

    /** The from field of the one date filter, whose row shows its dates. */
    private static View dateFrom(View view) {
        // Only a visible dateLayout counts, so date rows of filters that are hidden are skipped.
        if (view.getId() == R.id.dateLayout && view.getVisibility() == View.VISIBLE) {
            return view.findViewById(R.id.date_from);
        }
        // The walk is depth-first with children in order, and the first match wins. For a plain
        // View the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dateFrom(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Null means no visible date row was found anywhere under this view.
        return null;
    }
}
