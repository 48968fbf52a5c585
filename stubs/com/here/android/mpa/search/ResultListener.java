// Stand-in for the HERE SDK's ResultListener: receives a search request's result. No engine: nothing is drawn.
package com.here.android.mpa.search;

public interface ResultListener<T> {
    void onCompleted(T result, ErrorCode error);
}
