// Stand-in for the map SDK's internal analytics access: gives the event router. No native engine.
package com.nokia.maps;

public class n {
    private static final r ROUTER = new r();

    public static r a() {
        return ROUTER;
    }
}
