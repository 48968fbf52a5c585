/*
 * Supplies the registry factory that builds the usage-tracking component. Each create call makes a
 * fresh connector for the given context and wraps it in a helper, which is returned as the
 * component. As a side effect it replaces the shared tracker with a provider that later fetches
 * that helper back from a registry, keyed by this same factory.
 */
package app.usage;

import android.content.Context;

import sdk.services.client.ComponentFactory;
import sdk.services.client.Registry;
import sdk.services.client.binding.Component;
import app.usage.ipc.UsageTrackingConnector;
import app.usage.ipc.UsageTrackingHelper;

public class UsageTrackingModule {

    public static UsageTrackingApi sharedTracker;

    public static final ComponentFactory<ComponentFactory.Params.Binding> trackerFactory = new ComponentFactory<ComponentFactory.Params.Binding>() {
        @Override
        public Component create(Context ctx, ComponentFactory.Params args) {
            UsageTrackingHelper provider;
            UsageTrackingConnector connector = new UsageTrackingConnector(ctx);
            provider = new UsageTrackingHelper(connector);
            sharedTracker = new UsageTrackingProvider(new Component.Resolver<UsageTrackingHelper>() {
                @Override
                public UsageTrackingHelper resolve(Registry reg) {
                    try {
                        return (UsageTrackingHelper) reg.get(trackerFactory);
                    } catch (Exception e) {
                        // Any lookup failure yields null, which the provider's getConnector turns
                        // into a null connector.
                        return null;
                    }
                }
            });
            return provider;
        }
    };
}
