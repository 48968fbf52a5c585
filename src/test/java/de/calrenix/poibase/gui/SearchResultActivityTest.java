package de.calrenix.poibase.gui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.settings.AppSettings;
import start.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search result screen while it comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @After
    public void tearDown() {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        SearchResultActivity.started = false;
        SearchResultActivity.routeLatch = null;
    }

    @Test
    public void returningToTheResultsWhileAReportIsSentDoesNotBlockTheScreen() {
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);
        Start device = new Start();
        device.prepareDevice();
        Intent results = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class);
        device.launch(results);
        device.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // a report confirmed meanwhile is still being sent
        SearchResultActivity.resetLatch();

        long start = System.currentTimeMillis();
        device.launch(results);
        assertTrue(device.top() instanceof SearchResultActivity);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
