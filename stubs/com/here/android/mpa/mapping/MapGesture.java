// Stand-in for the HERE SDK's MapGesture: keeps gesture listeners and passes them the taps, long presses and pans the map fragment's view receives. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

public class MapGesture {
    /** Each callback returns true when it consumed the event. */
    public interface OnGestureListener {
        /**
         * This stub declares only these six callbacks; the SDK's listener also has others, such as
         * onDoubleTapEvent and onPinchZoomEvent.
         */
        void onPanStart();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onLongPressEvent(PointF point);

        /** Does nothing and consumes nothing. */
        class OnGestureListenerAdapter implements OnGestureListener {
            public OnGestureListenerAdapter() {
            }

            @Override
            public void onPanStart() {
            }

            @Override
            public void onMultiFingerManipulationStart() {
            }

            @Override
            public void onMultiFingerManipulationEnd() {
            }

            @Override
            public boolean onMapObjectsSelected(List<ViewObject> objects) {
                return false;
            }

            @Override
            public boolean onTapEvent(PointF point) {
                return false;
            }

            @Override
            public boolean onLongPressEvent(PointF point) {
                return false;
            }
        }
    }

    private static final class Entry {
        final OnGestureListener listener;
        final int priority;
        final boolean deliverAll;

        Entry(OnGestureListener listener, int priority, boolean deliverAll) {
            this.listener = listener;
            this.priority = priority;
            this.deliverAll = deliverAll;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    MapGesture() {
    }

    /**
     * Adds a listener. Listeners are asked by ascending priority; once one consumes an event, only
     * those added with deliverAll still get it.
     */
    public synchronized void addOnGestureListener(OnGestureListener listener, int priority, boolean deliverAll) {
        int i = 0;
        while (i < entries.size() && entries.get(i).priority <= priority) {
            i++;
        }
        entries.add(i, new Entry(listener, priority, deliverAll));
    }

    private synchronized List<Entry> snapshot() {
        return new ArrayList<>(entries);
    }

    void panStart() {
        for (Entry e : snapshot()) {
            e.listener.onPanStart();
        }
    }

    void multiFingerStart() {
        for (Entry e : snapshot()) {
            e.listener.onMultiFingerManipulationStart();
        }
    }

    void multiFingerEnd() {
        for (Entry e : snapshot()) {
            e.listener.onMultiFingerManipulationEnd();
        }
    }

    /** A tap: first the selected objects (if any), then the tap itself. */
    void tap(PointF point, List<ViewObject> selected) {
        boolean consumed = false;
        if (!selected.isEmpty()) {
            for (Entry e : snapshot()) {
                if (!consumed || e.deliverAll) {
                    consumed |= e.listener.onMapObjectsSelected(new ArrayList<>(selected));
                }
            }
        }
        if (consumed) {
            return;
        }
        for (Entry e : snapshot()) {
            if (!consumed || e.deliverAll) {
                consumed |= e.listener.onTapEvent(point);
            }
        }
    }

    void longPress(PointF point) {
        boolean consumed = false;
        for (Entry e : snapshot()) {
            if (!consumed || e.deliverAll) {
                consumed |= e.listener.onLongPressEvent(point);
            }
        }
    }
}
