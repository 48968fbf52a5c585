/*
 * Checks what RadioMapLoaderImpl reports when the IndoorPositionManager it is given has never
 * connected. A load gets a not-licensed status and a delete an error; both leave currentJob null,
 * and neither reports completion to the listener.
 */
package app.radiomap.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.positioning.radiomap.RadioMapLoader;

import indoor.positioning.IndoorPositionManager;
import indoor.positioning.ManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioMapLoaderImplTest {

    @Test
    public void radioMapJobsReportTheirStatus() {
        // Collects the jobs passed to onCompleted, which must stay empty.
        final List<RadioMapLoader.Job> completed = new ArrayList<>();
        RadioMapLoader.Listener listener = new RadioMapLoader.Listener() {
            @Override
            public void onCompleted(RadioMapLoader.Job job) {
                completed.add(job);
            }

            @Override
            public void onProgressUpdated(RadioMapLoader.Job job) {
            }
        };
        IndoorPositionManager manager = new IndoorPositionManager(RuntimeEnvironment.getApplication());
        RadioMapLoaderImpl loader = new RadioMapLoaderImpl(new ManagerHolder(manager));

        // The feature licence check stays in force: the stand-in grants no radio-map feature.
        RadioMapLoader.Job load = loader.load(listener, new GeoCoordinate(52.52, 13.40), RadioMapLoader.Type.COARSE);
        // The returned job already carries its status, without the listener being called.
        assertEquals(RadioMapLoader.Status.ERROR_NOT_LICENSED, load.getStatus());

        // Deleting needs a connected manager; this one never connected.
        RadioMapLoader.Job delete = loader.deleteAll(listener);
        assertEquals(RadioMapLoader.Status.ERROR, delete.getStatus());
        // A refused request leaves no current job behind.
        assertNull(loader.currentJob);
        assertEquals(0, completed.size());
    }
}
