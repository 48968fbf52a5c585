// Stand-in for the map SDK's positioning internals: a unit of work run by the service's executor; getResult waits for it. No native engine.
package positioning.core.impl.util;

import android.os.ConditionVariable;

public abstract class Task implements Runnable {

    private final ConditionVariable done = new ConditionVariable();
    private Object result;

    protected abstract Object execute();

    @Override
    public final void run() {
        try {
            result = execute();
        } finally {
            done.open();
        }
    }

    public Object getResult() {
        done.block();
        return result;
    }
}
