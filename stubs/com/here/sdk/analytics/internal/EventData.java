// Stand-in for the map SDK's analytics internals: one analytics event: its type and its field maps (implemented by the project's EventDataImpl). No native engine.
package com.here.sdk.analytics.internal;

import java.util.HashMap;

public abstract class EventData {

    public abstract EventType getType();

    public abstract String getTypeDescription();

    public abstract HashMap<String, Variant> getOptions();

    public abstract HashMap<String, Variant> getProperties();

    public abstract HashMap<String, Variant> getRoot();

    public abstract HashMap<String, Variant> getTraits();
}
