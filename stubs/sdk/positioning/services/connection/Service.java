// Stand-in for the map SDK's positioning internals: a service the registry hands out, with its connect callback. No native engine.
package sdk.positioning.services.connection;

import sdk.positioning.services.ServiceDefinition;
import sdk.positioning.services.ServiceRegistry;

public interface Service {

    void connect(Callback callback);

    void disconnect();

    interface Resolver<T> {
        T resolve(ServiceRegistry registry);
    }

    interface Callback {
        void bound(ServiceDefinition<?> definition);

        void failed(ServiceDefinition<?> definition);

        void unbound(ServiceDefinition<?> definition);
    }
}
