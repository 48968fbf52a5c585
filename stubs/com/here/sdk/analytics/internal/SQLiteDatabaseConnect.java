// Stand-in for the map SDK's analytics internals: a connection to one of the analytics core's SQLite databases. No native engine.
package com.here.sdk.analytics.internal;

public interface SQLiteDatabaseConnect {
    void open();

    void close();
}
