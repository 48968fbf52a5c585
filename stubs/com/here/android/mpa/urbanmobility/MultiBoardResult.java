// Stand-in for the HERE SDK's MultiBoardResult: the public face of a MultiBoardResultImpl. No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.MultiBoardResultImpl;

public class MultiBoardResult {
    static {
        MultiBoardResultImpl.setCache(MultiBoardResult::new);
    }

    private final MultiBoardResultImpl impl;

    MultiBoardResult(MultiBoardResultImpl impl) {
        this.impl = impl;
    }
}
