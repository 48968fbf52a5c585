// Stand-in for the urban transit client's RoutesRequest: a transit route request from one coordinate to another, its options kept as set and written into the query. No service.
package urban.transit.client.api.request;

import transit.client.mobility.api.core.Request;
import urban.transit.client.api.request.model.Coordinate;
import urban.transit.client.api.request.model.TransportMode;
import urban.transit.client.api.request.model.WalkSpeed;

import java.util.Date;
import java.util.Set;

public class RoutesRequest extends Request {
    public enum Scope {
        ALL
    }

    public final String appId;
    public final String appCode;
    public final String token;
    public final Coordinate from;
    public final Coordinate to;
    public Scope scope;
    public boolean strictRouteCount;
    public String units;
    public ParkAndRideParams parkAndRide;
    public Set<TransportMode> modes;
    private int routeCount = 1;
    private WalkSpeed walkSpeed = WalkSpeed.NORMAL;
    private Integer maxWalkDistance;
    private Integer maxChanges;
    private Date time;
    private Boolean arrival;

    public RoutesRequest(String appId, String appCode, String token, Coordinate from, Coordinate to) {
        this.appId = appId;
        this.appCode = appCode;
        this.token = token;
        this.from = from;
        this.to = to;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }

    public void setWalkSpeed(WalkSpeed walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public void setMaxWalkDistance(Integer maxWalkDistance) {
        this.maxWalkDistance = maxWalkDistance;
    }

    public void setMaxChanges(Integer maxChanges) {
        this.maxChanges = maxChanges;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setArrival(Boolean arrival) {
        this.arrival = arrival;
    }

    /** Writes the options set so far into the query. */
    public void applyOptions() {
        StringBuilder q = new StringBuilder();
        q.append("dep=").append(from.latitude).append(',').append(from.longitude);
        q.append("&arr=").append(to.latitude).append(',').append(to.longitude);
        q.append("&routes=").append(routeCount);
        if (scope != null) {
            q.append("&scope=").append(scope.name().toLowerCase());
        }
        if (strictRouteCount) {
            q.append("&strict=1");
        }
        if (units != null) {
            q.append("&units=").append(units);
        }
        if (modes != null) {
            StringBuilder m = new StringBuilder();
            for (TransportMode mode : modes) {
                m.append(m.length() > 0 ? "," : "").append(mode.name().toLowerCase());
            }
            q.append("&modes=").append(m);
        }
        q.append("&walk_speed=").append(walkSpeed.name().toLowerCase());
        if (maxWalkDistance != null) {
            q.append("&walk_dist=").append(maxWalkDistance);
        }
        if (maxChanges != null) {
            q.append("&changes=").append(maxChanges);
        }
        if (time != null) {
            q.append("&time=").append(time.getTime());
        }
        if (arrival != null) {
            q.append("&arrival=").append(arrival ? 1 : 0);
        }
        setQuery(q.toString());
    }
}
