// Stand-in for the map SDK's positioning internals: one shared background looper thread. No native engine.
package positioning.core.impl.util;

import android.os.HandlerThread;

public class WorkerThread extends HandlerThread {

    private static WorkerThread instance;

    private WorkerThread() {
        super("positioning-worker");
        setDaemon(true);
    }

    public static synchronized WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
            instance.start();
        }
        return instance;
    }
}
