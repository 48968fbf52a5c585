// Stand-in for the HERE SDK's internal PagedRequestTask: an urban mobility task whose results come in pages. No engine.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.urbanmobility.RequestManager;

import transit.client.mobility.api.core.Request;

public abstract class PagedRequestTask<S, U, R extends Request> extends UrbanMobilityTask<S, U, R> {
    public PagedRequestTask(int requestId, R request, RequestManager.ResponseListener<S> listener) {
        super(requestId, request, listener);
    }

    public abstract void setCount(int count);
}
