// Stand-in for the map SDK's positioning internals: builds each service once from its definition,
// connects it and hands it out (and, as a Registry, the client components too). No native engine.
package sdk.positioning.services;

import android.content.Context;

import sdk.positioning.services.connection.Service;
import sdk.services.client.Registry;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry extends Registry implements Service.Callback {

    public final Map<ServiceDefinition<?>, Service> services = new HashMap<>();
    public final Map<ServiceDefinition<?>, Boolean> bound = new HashMap<>();

    public ServiceRegistry(Context context) {
        super(context);
    }

    public Service get(ServiceDefinition<?> definition) {
        Service service;
        synchronized (this) {
            service = services.get(definition);
            if (service != null) {
                return service;
            }
            service = definition.createService(context, null);
            services.put(definition, service);
        }
        service.connect(this);
        return service;
    }

    public synchronized boolean isBound(ServiceDefinition<?> definition) {
        return Boolean.TRUE.equals(bound.get(definition));
    }

    @Override
    public synchronized void bound(ServiceDefinition<?> definition) {
        bound.put(definition, Boolean.TRUE);
    }

    @Override
    public synchronized void failed(ServiceDefinition<?> definition) {
        bound.put(definition, Boolean.FALSE);
    }

    @Override
    public synchronized void unbound(ServiceDefinition<?> definition) {
        bound.put(definition, Boolean.FALSE);
    }
}
