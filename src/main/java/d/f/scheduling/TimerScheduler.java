/*
 * Runs positioning requests on a Handler timer that is driven by connectivity events. When
 * connectivity changes, the listener calls scheduleNext or cancelPending. scheduleNext posts
 * pollTask after a backoff that grows with the square of failureCount. pollTask creates a session,
 * registers this object as the listener, gathers the battery level and network type, and starts
 * the request. The scheduled flag and the session field stop scheduleNext from posting while a
 * poll is pending or a session is active. release clears the session, and a failed start
 * increments failureCount before the next poll is posted.
 */
package d.f.scheduling;

import android.os.Handler;
import android.os.SystemClock;

import com.here.posclient.PosClientLib;

import positioning.core.api.Connectivity;
import positioning.core.api.Status;
import positioning.core.api.request.LocationRequestOptions;
import positioning.core.api.request.SchedulingListener;
import positioning.manager.BatteryMonitor;
import positioning.core.impl.network.ConnectivityMonitor;
import positioning.core.impl.network.ConnectivityObserver;
import positioning.core.impl.service.InventoryResult;
import positioning.core.impl.service.PositioningRequest;
import positioning.core.impl.service.StartRequestTask;
import positioning.core.impl.service.StopRequestTask;
import positioning.core.impl.util.Task;

import java.util.concurrent.TimeUnit;

/**
 * Scheduler class with {@link Handler} implementation
 */
public class TimerScheduler implements Scheduler, SchedulingListener {
	public static volatile TimerScheduler instance;
	public static final long MAX_BACKOFF = TimeUnit.MINUTES.toMillis(16);				// 16 minutes
	public static final long BASE_DELAY = TimeUnit.SECONDS.toMillis(30);				// 30 seconds
	
	public final Runnable pollTask = new Runnable() {
		@Override public void run() {
			// Clears the flag first so that scheduleNext can post the task again from inside this
			// run.
			scheduled = false;
			boolean dispatched = (null != session);
			if (!dispatched) {
				// Reaching this point means there is no active session, so a new one is created
				// and stored before the start outcome is known.
				session = config.createRequest();
				PositioningRequest request = (PositioningRequest) session;
				Status registerStatus;
				if (!request.service.initialized.get()) {
					registerStatus = Status.GeneralError;
				} else {
					request.service.listenerRegistry.register(TimerScheduler.this);
					registerStatus = Status.Ok;
				}
				
				// collect the current battery level and network type for the request
				LocationRequestOptions options = new LocationRequestOptions();
				sensor.start();
				// Uses the last level stored by the battery listener. The value -1 means no
				// reading has arrived yet, and then batteryLevel is left unset.
				int level = lastState;
				if (level != -1) {
					options.batteryLevel = level;
				}
				sensor.stop();
				
				Connectivity.NetworkInfo networkInfo = connectivity.toNetworkInfo(connectivity.connectivityManager.getActiveNetworkInfo());
				if (null != networkInfo && connectivity.connectivityManager.isActiveNetworkMetered()) {
					networkInfo.cost = Connectivity.NetworkInfo.Cost.METERED;
				}
				connectivity.networkInfo = networkInfo;
				// Reads networkInfo.type only when networkInfo is set, since the metered check above
				// allows networkInfo to be null; without it the network type is unspecified.
				if (null == networkInfo) {
					options.networkType = LocationRequestOptions.NetworkType.UNSPECIFIED;
				} else switch (networkInfo.type) {
				case MOBILE:
					options.networkType = LocationRequestOptions.NetworkType.MOBILE;
					break;
				case WIFI:
					options.networkType = LocationRequestOptions.NetworkType.WIFI;
					break;
				default:
					options.networkType = LocationRequestOptions.NetworkType.UNSPECIFIED;
					break;
				}
				
				Status status;
				if (!request.service.initialized.get()) {
					status = Status.GeneralError;
				} else {
					Task task = new StartRequestTask(request, options);
					if (request.service.executor.execute(task)) {
						status = (Status) task.getResult();
					} else {
						status = Status.InternalError;
					}
				}
				Object[] args = new Object[] {status.name()};
				// On any status other than Ok, the new session is released, so session returns to
				// null and scheduleNext is allowed to post again.
				if (Status.Ok != status) {
					release();
				} else {
					dispatched = true;
				}
			}
			// This branch covers only a failed start, because a session that already existed or
			// started successfully counts as dispatched. It raises failureCount, which lengthens
			// the next backoff delay.
			if (!dispatched) {
				++failureCount;
				TimerScheduler.scheduleNext(TimerScheduler.this);
			}
		}
	};
	
	public TimerScheduler(InventoryResult config) {
		this.config = config;
		sensor = new BatteryMonitor(config.context, new BatteryMonitor.BatteryLevelListener() {
			@Override 
			public void onLevelChanged(int level) {
				lastState = level;
			}	
		});
		
		connectivity = new ConnectivityMonitor(config.context);
		connectivity.setListener(new ConnectivityObserver.ConnectivityManagerEvents() {
			@Override 
			public void onConnectivityChanged(PosClientLib.a_2 event, Connectivity.NetworkInfo networkInfo) {
				switch (event) {
				case CONNECTION_CONNECTED:
				case CONNECTION_CHANGED:
					// Scheduling resumes only when the reported network is available. An
					// unavailable network is handled the same way as a disconnect.
					connected = !networkInfo.unavailable;
					if (connected) {
						scheduleNext(TimerScheduler.this);
					} else {
						cancelPending(TimerScheduler.this);
					}
					break;
				case CONNECTION_DISCONNECTED:
					connected = false;
					cancelPending(TimerScheduler.this);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void close() {
		connectivity.stop();
	}
	
	/**
	 * Only the config passed on the first call is used. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static synchronized Scheduler getInstance(InventoryResult config) {
		if (null == instance) {
			instance = new TimerScheduler(config);
		}
		return instance;
	}
	
	/**
	 * Releases the active session, if any.
	 */
	public final void release() {
		if (null == this.session) {
			return;
		}
		PositioningRequest request = (PositioningRequest) this.session;
		Status unregisterStatus;
		if (!request.service.initialized.get()) {
			unregisterStatus = Status.GeneralError;
		} else {
			// The listener is unregistered only while the service is initialized, but the session
			// is disposed and cleared either way.
			request.service.listenerRegistry.unregister();
			unregisterStatus = Status.Ok;
		}
		this.session.dispose();
		this.session = null;
	}
	
	// posts the poll task with a backoff delay when nothing is scheduled or running
	public static void scheduleNext(TimerScheduler sender) {
		if (!sender.scheduled && sender.enabled && sender.connected && (null == sender.session)) { 
            sender.handler.removeCallbacks(sender.pollTask);
            // This is the part of lastRunTime that is still in the future, clamped at 0 when
            // lastRunTime has already passed.
            long elapsed = Math.max(0, sender.lastRunTime - SystemClock.elapsedRealtime());
            // The backoff is failureCount squared times 30 s, capped at 16 min. For example, 3
            // failures give 9 × 30 s = 270 s, 6 failures give 1080 s, which is capped to 960 s,
            // and 0 failures give no backoff.
            long delay = elapsed + Math.min(MAX_BACKOFF, sender.failureCount * sender.failureCount * BASE_DELAY);
			Object[] args = new Object[] {TimeUnit.MILLISECONDS.toSeconds(delay)};
			// scheduled stays true only if postDelayed accepted the task.
			sender.scheduled = sender.handler.postDelayed(sender.pollTask, delay);
        }
	}
	
	// removes the pending poll task and stops the active session, if any
	public static void cancelPending(TimerScheduler sender) {
		sender.handler.removeCallbacks(sender.pollTask);
		sender.scheduled = false;
		if (null != sender.session) {
			// Stopping a live session resets the backoff, so the next poll after reconnecting
			// starts without delay.
			sender.failureCount = 0;
			PositioningRequest request = (PositioningRequest) sender.session;
			request.service.initialized.get();
			request.service.executor.execute(new StopRequestTask(request));
			sender.release();
		}
	}

	public int failureCount;
	public boolean enabled, connected, scheduled;
	
	public final InventoryResult config;
	public final BatteryMonitor sensor;
	public final ConnectivityMonitor connectivity;
	/**
	 * new Handler() binds to the looper of the thread that creates the instance, so pollTask runs
	 * on that thread.
	 */
	public final Handler handler = new Handler();
	public ScheduledRequest session;
	/**
	 * Holds -1 until the battery listener reports a level.
	 */
	public int lastState = -1;
	public long lastRunTime;
}
