/*
 * Builds and runs a multi-board departure query, either for a set of stop names or around a
 * coordinate, on top of the shared paged request flow. The constructors create the query. The
 * setters write date, count, start index, result limit, real-time and transport filters into that
 * same query object, and the inherited start runs it. After the multi-board parser has read the
 * response, convertResult wraps it for the listener and reports whether any departure carried
 * real-time data, while finish reports usage on the error path. A static factory, set from
 * outside, turns a task into its public request object.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.urbanmobility.Departure;
import com.here.android.mpa.urbanmobility.MultiBoardRequest;
import com.here.android.mpa.urbanmobility.MultiBoardResult;
import com.here.android.mpa.urbanmobility.RequestManager;
import com.here.android.mpa.urbanmobility.StationWithDepartureBoard;
import com.here.android.mpa.urbanmobility.TransportType;
import com.nokia.maps.ClassRegistry;
import com.nokia.maps.Creator;
import com.nokia.maps.UsageReporter;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import transit.client.mobility.api.core.MultiBoardParser;
import transit.client.mobility.api.core.MultiBoardQuery;
import transit.client.mobility.api.core.Parser;
import transit.client.mobility.api.core.model.GeoPoint;
import transit.client.mobility.api.core.model.MultiBoardResponse;

public class MultiBoardTask extends PagedRequestTask<MultiBoardResult, MultiBoardResponse, MultiBoardQuery> {

    static {
        ClassRegistry.register(MultiBoardRequest.class);
    }

    public MultiBoardTask(String transportAuthority, String regionCode, String language, Set<String> stopNames, RequestManager.ResponseListener<MultiBoardResult> listener) {
        super(46, new MultiBoardQuery(transportAuthority, regionCode, language, stopNames), listener);
    }

    public MultiBoardTask(String transportAuthority, String regionCode, String language, GeoCoordinate coordinates, RequestManager.ResponseListener<MultiBoardResult> listener) {
        // The SDK coordinate is copied into the query's own point type by latitude and longitude.
        super(46, new MultiBoardQuery(transportAuthority, regionCode, language, new GeoPoint(coordinates.getLatitude(), coordinates.getLongitude())), listener);
    }

    public void setDate(Date date) {
        request.setDate(date);
    }

    @Override
    public Parser<MultiBoardResponse, MultiBoardQuery> getParser() {
        return new MultiBoardParser();
    }

    public void setMaxResults(int maxResults) {
        request.setMaxResults(maxResults);
    }

    public void setRealTime(boolean realTime) {
        request.setRealTime(realTime);
    }

    @Override
    public void finish() {
        UsageReporter.getInstance().reportMultiBoard(false, true);
    }

    public void setTransportTypes(EnumSet<TransportType> types) {
        // The converter translates the SDK enum set, and the result replaces the query's transport
        // filter as a whole rather than adding to it.
        request.transportTypes = TransportTypeConverter.convert(types);
    }

    public void setStartIndex(int startIndex) {
        request.setStartIndex(startIndex);
    }

    @Override
    public MultiBoardResult convertResult(MultiBoardResponse result) {
        MultiBoardResultImpl board = new MultiBoardResultImpl(result);

        // find out if any real-time info was returned
        boolean hasRealTime = false;
        // Scanning stops at the first departure with non-null real-time info; a board with no
        // stations or no departures leaves the flag false.
        for (StationWithDepartureBoard swb : board.getStations()) {
            for (Departure dep : swb.getDepartureBoard().getDepartures()) {
                if (dep.getRealTimeInfo() != null) {
                    hasRealTime = true;
                    break;
                }
            }
            // The inner break leaves only the departures loop, so this second check is needed to
            // skip the remaining stations.
            if (hasRealTime) break;
        }
        UsageReporter.getInstance().reportMultiBoard(hasRealTime, false);

        return MultiBoardResultImpl.create(board);
    }

    @Override
    public void setCount(int count) {
        request.setCount(count);
    }

    /**
     * Static, so one factory serves every task; it must be set through setRequestFactory before
     * toRequest is given a non-null task.
     */
    public static Creator<MultiBoardRequest, MultiBoardTask> requestFactory;

    public static MultiBoardRequest toRequest(MultiBoardTask task) {
        return task != null ? requestFactory.create(task) : null;
    }

    public static void setRequestFactory(Creator<MultiBoardRequest, MultiBoardTask> requestFactory) {
        MultiBoardTask.requestFactory = requestFactory;
    }
}
