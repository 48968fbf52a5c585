/*
 * Tracks whether the app is in the foreground from activity start and stop callbacks and notifies
 * weakly held observers on each transition. install registers one shared instance with the
 * Application, and getInstance throws until install has run. A start cancels any pending
 * background check and reports foreground if not already in it. A stop schedules a check one
 * second later that reports background only if the stopped activity was the last one started and
 * no newer stop has happened.
 */
package app.destinations;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = ForegroundTracker.class.getName();

    /**
     * The latest scheduled background check, kept so that a following start or stop can cancel it.
     */
    public Runnable pendingBackground;
    // incremented on each stop; only the latest delayed check may report background
    public int activityCount;

    public interface Registration {
        void unregister();
    }

    public interface StateAction {
        void invoke(StateObserver observer);
    }

    public interface StateObserver {
        void onForeground();

        void onBackground();
    }

    public static ForegroundTracker instance = null;

    public ListenerRegistry listeners;
    public Handler handler;

    /**
     * Hash of the most recently started activity, or -1 after a start with a null activity; the
     * delayed check compares the stopped activity against it.
     */
    public int startedActivityHash = -1;

    public boolean inForeground;

    public static StateAction foregroundAction = new StateAction() {
        public void invoke(StateObserver observer) {
            observer.onForeground();
        }
    };

    public static StateAction backgroundAction = new StateAction() {
        public void invoke(StateObserver observer) {
            observer.onBackground();
        }
    };

    /**
     * Observers are held by weak reference, so an observer referenced only here can be collected
     * and is then pruned on the next dispatch.
     */
    public static class ListenerRegistry {
        public List<WeakReference<StateObserver>> entries = new CopyOnWriteArrayList();

        public Registration register(final StateObserver observer) {
            WeakReference<StateObserver> ref = new WeakReference<>(observer);
            entries.add(ref);
            return new Registration() {
                public void unregister() {
                    entries.remove(ref);
                }
            };
        }

        /**
         * Iterates a snapshot of the copy-on-write list, so removing collected entries inside the
         * loop does not disturb the iteration.
         */
        public void dispatch(StateAction action) {
            Iterator<WeakReference<StateObserver>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                try {
                    WeakReference<StateObserver> ref = iterator.next();
                    StateObserver ch = ref.get();
                    if (ch != null) {
                        action.invoke(ch);
                    } else {
                        entries.remove(ref);
                    }
                } catch (Exception e) {
                    // a failing observer is skipped
                }
            }
        }
    }

    public ForegroundTracker() {
        listeners = new ListenerRegistry();
        // new Handler() binds to the Looper of the constructing thread and throws if that thread
        // has none; the delayed checks run on that thread.
        handler = new Handler();
        activityCount = 0;
    }

    /**
     * Creates and registers the tracker only on the first call; later calls return the same
     * instance whatever Application is passed.
     */
    public static ForegroundTracker install(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            startedActivityHash = -1;
        } else startedActivityHash = activity.hashCode();
        // A start within the one-second window cancels the pending background check, so moving
        // from one activity to another does not report background.
        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
        }
        // A start caused by a configuration change, such as a rotation, does not count as becoming
        // foreground.
        if (!inForeground && activity != null && !activity.isChangingConfigurations()) {
            inForeground = true;
            Log.w(TAG, "became foreground");
            listeners.dispatch(foregroundAction);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
        }

        // The activity is held weakly so the delayed check does not keep it alive.
        final WeakReference<Activity> activityRef = new WeakReference(activity);
        activityCount++;
        // Captures this stop's sequence number; if another stop happens before the check runs,
        // activityCount moves on and this check no longer matches. For example, after stops
        // numbered 3 and 4 within a second, only the check holding 4 can report background.
        final int count = activityCount;
        handler.postDelayed(pendingBackground = new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                int startedCount = count;
                // Background is reported only if the app is still foreground, the activity still
                // exists and is not being recreated, it was the last started activity, and no
                // later stop has been counted.
                if (inForeground && activity != null && !activity.isChangingConfigurations()
                        && activity.hashCode() == startedActivityHash &&
                        (startedCount==-1 || startedCount == activityCount)
                ) {
                    inForeground = false;
                    Log.w(TAG, "went background");
                    listeners.dispatch(backgroundAction);
                }
            }
        }, 1000);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Throws until install has been called at least once.
     */
    public static ForegroundTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - first invocation must use parameterised init/numObj");
        }
        return instance;
    }


}
