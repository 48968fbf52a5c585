// Stand-in for the HERE SDK's internal transit options: turns an options object into request parameters. No engine.
package com.nokia.maps.urbanmobility;

public class UrbanTransitOptions {
    private final Object options;

    private UrbanTransitOptions(Object options) {
        this.options = options;
    }

    public static UrbanTransitOptions get(Object options) {
        return new UrbanTransitOptions(options);
    }

    /** The options carry no transit settings of their own; they are passed on as they are. */
    public Object toRequestOptions() {
        return options;
    }
}
