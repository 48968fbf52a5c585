package positioning.core.impl.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Generic alarm timer implementation based on Looper handler and
 * Alarm manager.
 *
 */
public class AlarmTimer {

	/**
	 * Receives alarm broadcasts and keeps the pending alarm tasks ordered
	 * by their trigger time.
	 */
	public class AlarmQueue extends BroadcastReceiver {
		
		/**
		 * Task kept in the alarm queue, ordered by its trigger time.
		 */
		public abstract class AlarmTask implements Comparable<AlarmTask>, Runnable {
			
			/**
			 * Fires the task.
			 */
			public abstract void fire();

			/** Alarm task queue. */
			public AlarmQueue queue; 

			/** Specifies trigger time of current alarm task. */
			public long triggerTime;
			
			/** Length of the delivery window; 0 requests an exact alarm. */
			public long windowLength;
			
			/**
			 * Returns upper limit of the time window defined by the trigger time and
			 * the window length of this task.
			 * @return upper limit of the time window.
			 */
			public long getWindowEnd() {
				return triggerTime + windowLength; 
			}
			
			/** {@inheritDoc} */
			@Override
			public boolean equals(Object obj) {
				// Equality follows compareTo, so two tasks with the same trigger time are equal
				// even if they are different objects.
				return null != obj &&
					obj instanceof AlarmTask &&
					compareTo((AlarmTask)obj) == 0;
			}
			
			/** {@inheritDoc} */
			@SuppressWarnings("boxing") 
			@Override
			public int hashCode() {
				return Long.valueOf(triggerTime).hashCode();
			}

			/** {@inheritDoc} */
			@SuppressLint({ "Wakelock", "WakelockTimeout" }) 
			@Override
			public void run() {
				// The wake lock is not reference counted, so this release ends any hold taken
				// elsewhere on the same lock, including the timed hold in schedule.
				this.queue.outerTimer().wakeLock.acquire();
				try {
					this.queue.fireDue();
				} finally {
					this.queue.outerTimer().wakeLock.release();
				}
			}

			/** {@inheritDoc} */
			@Override
			public int compareTo(AlarmTask ar) {
				// Comparing the difference rather than casting it to int keeps the sign right for
				// large gaps.
				long delta = this.triggerTime - ar.triggerTime;
				return delta < 0 ? -1 : delta > 0 ? 1 : 0;
			}
			
		}
		
		/** Pending alarm tasks. */
		public final PriorityQueue<AlarmTask> tasks = new PriorityQueue<AlarmTask>();
		
		/** Time to trigger the nearest alarm in the timer. */
		public long nextTime; 
		
		/** End of the currently requested delivery window. */
		public long windowEnd;
		
		public synchronized void clear() {
			tasks.clear();
			// A nextTime of 0 means no alarm is armed, so there is nothing to cancel.
			if (0 == nextTime) {
				return;
			}
			alarmManager.cancel(pendingIntent);
			nextTime = 0;
		}
		
		/**
		 * Triggers alarm actions for all due alarmers.
		 */
		@SuppressWarnings("boxing") 
		public void fireDue() {
			List<AlarmTask> due = new ArrayList<AlarmTask>();
			synchronized (this) {
				while (!tasks.isEmpty()) {
					AlarmTask peek = tasks.peek();
					if (null == peek) {
						tasks.poll();
						continue;
					}
					boolean mature = peek.triggerTime <= SystemClock.elapsedRealtime();
					
					if (mature) {
						AlarmTask current = tasks.poll();
						if (null == current) {
							continue;
						}
						due.add(current);
						// A due task may still be posted on the handler; removing it stops a
						// second fireDue from that post.
						current.queue.outerTimer().handler.removeCallbacks(current);
					} else {
						break;
					}
				}
				
				// Re-arms for the next pending task while the lock is still held; the due tasks
				// fire after the lock is released, so a task may add new tasks from fire.
				reschedule(null);
			}
			
			Object[] args = new Object[] {due.size()};
			for (AlarmTask current : due) {
				// Runs outside the lock in trigger-time order.
				current.fire();
			}
		}
		
		/**
		 * Handles alarm notifications
		 * @param context The application context
		 * @param intent The intent being received.
		 */
		@SuppressWarnings("boxing") 
		@Override
		public void onReceive(Context context, Intent intent) {
			Object[] args = new Object[] {intent.getAction()};
			if (action.equals(intent.getAction())) {
				fireDue();
			}
		}	

		/**
		 * Re-arms the alarm if the given task (or the head of the queue when null)
		 * is due earlier than the current alarm.
		 */
		public final void reschedule(AlarmTask next) {
			if (null == next) {
				// Clearing nextTime forces the head of the queue to be armed below.
				nextTime = 0;
				synchronized(this) {
					next = tasks.peek();
				}
				
				if (null == next) {
					return;
				}
			}
		
			// Re-arms when nothing is armed, when this task is due earlier, or when its window
			// ends before the current window.
			if (0 == nextTime || 
				nextTime > next.triggerTime ||
				windowEnd > next.getWindowEnd()) {	
				alarmManager.cancel(pendingIntent);
				nextTime = next.triggerTime;
				windowEnd = next.triggerTime;
				schedule(next);
			}
		}
		
		/**
		 * Posts the task to the handler when it is due soon, otherwise sets an alarm for it.
		 */
		@SuppressWarnings("boxing") 
		public final void schedule(AlarmTask alarm) {
			long current = SystemClock.elapsedRealtime();
			// Already overdue, so it runs on the handler at once; the 1 s timed wake lock keeps
			// the device awake until the handler runs the task.
			if (this.nextTime <= current) {
				wakeLock.acquire(1000);
				alarm.queue.outerTimer().handler.removeCallbacks(alarm);
				handler.post(alarm);
			} else {
				long delay = nextTime - current;
				// Waits of 5 s or less use the handler instead of AlarmManager.
				if (delay <= 5000) {
					alarm.queue.outerTimer().handler.removeCallbacks(alarm);
					handler.postDelayed(alarm, delay);
					
				} else if (Build.VERSION.SDK_INT >= 19) {
					//check time window 
					if (0 == alarm.windowLength) {
						Object[] args = new Object[] {
							this.nextTime,
							this.nextTime - SystemClock.elapsedRealtime()
						};
						
						alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.nextTime, pendingIntent);
					}
					
					// deliver within a window that does not exceed the windows of the other tasks
					else {
						long newWindowEnd = alarm.getWindowEnd();
						// Iterating a PriorityQueue does not follow trigger order, so the break
						// can stop before every overlapping task has been checked.
						for (AlarmTask ar : this.tasks) {
							if (ar.equals(alarm)) {
								continue;
							}
							
							if (newWindowEnd < ar.triggerTime) {
								break;
							}
									
							// The window is cut to the earliest end among overlapping tasks; for
							// example, a trigger at 100 with end 400 and another task with end 250
							// give a window of 150.
							if (newWindowEnd > ar.getWindowEnd()) {
								Object[] args = new Object[] {
									newWindowEnd,
									ar.getWindowEnd()
								};
								newWindowEnd = ar.getWindowEnd();
							}
						}
								
						long windowLength = newWindowEnd - this.nextTime;
						// A window that is zero or negative falls back to an exact alarm.
						if (0 < windowLength) {
							this.windowEnd = this.nextTime + windowLength;
							Object[] args = new Object[] {
								this.nextTime,
								this.nextTime - SystemClock.elapsedRealtime(),
								windowLength
							};
						
							alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.nextTime, windowLength, pendingIntent);
						} 
						
						else {
							Object[] args = new Object[] {
								this.nextTime,
								this.nextTime - SystemClock.elapsedRealtime()
							};
							alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.nextTime, pendingIntent);
						}	
					}
				} else {
					Object[] args = new Object[] {this.nextTime, this.nextTime - SystemClock.elapsedRealtime()};
					
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.nextTime, pendingIntent);
				}
			}
		}
		
		private AlarmTimer outerTimer() {
			return AlarmTimer.this;
		}
	}
	
	private final static String ALARM_ACTION_TEMPLATE = "com.here.odnp.util.Alarm.%x";
	
	/**
	 * Creates an alarm timer whose tasks run on a {@link Handler} bound to the looper
	 * of {@link WorkerThread#getInstance()}.
	 * @param context - caller's application context.
	 */
	@SuppressWarnings("boxing")
	public AlarmTimer(Context context) {
		if(null == context) {
			throw new IllegalArgumentException("context is null");
		}
		
		this.context = context;
		// The action includes this object's hash so that broadcasts from separate timers use
		// different actions.
		this.action = String.format(ALARM_ACTION_TEMPLATE, hashCode());
	
		Intent intent = new Intent(this.action);
		intent.setPackage(this.context.getPackageName());
		intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		// Request code 0 with FLAG_UPDATE_CURRENT, so a timer with the same action reuses one
		// PendingIntent.
		this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		this.queue = new AlarmQueue();
		// Handler tasks run on the worker thread's looper, not on the caller's thread.
		this.handler = new Handler(WorkerThread.getInstance().getLooper());
		
		PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "odnp:AlarmTimer");
		this.wakeLock.setReferenceCounted(false);
	}
	
	/**
	 * Local task handler running in alarm context.
	 */
	public final Handler handler;		
	
	/** Alarm manager element. */
	public final AlarmManager alarmManager;
	
	/** The queue of pending alarm tasks. */
	public final AlarmQueue queue;
	
	/** The action registered with getBroadcast to dispatch and receive signals. */
	public final String action;
	
	/** PendingIntent used to dispatch messages internally. */
	public final PendingIntent pendingIntent;
	
	/** Partial wake lock. */
	@SuppressLint("InvalidWakeLockTag") 
	public final PowerManager.WakeLock wakeLock;
	
	public boolean armed;
	
	/** The context used to start timer tasks. */
	public final Context context;
	
}
