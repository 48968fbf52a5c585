// Stand-in for the HERE SDK's ElectronicHorizon: without road data the path ahead holds no links; update() reports that to the listener. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

import com.here.android.mpa.routing.Route;

import java.util.Collections;

public class ElectronicHorizon {
    public interface Listener {
        void onNewPosition(Position position);

        void onTreeReset();

        void onLinkAdded(PathTree pathTree, Link link);

        void onLinkRemoved(PathTree pathTree, Link link);

        void onPathAdded(PathTree pathTree);

        void onPathRemoved(PathTree pathTree);

        void onChildDetached(PathTree parent, PathTree child);
    }

    private final MapAccessor mapAccessor = new MapAccessor();
    private final PathTree pathTree = new PathTree(Collections.<Link>emptyList(), 1f);
    private Route route;
    private Listener listener;

    public ElectronicHorizon() {
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reports the current position: on the (empty) path tree. */
    public void update() {
        if (listener != null) {
            listener.onNewPosition(new Position(pathTree));
        }
    }

    public MapAccessor getMapAccessor() {
        return mapAccessor;
    }
}
