// Stand-in for the HERE SDK's ViewObject: the base of everything a map can report as selected. No engine: nothing is drawn.
package com.here.android.mpa.common;

public abstract class ViewObject {
    /** The order matters: callers compare ordinal() with 1 for PROXY_OBJECT. */
    public enum Type {
        USER_OBJECT, PROXY_OBJECT, UNKNOWN_OBJECT
    }

    public abstract Type getBaseType();
}
