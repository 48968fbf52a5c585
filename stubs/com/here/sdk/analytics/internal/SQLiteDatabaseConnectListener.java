// Stand-in for the map SDK's analytics internals: told when an analytics database is open, or could not be opened. No native engine.
package com.here.sdk.analytics.internal;

import android.database.sqlite.SQLiteDatabase;

public interface SQLiteDatabaseConnectListener {
    void onOpened(SQLiteDatabase database);

    void onError(String message);
}
