// Stand-in for the HERE SDK's RadioMapLoader: the interface of radio map downloads (implemented by the project's RadioMapLoaderImpl). No engine: nothing is drawn.
package com.here.android.positioning.radiomap;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.venues3d.Venue;

import engine.positioning.core.radiomap.service.RadioMapService;

public interface RadioMapLoader {
    enum Status {
        PENDING, OK, CANCELLED, ERROR, ERROR_NOT_LICENSED
    }

    /** The kinds of radio map, with the radius each covers around its centre. */
    enum Type {
        COARSE(50000), DETAILED(10000), SPARSE(100000), INDOOR(1000);

        public final int radiusInMeters;

        Type(int radiusInMeters) {
            this.radiusInMeters = radiusInMeters;
        }

        /** Selects this type's data set in the given options and returns them. */
        public RadioMapService.Options setOptions(RadioMapService.Options options) {
            switch (this) {
                case COARSE:
                    options.firstDataSet = true;
                    break;
                case DETAILED:
                    options.secondDataSet = true;
                    break;
                case SPARSE:
                    options.thirdDataSet = true;
                    break;
                default:
                    options.setFourthDataSet(true);
                    break;
            }
            return options;
        }
    }

    interface Job {
        void cancel();

        Status getStatus();

        int getProgress();
    }

    interface Listener {
        void onCompleted(Job job);

        void onProgressUpdated(Job job);
    }

    Job deleteAll(Listener listener);

    Job load(Listener listener, GeoCoordinate center, Type type);

    Job load(Listener listener, Venue venue);
}
