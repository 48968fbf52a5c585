package app.gui.cockpit;

import android.content.Context;

import de.calrenix.poibase.gui.PoiInfoFragment;

/**
 * The POI panel and context that a PoiInfoLoadRunnable fills with loaded details.
 */
public class PoiInfoLoader {
    /**
     * Both fields are final and hold whatever the constructor got, null included.
     */
    public final PoiInfoFragment fragment;
    public final Context context;

    public PoiInfoLoader(PoiInfoFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }
}
