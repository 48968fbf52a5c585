/*
 * Wraps a native route link handle and exposes its remaining distance and time, its length, and
 * its geometry as an unmodifiable coordinate list. FTCRRouteImpl.getRouteLinks converts instances
 * into public links through linkWrapper, so setLinkWrapper must run first. finalize releases the
 * native link.
 */
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.ftcr.FTCRRoute;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.annotation.HybridPlusNative;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@HybridPlus
public class FTCRRouteLinkImpl extends BaseNativeObject 
{
    public static NativeWrapper<FTCRRoute.FTCRRouteLink, FTCRRouteLinkImpl> linkWrapper;
    
    public static void setLinkWrapper(NativeWrapper<FTCRRoute.FTCRRouteLink, FTCRRouteLinkImpl> linkWrapper_)
    {
        linkWrapper = linkWrapper_;
    }
    
    @HybridPlusNative
    public FTCRRouteLinkImpl(long ptr)
    {
        nativeptr = ptr;
    }
    
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        destroyNative();
    }
    
    public native long getRemainDistanceNative();

    public native long getRemainTimeNative();

    public native long getLengthNative();

    /**
     * Unlike FTCRRouteImpl.getCoordinates, this list is wrapped as unmodifiable, so add or remove
     * throws UnsupportedOperationException.
     */
    public List<GeoCoordinate> getCoordinates()
    {
        return Collections.unmodifiableList(GeoCoordinateImpl.create(Arrays.asList(getGeometryNative())));
    }
    
    private native GeoCoordinateImpl[] getGeometryNative();

    private native void destroyNative();
    
    static
    {
        NativeLoader.load(FTCRRoute.FTCRRouteLink.class);
    }    
}
