// Stand-in for the urban transit client's ParkAndRideParams: park-and-ride parameters of a route request. No service.
package urban.transit.client.api.request;

public class ParkAndRideParams {
}
