// Stand-in for the HERE SDK's internal urban route data behind the public UMRoute (the name PoiWarningState is the one the callers use): a plain route along the waypoints whose legs are walked. No engine: nothing is routed on roads or transit lines.
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.UMRoute;
import com.here.android.mpa.urbanmobility.RouteSection;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;
import com.nokia.maps.RouteImpl;

import urban.transit.client.api.request.model.AlertData;
import urban.transit.client.api.request.model.ArrivalData;
import urban.transit.client.api.request.model.Coordinate;
import urban.transit.client.api.request.model.DepartureData;
import urban.transit.client.api.request.model.FareData;
import urban.transit.client.api.request.model.GeometryData;
import urban.transit.client.api.request.model.LinkData;
import urban.transit.client.api.request.model.ManeuverData;
import urban.transit.client.api.request.model.SectionData;
import urban.transit.client.api.request.model.StopData;
import urban.transit.client.api.request.model.TextData;
import urban.transit.client.api.request.model.TransportMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PoiWarningState extends RouteImpl {
    public static Creator<UMRoute, PoiWarningState> cache;

    static {
        ClassInitializer.initialize(UMRoute.class);
    }

    private final List<RouteSection> sections = new ArrayList<>();

    /** A route whose every leg, from waypoint to waypoint, is one walked section. */
    public PoiWarningState(RoutePlan plan) {
        super(plan);
        List<GeoCoordinate> points = getPoints();
        long start = getStartTime().getTime();
        for (int i = 0; i < getLegCount(); i++) {
            long seconds = Math.round(getLegLength(i) / getSpeed());
            Coordinate from = new Coordinate(points.get(i).getLatitude(), points.get(i).getLongitude());
            Coordinate to = new Coordinate(points.get(i + 1).getLatitude(), points.get(i + 1).getLongitude());
            DepartureData departure = new DepartureData(new Date(start), "", from, null, null, null, null, null);
            start += seconds * 1000;
            ArrivalData arrival = new ArrivalData(new Date(start), "", to, null, null, null);
            sections.add(UrbanRouteSection.toRouteSection(new UrbanRouteSection(new SectionData(new TextData(""), arrival, departure,
                    new GeometryData(Arrays.asList(from, to)), Collections.<FareData>emptyList(), TransportMode.WALK,
                    Collections.<StopData>emptyList(), seconds, null, Collections.<ManeuverData>emptyList(),
                    Collections.<LinkData>emptyList(), Collections.<AlertData>emptyList()))));
        }
    }

    /** A route along the plan's waypoints made of the sections a transit service returned. */
    public PoiWarningState(RoutePlan plan, List<SectionData> sectionData) {
        super(plan);
        for (SectionData data : sectionData) {
            sections.add(UrbanRouteSection.toRouteSection(new UrbanRouteSection(data)));
        }
    }

    public List<RouteSection> getSections() {
        return Collections.unmodifiableList(sections);
    }

    @Override
    protected Route createWrapper() {
        return cache.create(this);
    }

    public static void setCache(Creator<UMRoute, PoiWarningState> cache) {
        PoiWarningState.cache = cache;
    }

    public static UMRoute toUMRoute(PoiWarningState impl) {
        return (UMRoute) RouteImpl.toRoute(impl);
    }
}
