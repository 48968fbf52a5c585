/*
 * Wraps a PoiQuery preset with base request defaults; subclasses edit options in their
 * constructors, and toBundle serializes it.
 */
package location.internal;

import android.os.Bundle;

import sdk.positioning.core.PoiQuery;

public class LocationRequest {

    public PoiQuery options;

    public LocationRequest() {
        PoiQuery opts = new PoiQuery();

        opts.batched = false;
        opts.setMaxAge(900000L);
        opts.setFastestInterval(1000L);
        opts.setPriority(12L);
        opts.setRate(148L);
        opts.setMode(0L);

        options = opts;
    }

    public Bundle toBundle() {
        return options.toBundle();
    }
}
