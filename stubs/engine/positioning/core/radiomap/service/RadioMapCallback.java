// Stand-in for the map SDK's positioning internals: told how a radio-map request progresses. No native engine.
package engine.positioning.core.radiomap.service;

public interface RadioMapCallback {

    enum State {
        PENDING,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    void onProgress(State state, long progress);
}
