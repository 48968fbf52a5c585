// Stand-in for the HERE SDK's Identifier: an opaque id compared by value. No engine: nothing is drawn.
package com.here.android.mpa.common;

/** An id of a road element; equal when the values are equal. */
public class Identifier {
    private final long value;

    public Identifier(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
