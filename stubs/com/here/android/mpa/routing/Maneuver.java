// Stand-in for the HERE SDK's Maneuver: a maneuver of a plain route (start, stopovers, end; no roads, no turns). No engine.
package com.here.android.mpa.routing;

public class Maneuver {
    /** Declaration order matters: callers switch on ordinal(). */
    public enum Action {
        UNDEFINED,
        NO_ACTION,
        END,
        STOPOVER,
        JUNCTION,
        ROUNDABOUT,
        UTURN,
        ENTER_HIGHWAY_FROM_RIGHT,
        ENTER_HIGHWAY_FROM_LEFT,
        ENTER_HIGHWAY,
        LEAVE_HIGHWAY,
        CHANGE_HIGHWAY,
        CONTINUE_HIGHWAY,
        FERRY,
        PASS_JUNCTION,
        HEAD_TO,
        PASS_STATION,
        CHANGE_LINE,
        INVALID
    }

    /** Declaration order matters: callers switch on ordinal(). */
    public enum Turn {
        UNDEFINED,
        NO_TURN,
        KEEP_MIDDLE,
        KEEP_RIGHT,
        LIGHT_RIGHT,
        QUITE_RIGHT,
        HEAVY_RIGHT,
        KEEP_LEFT,
        LIGHT_LEFT,
        QUITE_LEFT,
        HEAVY_LEFT,
        RETURN,
        ROUNDABOUT_1,
        ROUNDABOUT_2,
        ROUNDABOUT_3,
        ROUNDABOUT_4,
        ROUNDABOUT_5,
        ROUNDABOUT_6,
        ROUNDABOUT_7,
        ROUNDABOUT_8,
        ROUNDABOUT_9,
        ROUNDABOUT_10,
        ROUNDABOUT_11,
        ROUNDABOUT_12
    }

    public enum Icon {
        UNDEFINED,
        START,
        STOPOVER,
        END
    }

    private final Action action;
    private final Turn turn;
    private final Icon icon;
    private final int distanceFromStart;
    private final int distanceToNextManeuver;

    Maneuver(Action action, Turn turn, Icon icon, int distanceFromStart, int distanceToNextManeuver) {
        this.action = action;
        this.turn = turn;
        this.icon = icon;
        this.distanceFromStart = distanceFromStart;
        this.distanceToNextManeuver = distanceToNextManeuver;
    }

    public Action getAction() {
        return action;
    }

    public Turn getTurn() {
        return turn;
    }

    public Icon getIcon() {
        return icon;
    }

    public int getDistanceFromStart() {
        return distanceFromStart;
    }

    public int getDistanceToNextManeuver() {
        return distanceToNextManeuver;
    }

    /** The plain route runs on no named road. */
    public String getNextRoadName() {
        return "";
    }

    public String getNextRoadNumber() {
        return "";
    }

    /**
     * Always null in this stub, since the plain route has no signs, whereas the HERE SDK returns
     * the sign posted at a maneuver where one exists.
     */
    public Signpost getSignpost() {
        return null;
    }
}
