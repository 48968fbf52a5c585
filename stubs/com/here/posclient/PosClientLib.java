// Stand-in for the HERE positioning client's PosClientLib: only its connectivity event enum is used. No engine: nothing is drawn.
package com.here.posclient;

public class PosClientLib {
    /** Connectivity events. */
    public enum a_2 {
        CONNECTION_CONNECTED, CONNECTION_CHANGED, CONNECTION_DISCONNECTED
    }

    private PosClientLib() {
    }
}
