// Stand-in for the HERE SDK's TrafficEvent: a traffic message with its text. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

public class TrafficEvent {
    public enum Severity {
        NORMAL, HIGH, VERY_HIGH, BLOCKING
    }

    private final String eventText;

    public TrafficEvent(String eventText) {
        this.eventText = eventText;
    }

    public String getEventText() {
        return eventText;
    }
}
