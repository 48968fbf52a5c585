// Stand-in for the map SDK's positioning internals: describes how the registry builds one client component. No native engine.
package sdk.services.client;

import android.content.Context;

import positioning.client.api.Api;
import sdk.services.client.binding.Component;

public abstract class ComponentFactory<P extends ComponentFactory.Params> extends Api<P> {

    public abstract Component create(Context context, Params params);

    public interface Params extends Api.Spec {

        interface Binding extends Params {
        }
    }
}
