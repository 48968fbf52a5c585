// Stand-in for the HERE SDK's internal ExecutorProvider: the shared background executor for requests. No engine.
package com.nokia.maps;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorProvider {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static Executor get() {
        return EXECUTOR;
    }
}
