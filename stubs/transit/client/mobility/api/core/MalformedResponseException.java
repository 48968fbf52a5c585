// Stand-in for the transit client library's MalformedResponseException: response text that cannot be read. No service.
package transit.client.mobility.api.core;

public class MalformedResponseException extends Exception {
    public MalformedResponseException(String message) {
        super(message);
    }
}
