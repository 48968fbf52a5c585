// Stand-in for the map SDK's positioning internals: a client component the registry holds. No native engine.
package sdk.services.client.binding;

import sdk.services.client.Registry;

public interface Component {

    void subscribe(Callback callback);

    void release();

    interface Callback {
    }

    interface Resolver<T> {
        T resolve(Registry registry);
    }
}
