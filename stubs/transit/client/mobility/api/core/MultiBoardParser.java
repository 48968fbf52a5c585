// Stand-in for the transit client library's MultiBoardParser: there is no transit service and so no response format to read; every text is refused as malformed.
package transit.client.mobility.api.core;

import transit.client.mobility.api.core.model.MultiBoardResponse;
import transit.client.mobility.api.core.model.Response;

public class MultiBoardParser implements Parser<MultiBoardResponse, MultiBoardQuery> {
    @Override
    public Response<MultiBoardResponse> parse(String text, MultiBoardQuery request) throws MalformedResponseException {
        throw new MalformedResponseException("no transit response format is known to the stand-in");
    }
}
