/*
 * Wraps a native route handle and turns its data into public FTCRRoute types. Geometry and
 * bounding box go through GeoCoordinateImpl and GeoBoundingBoxImpl, while maneuvers and links go
 * through the wrappers held by FTCRManeuverImpl and FTCRRouteLinkImpl. Conversion between
 * FTCRRoute and this class uses two static mappers, which setRouteMappers must install before
 * toRoute, toRouteImpl or toRouteList are used. The static initializer loads native code keyed on
 * FTCRRoute, and finalize releases the native route.
 */
package com.nokia.maps;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.ftcr.FTCRRoute;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.annotation.HybridPlusNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@HybridPlus
public class FTCRRouteImpl extends BaseNativeObject  
{
    public static NativeWrapper<FTCRRoute, FTCRRouteImpl> routeWrapper;
    public static ImplLookup<FTCRRoute, FTCRRouteImpl> routeLookup;
    
    @HybridPlusNative
    public FTCRRouteImpl(long ptr)
    {
        nativeptr = ptr;
    }
    
    public static void setRouteMappers(NativeWrapper<FTCRRoute, FTCRRouteImpl> routeWrapper_, ImplLookup<FTCRRoute, FTCRRouteImpl> routeLookup_)
    {
        routeWrapper = routeWrapper_;
        routeLookup = routeLookup_;
    }
    
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        destroyNative();
    }
    
    public native long getLengthNative();    
    
    public native long getTravelTimeNative();
    
    public native long getTrafficTimeNative();    
    
    public native long getBaseTimeNative();
    
    public GeoBoundingBox getBoundingBox()
    {
        return GeoBoundingBoxImpl.create(getBoundingBoxNative());
    }

    /**
     * The native array is viewed with Arrays.asList and handed to GeoCoordinateImpl.create in
     * native order.
     */
    public List<GeoCoordinate> getCoordinates()
    {
        return GeoCoordinateImpl.create(Arrays.asList(getGeometryNative()));
    }

    /**
     * Builds a new mutable list sized to the native list and wraps each entry with
     * FTCRManeuverImpl.maneuverWrapper in native order.
     */
    public List<FTCRRoute.FTCRManeuver> getManeuvers()
    {
        List<FTCRManeuverImpl> list = getManeuversNative();
        List<FTCRRoute.FTCRManeuver> ret = new ArrayList<>(list.size());
        for (FTCRManeuverImpl impl : list)
        {
            FTCRRoute.FTCRManeuver temp = FTCRManeuverImpl.maneuverWrapper.create(impl);
            ret.add(temp);
        }
        return ret;
    }

    /**
     * Follows the same pattern as getManeuvers, using FTCRRouteLinkImpl.linkWrapper, which must
     * already be set.
     */
    public List<FTCRRoute.FTCRRouteLink> getRouteLinks()
    {
        List<FTCRRouteLinkImpl> list = getRouteLinksNative();
        List<FTCRRoute.FTCRRouteLink> ret = new ArrayList<>(list.size());
        for (FTCRRouteLinkImpl impl : list)
        {
            FTCRRoute.FTCRRouteLink temp = FTCRRouteLinkImpl.linkWrapper.create(impl);
            ret.add(temp);
        }
        return ret;
    }
    
    /**
     * A null impl gives null without touching routeWrapper.
     */
    public static FTCRRoute toRoute(FTCRRouteImpl impl)
    {
        return impl != null ? routeWrapper.create(impl) : null;
    }
    
    /**
     * Has no null check; the result is whatever routeLookup returns for route.
     */
    public static FTCRRouteImpl toRouteImpl(FTCRRoute route) {
        return routeLookup.get(route);
    }
    
    /**
     * Null or empty input returns Collections.emptyList(), which is immutable. Otherwise the list
     * has one entry per element, so an array of 3 routes yields 3 entries, and a null element
     * becomes a null entry.
     */
    public static List<FTCRRoute> toRouteList(FTCRRouteImpl[] routes)
    {
        if (routes == null || routes.length == 0)
        {
            return Collections.emptyList();
        }
        List<FTCRRoute> ret = new ArrayList<>(routes.length);
        for (FTCRRouteImpl route : routes)
        {
            ret.add(toRoute(route));
        }
        return ret;
    }

    private native GeoCoordinateImpl[] getGeometryNative();

    private native GeoBoundingBoxImpl getBoundingBoxNative();

    private native List<FTCRRouteLinkImpl> getRouteLinksNative();

    private native List<FTCRManeuverImpl> getManeuversNative();

    private native void destroyNative();
    
    static
    {
        NativeLoader.load(FTCRRoute.class);
    }    
}
