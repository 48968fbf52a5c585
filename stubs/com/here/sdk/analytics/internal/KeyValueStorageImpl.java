// Stand-in for the map SDK's analytics internals: key-value storage over the app's SharedPreferences. No native engine.
package com.here.sdk.analytics.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class KeyValueStorageImpl implements KeyValueStorage {
    private final SharedPreferences preferences;

    public KeyValueStorageImpl(Application app) {
        preferences = app.getSharedPreferences("here_analytics", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
