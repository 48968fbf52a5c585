// Stand-in for the HERE SDK's Router: the router interface and its listener. No engine: nothing is routed on roads.
package com.here.android.mpa.routing;

public interface Router<T, E> {
    interface Listener<T, E> {
        void onProgress(int percent);

        void onCalculateRouteFinished(T result, E error);
    }
}
