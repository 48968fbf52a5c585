// Stand-in for the HERE SDK's RoutingZone: a zone a route passes (the plain route passes none). No engine.
package com.here.android.mpa.routing;

public class RoutingZone {
    public enum Type {
        ENVIRONMENTAL
    }

    private final Type type;
    private final String id;
    private final String name;

    RoutingZone(Type type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
