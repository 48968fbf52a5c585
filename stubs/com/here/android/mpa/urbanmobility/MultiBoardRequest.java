// Stand-in for the HERE SDK's MultiBoardRequest: the public face of a MultiBoardTask. No engine.
package com.here.android.mpa.urbanmobility;

import com.nokia.maps.urbanmobility.MultiBoardTask;

public class MultiBoardRequest extends AbstractRequest<MultiBoardResult> {
    static {
        MultiBoardTask.setRequestFactory(MultiBoardRequest::new);
    }

    MultiBoardRequest(MultiBoardTask task) {
        super(task);
    }
}
