// Stand-in for the HERE SDK's Signpost: the sign at a maneuver (the plain route has none). No engine.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class Signpost {
    public static class LocalizedLabel {
        private final String text;

        LocalizedLabel(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final List<LocalizedLabel> exitDirections = new ArrayList<>();

    Signpost() {
    }

    public List<LocalizedLabel> getExitDirections() {
        return exitDirections;
    }
}
