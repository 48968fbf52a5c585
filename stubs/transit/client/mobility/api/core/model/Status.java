// Stand-in for the transit client library's Status: an error reported by the transit service. No service.
package transit.client.mobility.api.core.model;

import java.util.Optional;

public class Status {
    public enum Type {
        UNAUTHORIZED,
        INVALID_PARAMETERS,
        NOT_FOUND,
        UNAVAILABLE_API,
        INVALID_PERIOD,
        ROUTING_NOT_POSSIBLE,
        INTERNAL_ERROR
    }

    public enum Reason {
        NO_STATION_NEARBY,
        NO_COVERAGE,
        DEP_ARR_TOO_CLOSE
    }

    public static class Details {
        public final String message;

        public Details(String message) {
            this.message = message;
        }
    }

    public final Type type;
    public final Optional<Reason> reason;
    public final Details details;

    public Status(Type type, Reason reason, String message) {
        this.type = type;
        this.reason = Optional.ofNullable(reason);
        this.details = new Details(message);
    }
}
