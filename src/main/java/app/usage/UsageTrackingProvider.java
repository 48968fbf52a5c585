/*
 * Holds a resolver that looks up the tracking helper in a registry on demand, so each getConnector
 * call reflects whatever the registry currently holds. Also defines the binder listener type that
 * carries a tracker handle for incoming usage events.
 */
package app.usage;

import sdk.services.client.Registry;
import sdk.services.client.binding.Component;
import app.usage.ipc.UsageTrackingConnector;
import app.usage.ipc.UsageTrackingHelper;
import app.usage.ipc.UsageTrackingListener;

public class UsageTrackingProvider implements UsageTrackingApi {
    public final Component.Resolver<UsageTrackingHelper> providerHolder;

    public UsageTrackingProvider(Component.Resolver<UsageTrackingHelper> provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider is null");
        }
        this.providerHolder = provider;
    }

    public UsageTrackingConnector getConnector(Registry registry) {
        // A null helper, as from a failed lookup, gives a null connector rather than an exception.
        UsageTrackingHelper helper = this.providerHolder.resolve(registry);
        return helper != null ? helper.connector : null;
    }

    public static class TrackerListener extends UsageTrackingListener.Stub {
        public final Options tracker;

        public TrackerListener(Options tracker) {
            this.tracker = tracker;
        }
    }
}
