// Stand-in for the map SDK's positioning internals: the connection state callback of a component. No native engine.
package sdk.services.client.binding;

import sdk.services.client.ComponentFactory;

public class ComponentHelper {

    public interface Listener extends Component.Callback {
        void connected(ComponentFactory<?> factory);

        void disconnected(ComponentFactory<?> factory);

        void failed(ComponentFactory<?> factory);
    }
}
