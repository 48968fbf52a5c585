package d.f.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import positioning.core.impl.service.InventoryResult;
import positioning.core.impl.service.PositioningRequest;
import positioning.core.impl.service.PositioningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerSchedulerTest {

    @Test
    public void theTimerSchedulerStartsAndDispatchesARequest() {
        Application app = RuntimeEnvironment.getApplication();
        PositioningService service = new PositioningService();
        service.initialized.set(true);
        InventoryResult config = new InventoryResult(app, service);

        TimerScheduler scheduler = (TimerScheduler) new LocationScheduler(app, config).scheduler;
        scheduler.enabled = true;
        scheduler.connected = true;
        TimerScheduler.scheduleNext(scheduler);
        assertTrue(scheduler.scheduled);
        shadowOf(Looper.getMainLooper()).idle();

        PositioningRequest request = (PositioningRequest) scheduler.session;
        assertTrue(request.running);
        assertEquals(1, config.getSubmitted().size());
        assertSame(request, config.getSubmitted().get(0));
        assertSame(scheduler, service.listenerRegistry.listener);
        assertEquals(0, scheduler.failureCount);
    }
}
