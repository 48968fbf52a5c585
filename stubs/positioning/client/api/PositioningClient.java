// Stand-in for the map SDK's positioning internals: the client of the positioning service: it holds the credentials and options it was given, builds the services and components of the APIs it is asked for when started, and reports the connection to its callbacks. There is no remote service: start connects at once. No native engine.
package positioning.client.api;

import android.content.Context;

import sdk.positioning.services.ServiceDefinition;
import sdk.positioning.services.ServiceRegistry;
import sdk.services.client.ComponentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PositioningClient extends ServiceRegistry implements engine.positioning.core.PositioningClient {

    public final List<Object> configuration;
    public final ClientCallbacks callbacks;
    public final Map<Api<?>, Object> apis;
    public final Connection connection = new Connection();

    public PositioningClient(Context context, List<Object> configuration, ClientCallbacks callbacks,
            Map<Api<?>, Object> apis, Object extra) {
        super(context);
        this.configuration = configuration;
        this.callbacks = callbacks;
        this.apis = apis;
    }

    public class Connection {

        public boolean connected;
        public SdkOptions options;

        public synchronized boolean isConnected() {
            return connected;
        }

        public void start() {
            List<Api<?>> started = new ArrayList<>();
            try {
                for (Api<?> api : apis.keySet()) {
                    if (api instanceof ServiceDefinition) {
                        get((ServiceDefinition<?>) api);
                    } else if (api instanceof ComponentFactory) {
                        get((ComponentFactory<?>) api);
                    }
                    api.connected(PositioningClient.this);
                    started.add(api);
                }
            } catch (RuntimeException e) {
                for (Api<?> api : started) {
                    api.disconnected(PositioningClient.this);
                }
                callbacks.onConnectFailed(new ConnectionError(e.toString()));
                return;
            }
            synchronized (this) {
                connected = true;
            }
            for (Api<?> api : started) {
                callbacks.onApiUpdate(api);
            }
            callbacks.onConnected();
        }

        public synchronized void updateOptions(SdkOptions options) {
            this.options = options;
        }
    }

    public interface ClientCallbacks {
        void onApiUpdate(Api<? extends Api.Spec> api);

        void onConnected();

        void onDisconnected();

        void onConnectFailed(ConnectionError error);
    }

    public static class ConnectionError {
        public final String reason;

        public ConnectionError(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "ConnectionError{" + reason + "}";
        }
    }

    public static class ClientCredentials {
        public String appId;
        public String appIdOverride;
        public String appToken;

        public ClientCredentials(String appId) {
            this.appId = appId;
        }
    }

    public static class ClientOptions {
        public final long featureMask;
        public boolean sdEnabled = true;
        public boolean hdEnabled = true;

        public ClientOptions(long featureMask) {
            this.featureMask = featureMask;
        }

        public void setSDEnabled(boolean enabled) {
            sdEnabled = enabled;
        }

        public void setHDEnabled(boolean enabled) {
            hdEnabled = enabled;
        }
    }

    public static class SdkOptions {
        public boolean sdCollectionDisabled;
        public boolean hdCollectionDisabled;
        public boolean sdCrowdsourcingDisabled;
        public boolean hdCrowdsourcingDisabled;
        public boolean trackingDisabled;

        public void setTrackingDisabled(boolean disabled) {
            trackingDisabled = disabled;
        }
    }
}
