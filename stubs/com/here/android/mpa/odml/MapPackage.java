// Stand-in for the HERE SDK's MapPackage: a node of the offline map catalogue. No engine: nothing is drawn.
package com.here.android.mpa.odml;

import java.util.ArrayList;
import java.util.List;

public class MapPackage {
    public enum InstallationState {
        NOT_INSTALLED, INSTALLED, PARTIALLY_INSTALLED
    }

    private final int id;
    private final String title;
    private final long size;
    private final InstallationState installationState;
    private final List<MapPackage> children;

    MapPackage(int id, String title, long size, InstallationState installationState, List<MapPackage> children) {
        this.id = id;
        this.title = title;
        this.size = size;
        this.installationState = installationState;
        this.children = new ArrayList<>(children);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Size in KB. */
    public long getSize() {
        return size;
    }

    public InstallationState getInstallationState() {
        return installationState;
    }

    public List<MapPackage> getChildren() {
        return new ArrayList<>(children);
    }
}
