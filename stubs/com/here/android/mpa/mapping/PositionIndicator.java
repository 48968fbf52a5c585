// Stand-in for the HERE SDK's PositionIndicator: keeps whether the position marker and its accuracy circle are shown. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

public class PositionIndicator {
    private boolean visible;
    private boolean accuracyIndicatorVisible;

    PositionIndicator() {
    }

    public PositionIndicator setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PositionIndicator setAccuracyIndicatorVisible(boolean visible) {
        this.accuracyIndicatorVisible = visible;
        return this;
    }
}
