// Stand-in for the HERE SDK's DataNotReadyException: thrown when a link's map data is not there. No engine: nothing is drawn.
package com.here.android.mpa.electronic_horizon;

public class DataNotReadyException extends Exception {
    public DataNotReadyException(String message) {
        super(message);
    }
}
