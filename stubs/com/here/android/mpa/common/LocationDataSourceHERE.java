// Stand-in for the HERE SDK's LocationDataSourceHERE: only its indoor-mode enums are used. No engine: nothing is drawn.
package com.here.android.mpa.common;

public class LocationDataSourceHERE extends LocationDataSource {
    public enum IndoorPositioningMode {
        NONE, AUTOMATIC, DRAFT, PRIVATE, COMMUNITY
    }

    public enum IndoorPositioningModeSetResult {
        OK, PENDING, FEATURE_NOT_LICENSED, INTERNAL_ERROR, MODE_NOT_ALLOWED
    }

    private LocationDataSourceHERE() {
    }
}
