// Stand-in for the HERE SDK's FTCRNavigationManager: its listener and tracking types, as FTCRNavigationManagerImpl uses them. No engine.
package com.here.android.mpa.ftcr;

public class FTCRNavigationManager {
    public interface FTCRNavigationManagerListener {
        void onCurrentManeuverChanged(FTCRRoute.FTCRManeuver current, FTCRRoute.FTCRManeuver next);

        void onStopoverReached(int index);

        void onDestinationReached();

        void onRerouteBegin();

        void onRerouteEnd(FTCRRoute route, FTCRRouter.ErrorResponse error);
    }

    public enum TrackingMode {
        FOLLOW(0),
        FREE(1);

        private final int value;

        TrackingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TrackingTilt {
        TILT_2D(0),
        TILT_3D(1);

        private final int value;

        TrackingTilt(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
