// Stand-in for the transit client library's MultiBoardQuery: a departure-board query for stops by name or near a point, kept as set. No service.
package transit.client.mobility.api.core;

import transit.client.mobility.api.core.model.GeoPoint;

import java.util.Date;
import java.util.Set;

public class MultiBoardQuery extends Request {
    public final String transportAuthority;
    public final String regionCode;
    public final Set<String> stopNames;
    public final GeoPoint center;
    public Set<String> transportTypes;
    public Date date;
    public int maxResults = -1;
    public boolean realTime;
    public int startIndex;
    public int count = -1;

    public MultiBoardQuery(String transportAuthority, String regionCode, String language, Set<String> stopNames) {
        this(transportAuthority, regionCode, language, stopNames, null);
    }

    public MultiBoardQuery(String transportAuthority, String regionCode, String language, GeoPoint center) {
        this(transportAuthority, regionCode, language, null, center);
    }

    private MultiBoardQuery(String transportAuthority, String regionCode, String language, Set<String> stopNames, GeoPoint center) {
        this.transportAuthority = transportAuthority;
        this.regionCode = regionCode;
        this.language = language;
        this.stopNames = stopNames;
        this.center = center;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
