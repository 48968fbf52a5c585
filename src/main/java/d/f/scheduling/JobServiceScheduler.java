package d.f.scheduling;

import java.util.concurrent.TimeUnit;

/**
 * Scheduler used in job service mode; closing it has no effect.
 */
public class JobServiceScheduler implements Scheduler {
	private static final long RETRY_INITIAL_DELAY = TimeUnit.MINUTES.toMillis(30);		// 30 minutes
	private static final long RETRY_MIN_DELAY = TimeUnit.MINUTES.toMillis(480);			// 8 hours
	private static final long RETRY_MAX_DELAY = TimeUnit.MINUTES.toMillis(960);			// 16 hours
	private static final long PERIOD_MAX_DELAY = TimeUnit.DAYS.toMillis(11);			// 11 days
	
	public static volatile JobServiceScheduler instance = null;

	/**
	 * Returns the lazily created shared instance.
	 */
	public static JobServiceScheduler getInstance() {
		// The unlocked null check skips locking once the instance exists; the volatile field makes
		// the second check inside the lock see a fully built instance.
		if (null == instance) synchronized (lock) {
			if (null == instance) {
				instance = new JobServiceScheduler();
			}
		}
		return instance;
	}
	
	@Override public void close() {}
	
	public static final Object lock = new Object();
}
