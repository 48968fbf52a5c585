// Stand-in for the HERE SDK's IntermediateStop: the public face of a stop passed on a section (Category). No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.Category;

public class IntermediateStop {
    static {
        Category.setCache(IntermediateStop::new);
    }

    private final Category impl;

    IntermediateStop(Category impl) {
        this.impl = impl;
    }
}
