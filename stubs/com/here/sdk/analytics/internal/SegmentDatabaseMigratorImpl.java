// Stand-in for the map SDK's analytics internals: the migrator of older analytics databases; this build never wrote one, so it holds nothing to move. No native engine.
package com.here.sdk.analytics.internal;

import android.content.Context;

public class SegmentDatabaseMigratorImpl implements SegmentDatabaseMigrator {

    public SegmentDatabaseMigratorImpl(Context context) {
    }
}
