// Stand-in for the HERE SDK's internal UsageReporter: counts usage locally and sends nothing. No engine.
package com.nokia.maps;

public class UsageReporter {
    private static final UsageReporter INSTANCE = new UsageReporter();
    private int multiBoardCount;

    public static UsageReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void reportMultiBoard(boolean realTime, boolean failed) {
        multiBoardCount++;
    }
}
