// Stand-in for the HERE SDK's FTCRRouter: only its error response type is used. No engine.
package com.here.android.mpa.ftcr;

public class FTCRRouter {
    public static class ErrorResponse {
    }
}
