/*
 * Drives turn-by-turn guidance along an FTCR route by pairing a native guidance engine with the
 * platform PositioningManager. startRoute (simulated through RouteSimulationSource) and
 * startDeviceRoute both call stop first, then start positioning and a background GuidanceThread
 * that polls the native engine about every 150 ms. Raw fixes arrive through onPositionUpdated and
 * are fed to native code. The resulting road position is posted to the main thread for the
 * MapTrackingController that setMap creates. Native events return through the @HybridPlusNative
 * callbacks, which post to the main thread and notify a copy of the listener set.
 */
package com.nokia.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.LocationDataSource;
import com.here.android.mpa.common.LocationDataSourceDevice;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.ftcr.FTCRNavigationManager;
import com.here.android.mpa.ftcr.FTCRRoute;
import com.here.android.mpa.ftcr.FTCRRouter;
import com.here.android.mpa.mapping.Map;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.annotation.HybridPlusNative;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@HybridPlus
public class FTCRNavigationManagerImpl extends BaseNativeObject implements PositioningManager.OnPositionChangedListener, GuidanceListener
{
    /**
     * A plain HashSet; the posted callbacks iterate over a copy, so a listener may add or remove
     * listeners from inside a callback.
     */
    public final Set<FTCRNavigationManager.FTCRNavigationManagerListener> listeners;
    /**
     * Holds whatever PositioningManager.getInstance returned; stop resets its data source when
     * needed and stops it.
     */
    public final PositioningManager positioningManager;
    /**
     * Non-null only while a simulated route from startRoute is active; stop uses it to decide
     * whether the positioning data source must be switched back to the device source.
     */
    public RouteSimulationSource routeSource;
    /**
     * Bound to the main looper, so every listener callback and every position push to the map runs
     * on the main thread.
     */
    public Handler uiHandler;

    /**
     * Replaced by each startGuidance and cleared by stop; stop only lowers the thread's flag, so
     * the old thread may finish its current pass before exiting.
     */
    public GuidanceThread guidanceThread;
    /**
     * Created by setMap for a non-null map; while it is null, road positions are not forwarded to
     * any map and isGuiding returns false.
     */
    public MapTrackingController mapTrackingController;

    /**
     * Marked for native access; no Java code in this class reads or assigns it.
     */
    @HybridPlusNative
    public long callbackptr;
    
    public class GuidanceThread extends Thread
    {
        /**
         * Checked at the top of each pass and again before sleeping, so after stopThread the
         * thread skips the 150 ms sleep and exits at the next check.
         */
        public final AtomicBoolean running;

        public GuidanceThread()
        {
            running = new AtomicBoolean(true);
            setName("FTCR Navigation");
            setPriority(Thread.MIN_PRIORITY);
        }

        public void stopThread()
        {
            running.set(false);
        }

        @Override
        public void run()
        {
            // Each pass advances native guidance and then posts the current road position for the
            // map. An InterruptedException only cuts the sleep short, and the loop continues while
            // running is true.
            while (running.get())
            {
                try
                {
                    pollGuidanceNative();
                    pushPosition(getLastRoadPositionNative()); 
                    
                    if (running.get())
                    {
                        Thread.sleep(150);
                    }
                }
                catch (InterruptedException ignored){}
            }
        }
    }

    public FTCRNavigationManagerImpl()
    {
        listeners = new HashSet<>();
        uiHandler = new Handler(Looper.getMainLooper());
        
        createNative();
        
        positioningManager = PositioningManager.getInstance();       
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        destroyNative();
    }

    public native void setMapNative(MapImpl map);
    
    /**
     * Passes the map to native code first. It then detaches this object from the previous tracking
     * controller so that controller no longer calls back here. A new controller is created only
     * when MapImpl.get yields a non-null impl; otherwise tracking stays off.
     */
    public void setMap(Map map)
    {
        MapImpl mImpl = MapImpl.get(map);
        setMapNative(mImpl);
        
        if (mapTrackingController != null)
        {
            mapTrackingController.setListener((GuidanceListener)null);
            mapTrackingController = null;
        } 
        
        if (mImpl != null)
        {
            mapTrackingController = MapTrackingController.create(mImpl.getTrackingContext());
            mapTrackingController.setListener(this);
        }          
        
    }
    
    public void addListener(final FTCRNavigationManager.FTCRNavigationManagerListener listener)
    {
        // Because listeners is a HashSet, adding the same listener twice stores it once and it is
        // notified once per event.
        Preconditions.checkNotNull(listener, "Listener must not be null");
        listeners.add(listener);
    }    
    
    public void removeListener(final FTCRNavigationManager.FTCRNavigationManagerListener listener)
    {
        Preconditions.checkNotNull(listener, "Listener must not be null");
        listeners.remove(listener);
    } 
    
    public native void startNative(FTCRRouteImpl route);
    
    public native void stopNative();
    
    public native boolean isRunningNative(); 
    
    public native boolean setMapTrackingModeNative(int mode);
    
    public native boolean setMapTrackingTiltNative(int tilt);
    
    public native int getMapTrackingModeNative();

    public native int getMapTrackingTiltNative();    
    
    public native GeoPositionImpl getLastRoadPositionNative();
    
    public native float getAverageSpeedNative();
    
    public native long getDistanceToNextManeuverNative();
    
    public native long getDistanceToCurrentManeuverNative();
    
    public native FTCRManeuverImpl getCurrentManeuverNative();
    
    public native FTCRManeuverImpl getNextManeuverNative();
    
    public native long getTravelledDistanceNative();
    
    public native long getRemainingDistanceNative(int type);
    
    public native long getRemainingTimeNative(int type);
    
    public native void updateRawPositionNative(GeoPositionImpl position);
    
    /**
     * Starts the polling thread before handing the route to native guidance. The field is
     * overwritten without stopping an earlier thread, so callers must call stop first, as
     * startRoute and startDeviceRoute do.
     */
    private void startGuidance(FTCRRouteImpl route)
    {
        guidanceThread = new GuidanceThread();
        guidanceThread.start();
        startNative(route);
    }
    
    /**
     * Map matching is turned off and the data source is set before start, so positions come
     * straight from the chosen source. This object is registered through a WeakReference and
     * removed again in stop.
     */
    private void startPositioning(final LocationDataSource dataSource)
    {
        positioningManager.setMapMatchingEnabled(false);
        positioningManager.setDataSource(dataSource);
        positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
        positioningManager.addListener(new WeakReference<>((PositioningManager.OnPositionChangedListener) this));
    }
    
    /**
     * Teardown order is: stop the polling thread, restore the device data source if the simulation
     * is still installed, stop the simulation, unregister and stop positioning, then stop native
     * guidance. Both start methods call this first, so it also runs when nothing was started; the
     * thread and route fields are null-checked for that case.
     */
    public void stop()
    {
        if (guidanceThread != null)
        {
            guidanceThread.stopThread();
            guidanceThread = null;
        }
        if (routeSource != null)
        {
            // Compared by identity: the source is replaced only while the simulation is still the
            // active one, so a data source set elsewhere is left alone.
            if (positioningManager.getDataSource() == routeSource)
            {
                positioningManager.setDataSource(LocationDataSourceDevice.getInstance());
            }
            routeSource.stop();
            routeSource = null;
        }

        positioningManager.removeListener(this);
        positioningManager.stop();
        stopNative();
    }
    
    public void setTrackingMode(FTCRNavigationManager.TrackingMode mode)
    {
        // The native setter returns false when it cannot apply the mode, and that case is reported
        // as an IllegalStateException.
        if (!setMapTrackingModeNative(mode.getValue()))
        {
            throw new IllegalStateException("Map should be set before using this method");
        }
    }
    
    public void setTrackingTilt(FTCRNavigationManager.TrackingTilt tilt)
    {
        if (!setMapTrackingTiltNative(tilt.getValue()))
        {
            throw new IllegalStateException("Map should be set before using this method");
        }
    }   
    
    public FTCRRoute.FTCRManeuver getCurrentManeuver()
    {
        return FTCRManeuverImpl.toManeuver(getCurrentManeuverNative());
    }
    
    public FTCRRoute.FTCRManeuver getNextManeuver()
    {
        return FTCRManeuverImpl.toManeuver(getNextManeuverNative());
    }
    
    @HybridPlusNative
    public void onCurrentManeuverChanged()
    {
        // Only posts work; the current and next maneuvers are read when the post runs on the main
        // thread, not when the event was raised.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                FTCRManeuverImpl current = getCurrentManeuverNative();
                FTCRManeuverImpl next = getNextManeuverNative();
                for (FTCRNavigationManager.FTCRNavigationManagerListener listener : new HashSet<>(listeners))
                {
                    listener.onCurrentManeuverChanged(FTCRManeuverImpl.toManeuver(current), FTCRManeuverImpl.toManeuver(next));
                }
            }
        });
    }
    
    @HybridPlusNative
    public void onStopoverReached(final int index)
    {
        // index is captured as final and delivered unchanged to every listener on the main thread.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (FTCRNavigationManager.FTCRNavigationManagerListener listener : new HashSet<>(listeners))
                {
                    listener.onStopoverReached(index);
                }
            }
        });
    }
    
    @HybridPlusNative
    public void onDestinationReached()
    {
        uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (FTCRNavigationManager.FTCRNavigationManagerListener listener : new HashSet<>(listeners))
                    {
                        listener.onDestinationReached();
                    }
                }
            });
    }
    
    @HybridPlusNative
    public void onRerouteBegin()
    {
        uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (FTCRNavigationManager.FTCRNavigationManagerListener listener : new HashSet<>(listeners))
                    {
                        listener.onRerouteBegin();
                    }
                }
            });
    }
    
    @HybridPlusNative
    public void onRerouteEnd(final int id)
    {
        uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The new route is fetched by id on the main thread. A null route impl in the
                    // pair becomes a null FTCRRoute through toRoute, and the ErrorResponse is
                    // passed through unchanged.
                    Pair<FTCRRouteImpl, FTCRRouter.ErrorResponse> result = getNewRouteNative(id);
                    for (FTCRNavigationManager.FTCRNavigationManagerListener listener : new HashSet<>(listeners))
                    {
                        listener.onRerouteEnd(FTCRRouteImpl.toRoute(result.first), result.second);
                    }
                }
            });
    }

    public native Pair<FTCRRouteImpl, FTCRRouter.ErrorResponse> getNewRouteNative(int id);
    
    /**
     * The arguments are checked before stop(), so the checks run while any current session is
     * still active. The simulation source is built from the route's impl and installed as the
     * positioning source before guidance starts on the same impl.
     */
    public void startRoute(FTCRRoute route, int speed)
    {
        Preconditions.checkNotNull(route, "Route must not be null");
        Preconditions.checkArgument(speed > 0, "Speed must be > 0");

        stop();

        routeSource = new RouteSimulationSource(FTCRRouteImpl.toRouteImpl(route), speed);

        startPositioning(routeSource);
        startGuidance(FTCRRouteImpl.toRouteImpl(route));
    }    
    
    /**
     * Follows the same sequence as startRoute but uses the device location source and no
     * simulation, so routeSource stays null after the stop() call.
     */
    public void startDeviceRoute(FTCRRouteImpl route)
    {
        Preconditions.checkNotNull(route, "Route must not be null");

        stop();

        startPositioning(LocationDataSourceDevice.getInstance());
        startGuidance(route);
    }
    
    /**
     * Called from the guidance thread and from onPositionUpdated. The null checks run later on the
     * main thread, so a missing road position, or one that arrives after setMap removed the
     * controller, is dropped.
     */
    private void pushPosition(GeoPositionImpl positionImpl)
    {
        uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mapTrackingController != null && positionImpl != null)
                    {
                        mapTrackingController.onPositionUpdated(PositioningManager.LocationMethod.GPS_NETWORK, GeoPositionImpl.toGeoPosition(positionImpl), false);
                    }
                }
            });
        
    }
    
    /**
     * Fix status changes are ignored; only position updates drive guidance.
     */
    @Override
    public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus)
    {
        
    }

    @Override
    public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean b)
    {
        // Invalid fixes are neither sent to native code nor pushed to the map.
        if (!geoPosition.isValid())
        {
            return;
        }

        // The raw fix goes to native code first, so the road position is read after native code
        // has the new fix. The map receives that road position, not the raw one.
        updateRawPositionNative(GeoPositionImpl.fromGeoPosition(geoPosition));
        pushPosition(getLastRoadPositionNative());
    }

    public native void pollGuidanceNative();

    /**
     * While native guidance runs and has a road position, the map gets that position's coordinate
     * instead of the given one. Otherwise the given position's coordinate is used.
     */
    @Override
    public GeoCoordinate adjustCoordinate(GeoPosition position)
    {
        GeoCoordinate ret;
        if (isRunningNative())
        {
            GeoPositionImpl position_ = getLastRoadPositionNative();
            if (position_ != null)
            {
                ret = position_.getCoordinate();
            }
            else
            {
                ret = position.getCoordinate();
            }
        }
        else
        {
            ret = position.getCoordinate();
        }

        // Every returned coordinate gets altitude 1<<30, which is 1073741824, whichever branch
        // produced it.
        ret.setAltitude(1<<30); 

        return ret;
    }

    @Override
    public void onGuidanceEvent(GuidanceListener.GuidanceEvent guidanceEvent)
    {
        
    }

    /**
     * The given position is not consulted; the answer depends only on whether a tracking
     * controller exists and reports tracking.
     */
    @Override
    public boolean isGuiding(GeoPosition mappedPosition)
    {
        return (mapTrackingController != null && mapTrackingController.isTracking());
    }
    
    public native void createNative();
    
    public native void destroyNative();
}
