// Stand-in for the transit client library's Response: either an error status or a result. No service.
package transit.client.mobility.api.core.model;

import java.util.Optional;

public class Response<T> {
    public final Optional<Status> error;
    public final Optional<T> result;

    public Response(Status error, T result) {
        this.error = Optional.ofNullable(error);
        this.result = Optional.ofNullable(result);
    }

    public boolean isError() {
        return error.isPresent();
    }
}
