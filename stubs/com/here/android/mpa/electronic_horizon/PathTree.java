// Stand-in for the HERE SDK's PathTree: the links ahead and the path's probability. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

import java.util.ArrayList;
import java.util.List;

public class PathTree {
    private final List<Link> links;
    private final float probability;

    PathTree(List<Link> links, float probability) {
        this.links = new ArrayList<>(links);
        this.probability = probability;
    }

    public List<Link> getLinks() {
        return new ArrayList<>(links);
    }

    public float getProbability() {
        return probability;
    }
}
