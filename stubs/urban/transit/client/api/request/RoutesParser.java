// Stand-in for the urban transit client's routes parser: there is no transit service and so no response format to read; every text is refused as malformed.
package urban.transit.client.api.request;

import transit.client.mobility.api.core.MalformedResponseException;
import transit.client.mobility.api.core.Parser;
import transit.client.mobility.api.core.Request;
import transit.client.mobility.api.core.model.Response;
import urban.transit.client.api.request.model.RoutesData;

public class RoutesParser<Q extends Request> implements Parser<RoutesData, Q> {
    @Override
    public Response<RoutesData> parse(String text, Q request) throws MalformedResponseException {
        throw new MalformedResponseException("no transit response format is known to the stand-in");
    }
}
