// Stand-in for the map SDK's positioning internals: the high-definition (indoor) positioning API; its service is there while a client that registered it is connected. No native engine.
package positioning.client.api.hd;

import positioning.client.api.Api;
import positioning.client.api.PositioningClient;

public class HdApi {

    public static volatile PositioningClient service;

    public static final Api<Api.Spec> api = new Api<Api.Spec>() {
        @Override
        public void connected(PositioningClient client) {
            service = client;
        }

        @Override
        public void disconnected(PositioningClient client) {
            if (service == client) {
                service = null;
            }
        }
    };
}
