package app.destinations;

import android.content.Context;

/**
 * Base for dialog helpers, holding a context and a listener.
 */
public abstract class BaseDialogHelper {
    /**
     * Told of each Bluetooth SCO audio state change.
     */
    public interface Listener {
        void onScoStateChanged(int state);
    }
    public Context context;
    public Listener listener;



}
