// Stand-in for the HERE SDK's AndroidXMapFragment: an empty view that holds a Map, its MapGesture and PositionIndicator, and turns touches into gesture callbacks. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The map screen part. Before init, getMap(), getMapGesture() and getPositionIndicator() are null. */
public class AndroidXMapFragment extends Fragment {
    private Map map;
    private MapGesture mapGesture;
    private PositionIndicator positionIndicator;

    public AndroidXMapFragment() {
    }

    /** Initialises the engine, creates the map (at the context's map centre, if set) and reports NONE. */
    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        MapEngine.getInstance().init(context, new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                if (map == null) {
                    map = new Map();
                    mapGesture = new MapGesture();
                    positionIndicator = new PositionIndicator();
                    View view = getView();
                    if (view != null) {
                        map.setViewSize(view.getWidth(), view.getHeight());
                    }
                    if (context != null && context.getMapCenter() != null) {
                        map.setCenter(context.getMapCenter(), Map.Animation.NONE);
                    }
                }
                if (listener != null) {
                    listener.onEngineInitializationCompleted(error);
                }
            }
        });
    }

    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    public PositionIndicator getPositionIndicator() {
        return positionIndicator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (map != null) {
                    map.setViewSize(r - l, b - t);
                }
            }
        });
        final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            private boolean panning;

            @Override
            public boolean onDown(MotionEvent e) {
                panning = false;
                return true;
            }

            // Double taps are not handled, so they do not zoom in as they do in the HERE SDK.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (map != null) {
                    PointF p = new PointF(e.getX(), e.getY());
                    // Only marker icons are hit-tested here, unlike the HERE SDK, which can also
                    // select other map objects such as polylines and polygons.
                    mapGesture.tap(p, objectsAt(p));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map != null) {
                    mapGesture.longPress(new PointF(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (map == null) {
                    return false;
                }
                if (!panning) {
                    panning = true;
                    mapGesture.panStart();
                }
                PointF c = map.geoToPixel(map.getCenter());
                GeoCoordinate moved = map.pixelToGeo(new PointF(c.x + dx, c.y + dy));
                if (moved != null) {
                    map.setCenter(moved, Map.Animation.NONE);
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean multiFinger;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (map != null && event.getPointerCount() > 1 && !multiFinger) {
                    multiFinger = true;
                    // Two-finger touches only report their start and end; this stub never zooms,
                    // turns or tilts the map for them, unlike the HERE SDK's pinch, rotate and
                    // tilt gestures.
                    mapGesture.multiFingerStart();
                }
                if (multiFinger && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                    multiFinger = false;
                    mapGesture.multiFingerEnd();
                    return true;
                }
                return multiFinger || detector.onTouchEvent(event);
            }
        });
        return view;
    }

    /** The visible markers whose icon covers p, topmost (highest z-index) first. */
    private List<ViewObject> objectsAt(PointF p) {
        List<MapMarker> hits = new ArrayList<>();
        collect(map.getMapObjects(), p, hits);
        Collections.sort(hits, new Comparator<MapMarker>() {
            @Override
            public int compare(MapMarker a, MapMarker b) {
                return Integer.compare(b.getZIndex(), a.getZIndex());
            }
        });
        return new ArrayList<ViewObject>(hits);
    }

    private void collect(List<MapObject> objects, PointF p, List<MapMarker> hits) {
        for (MapObject o : objects) {
            if (o instanceof MapContainer) {
                if (o.isVisibleAt(map.getZoomLevel())) {
                    collect(((MapContainer) o).getAllMapObjects(), p, hits);
                }
            } else if (o instanceof MapMarker && o.isVisibleAt(map.getZoomLevel())) {
                MapMarker m = (MapMarker) o;
                if (m.getCoordinate() == null) {
                    continue;
                }
                float w = m.getIcon() == null ? 0 : m.getIcon().getWidth();
                float h = m.getIcon() == null ? 0 : m.getIcon().getHeight();
                PointF anchor = m.getAnchorPoint() != null ? m.getAnchorPoint() : new PointF(w / 2, h);
                PointF at = map.geoToPixel(m.getCoordinate());
                float left = at.x - anchor.x;
                float top = at.y - anchor.y;
                if (p.x >= left && p.x <= left + w && p.y >= top && p.y <= top + h) {
                    hits.add(m);
                }
            }
        }
    }
}
