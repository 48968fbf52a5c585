// Stand-in for the transit client library's Parser: turns response text for a request into a Response. No service.
package transit.client.mobility.api.core;

import transit.client.mobility.api.core.model.Response;

public interface Parser<T, Q> {
    Response<T> parse(String text, Q request) throws MalformedResponseException, InvalidResponseException;
}
