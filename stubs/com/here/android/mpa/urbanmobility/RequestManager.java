// Stand-in for the HERE SDK's RequestManager: only its response listener is used. No engine.
package com.here.android.mpa.urbanmobility;

public class RequestManager {
    public interface ResponseListener<T> {
        void onSuccess(T result);

        void onError(ErrorCode error, String message);
    }
}
