/*
 * Extends RouteResultImpl with a PoiWarningState that holds urban-mobility route data. One
 * constructor stores that state and also passes it to setRoute. The other copies an existing
 * RouteResult and leaves routeData null, in which case getRoute returns null. toUMRouteResult
 * converts an instance through the static Creator.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.UMRoute;
import com.here.android.mpa.routing.UMRouteResult;
import com.nokia.maps.ClassInitializer;
import com.nokia.maps.Creator;
import com.nokia.maps.RouteResultImpl;

public class UrbanRouteResult extends RouteResultImpl
{

    public static Creator<UMRouteResult, UrbanRouteResult> cache;

    static
    {
        ClassInitializer.initialize(UMRouteResult.class);
    }

    public final PoiWarningState routeData;


    public UrbanRouteResult(PoiWarningState umRouteData)
    {
        this.routeData = umRouteData;
        // Passes the same state to setRoute, so the inherited route and routeData refer to one
        // object.
        setRoute(this.routeData);
    }

    public UrbanRouteResult(RouteResult routeResult)
    {
        super(routeResult);
        this.routeData = null;
    }


    public static void setCache(Creator<UMRouteResult, UrbanRouteResult> cache) {
        UrbanRouteResult.cache = cache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        // instanceof also accepts subclasses of UrbanRouteResult.
        if (!(o instanceof UrbanRouteResult)){
            return false;
        }

        UrbanRouteResult that = (UrbanRouteResult) o;

        return routeData != null ? routeData.equals(that.routeData) : that.routeData == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (routeData != null ? routeData.hashCode() : 0);
        return result;
    }

    public UMRoute getRoute()
    {
        // Null when the instance was built from a RouteResult.
        return routeData != null ? PoiWarningState.toUMRoute(routeData) : null;
    }

    public static UMRouteResult toUMRouteResult(UrbanRouteResult route)
    {
        try
        {
            // Returns null when no cache is set. Any exception from create is printed and
            // swallowed, so null also means conversion failed. A null route is passed to create as
            // it is.
            if (UrbanRouteResult.cache != null)
            {
                return cache.create(route);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
