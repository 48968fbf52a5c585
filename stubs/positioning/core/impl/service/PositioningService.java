// Stand-in for the map SDK's positioning internals: the positioning service as the scheduler sees it: its state, listeners and executor. No native engine.
package positioning.core.impl.service;

import positioning.core.api.request.SchedulingListener;
import positioning.core.impl.util.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class PositioningService {

    public final AtomicBoolean initialized = new AtomicBoolean();
    public final ListenerRegistry listenerRegistry = new ListenerRegistry();
    public final TaskExecutor executor = new TaskExecutor();

    public static class ListenerRegistry {

        public SchedulingListener listener;

        public synchronized void register(SchedulingListener listener) {
            this.listener = listener;
        }

        public synchronized void unregister() {
            listener = null;
        }
    }

    /** Runs tasks one after the other on one background thread. */
    public static class TaskExecutor {

        public final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "positioning-service");
                thread.setDaemon(true);
                return thread;
            }
        });

        public boolean execute(Task task) {
            try {
                thread.execute(task);
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        public void shutdown() {
            thread.shutdown();
        }
    }
}
