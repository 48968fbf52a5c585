/*
 * Holds one analytics event's type and four maps (root, properties, options, traits) that callers
 * fill in place, since each getter returns the field's own map. A null type is rejected at
 * construction, and getTypeDescription maps each known type to its lowercase name.
 */
package com.here.sdk.analytics.internal;

import java.util.HashMap;

public class EventDataImpl extends EventData {

  public final EventType eventType;

  public final HashMap<String, Variant> root = new HashMap<>();
  public final HashMap<String, Variant> properties = new HashMap<>();
  public final HashMap<String, Variant> options = new HashMap<>();
  public final HashMap<String, Variant> traits = new HashMap<>();

  public EventDataImpl(EventType eventType) {

    // Rejecting null here keeps the switch in getTypeDescription from ever receiving null.
    if (eventType == null) {
      throw new IllegalArgumentException("eventType must not be null");
    }

    this.eventType = eventType;
  }

  @Override
  public HashMap<String, Variant> getOptions() {

    return options;
  }

  @Override
  public HashMap<String, Variant> getProperties() {

    return properties;
  }

  @Override
  public HashMap<String, Variant> getRoot() {

    return root;
  }

  @Override
  public HashMap<String, Variant> getTraits() {

    return traits;
  }

  @Override
  public EventType getType() {

    return eventType;
  }

  @Override
  public String getTypeDescription() {

    switch (eventType) {
      case SDK:
        return "sdk";
      case IDENTIFY:
        return "identify";
      case TRACK:
        return "track";
      case PAGE:
        return "page";
      case SCREEN:
        return "screen";
      default:
        // Reached only by an EventType constant that the cases above do not list.
        throw new IllegalStateException("unknown eventType");
    }
  }

  public void setRootFieldEvent(String event) {

    // Put replaces any earlier value, so repeated calls keep only the last event name.
    root.put("event", new VariantImpl(event));
  }

  public void setRootFieldName(String name) {

    root.put("name", new VariantImpl(name));
  }
}
