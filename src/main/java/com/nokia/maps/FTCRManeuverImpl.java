/*
 * Wraps a native FTCR maneuver handle and exposes its instruction, length, travel time and
 * position. toManeuver turns an impl into the public FTCRRoute.FTCRManeuver through the static
 * maneuverWrapper, and setManeuverWrapper must install that wrapper first. The static initializer
 * loads native code keyed on FTCRManeuver, and finalize releases the native maneuver.
 */
package com.nokia.maps;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.ftcr.FTCRRoute;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.annotation.HybridPlusNative;

@HybridPlus
public class FTCRManeuverImpl extends BaseNativeObject
{
    /**
     * Used without a null check by toManeuver and by FTCRRouteImpl.getManeuvers, so it must be set
     * before either runs.
     */
    public static NativeWrapper<FTCRRoute.FTCRManeuver, FTCRManeuverImpl> maneuverWrapper;

    @HybridPlusNative
    public FTCRManeuverImpl(long ptr)
    {
        nativeptr = ptr;
    }

    public static void setManeuverWrapper(NativeWrapper<FTCRRoute.FTCRManeuver, FTCRManeuverImpl> wrapper)
    {
        maneuverWrapper = wrapper;
    }
    
    /**
     * A null impl gives null without touching maneuverWrapper; otherwise the result is whatever
     * the wrapper creates for the impl.
     */
    public static FTCRRoute.FTCRManeuver toManeuver(FTCRManeuverImpl impl)
    {
        FTCRRoute.FTCRManeuver maneuver = null;
        if (impl!=null)
            maneuver = maneuverWrapper.create(impl);

        return maneuver;
    }
    
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        destroyNative();
    }

    public GeoCoordinate getCoordinate()
    {
        return GeoCoordinateImpl.create(getPositionNative());
    }

    public native String getInstructionNative();

    public native long getLengthNative();

    public native long getTravelTimeNative();

    private native void destroyNative();

    private native GeoCoordinateImpl getPositionNative();
    
    static
    {
        NativeLoader.load(FTCRRoute.FTCRManeuver.class);
    }    
}
