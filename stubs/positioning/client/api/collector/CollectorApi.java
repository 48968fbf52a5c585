// Stand-in for the map SDK's positioning internals: the crowdsourcing collector API. No native engine.
package positioning.client.api.collector;

import positioning.client.api.Api;

public class CollectorApi {

    public static final Api<Api.Spec> api = new Api<Api.Spec>() {
    };
}
