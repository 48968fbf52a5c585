package app.destinations;

import android.content.Context;

/**
 * Base for dialog helpers, holding a context and a listener.
 */
public abstract class BaseDialogHelper {
    /**
     * Marker interface with no methods; implementers define the callbacks.
     */
    public interface Listener {
    }
    public Context context;
    public Listener listener;



}
