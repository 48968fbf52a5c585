// Stand-in for the HERE SDK's electronic horizon Position: where the vehicle is in the path tree. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

public class Position {
    private final PathTree pathTree;

    Position(PathTree pathTree) {
        this.pathTree = pathTree;
    }

    public PathTree getPathTree() {
        return pathTree;
    }
}
