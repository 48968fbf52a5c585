/*
 * Chooses the shared scheduler that matches the configured scheduling mode and holds the caller's
 * context only weakly. The stop and setListener methods take no action.
 */
package d.f.scheduling;

import android.content.Context;

import positioning.core.api.request.SchedulingListener;
import positioning.core.impl.config.SchedulerConfig;
import positioning.core.impl.service.InventoryResult;

import java.lang.ref.WeakReference;

/**
 * Picks the {@link Scheduler} implementation for the configured scheduling mode.
 */
public class LocationScheduler implements SchedulingListener  {

	public LocationScheduler(Context context, InventoryResult config) {
		contextRef = new WeakReference<Context>(context);
		switch (SchedulerConfig.schedulerType) {
		case Timer:
			scheduler = TimerScheduler.getInstance(config);
			break;
		case JobService:
			scheduler = JobServiceScheduler.getInstance();
			break;
		// Any other mode leaves the scheduler null and clears the context reference, so
		// contextRef.get() returns null afterwards.
		default:
			contextRef.clear();
			break;
		}
	}
	
	public void stop() {
	}
	
	public void setListener(SchedulingListener listener) {
	}
		
	public final WeakReference<Context> contextRef;
	public Scheduler scheduler;
}
