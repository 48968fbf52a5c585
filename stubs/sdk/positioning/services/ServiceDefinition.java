// Stand-in for the map SDK's positioning internals: describes how the registry builds one service. No native engine.
package sdk.positioning.services;

import android.content.Context;

import positioning.client.api.Api;
import sdk.positioning.services.connection.Service;

public abstract class ServiceDefinition<O extends ServiceDefinition.Options> extends Api<O> {

    public abstract Service createService(Context context, ServiceDefinition.Options options);

    public interface Options extends Api.Spec {

        interface Extras extends Options {
        }
    }
}
