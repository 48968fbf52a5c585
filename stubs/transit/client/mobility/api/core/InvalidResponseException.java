// Stand-in for the transit client library's InvalidResponseException: a readable response with invalid content. No service.
package transit.client.mobility.api.core;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
