// Stand-in for the map SDK's analytics internals: opens (or creates) the app's SQLite database named by the database id. No native engine.
package com.here.sdk.analytics.internal;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SQLiteDatabaseConnectImpl implements SQLiteDatabaseConnect {
    private final Application app;
    private final String databaseId;
    private final SQLiteDatabaseConnectListener listener;
    private SQLiteDatabase database;

    public SQLiteDatabaseConnectImpl(Application app, String databaseId, SQLiteDatabaseConnectListener listener) {
        this.app = app;
        this.databaseId = databaseId;
        this.listener = listener;
    }

    @Override
    public synchronized void open() {
        try {
            database = app.openOrCreateDatabase(databaseId, Context.MODE_PRIVATE, null);
        } catch (SQLiteException e) {
            listener.onError(e.getMessage());
            return;
        }
        listener.onOpened(database);
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
