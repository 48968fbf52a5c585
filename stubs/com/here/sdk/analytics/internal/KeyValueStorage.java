// Stand-in for the map SDK's analytics internals: persistent key-value storage of the analytics core. No native engine.
package com.here.sdk.analytics.internal;

public interface KeyValueStorage {
    String getString(String key);

    void putString(String key, String value);
}
