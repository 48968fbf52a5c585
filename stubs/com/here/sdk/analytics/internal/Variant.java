// Stand-in for the map SDK's analytics internals: a value of an event field. No native engine.
package com.here.sdk.analytics.internal;

public abstract class Variant {

    public abstract String getString();
}
