// Stand-in for the urban transit client's WalkSpeed: how fast the traveller walks. No service.
package urban.transit.client.api.request.model;

public enum WalkSpeed {
    SLOW,
    NORMAL,
    FAST
}
