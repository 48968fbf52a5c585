// Stand-in for the map SDK's analytics internals: a text value of an event field. No native engine.
package com.here.sdk.analytics.internal;

public class VariantImpl extends Variant {
    private final String value;

    public VariantImpl(String value) {
        this.value = value;
    }

    @Override
    public String getString() {
        return value;
    }
}
