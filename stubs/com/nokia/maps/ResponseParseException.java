// Stand-in for the HERE SDK's internal ResponseParseException: a response could not be parsed. No engine.
package com.nokia.maps;

public class ResponseParseException extends Exception {
    public ResponseParseException(String message) {
        super(message);
    }
}
