// Stand-in for the map SDK's analytics internals: moves events from an older analytics database into the current one (nothing in this build calls it). No native engine.
package com.here.sdk.analytics.internal;

public interface SegmentDatabaseMigrator {
}
