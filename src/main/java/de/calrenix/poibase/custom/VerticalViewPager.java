package de.calrenix.poibase.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that pages up and down: a page transformer moves the pages vertically, and touches
 * are handed to the horizontal pager logic with x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Undoes the horizontal slide and moves each page by its position times the height instead.
     */
    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Pages beyond one page width away are hidden so none shows through the shifted pages.
            if (position < -1 || position > 1) {
                // off screen
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // This cancels the pager's own sideways offset. For example, position 0.5 on a 400
                // px wide page shifts it by -200 px.
                view.setTranslationX(view.getWidth() * -position);
                // The page then moves by the same share of the height, so position 0.5 on an 800
                // px tall page moves down 400 px.
                view.setTranslationY(position * view.getHeight());
            }
        }
    }

    /**
     * Maps the vertical movement onto the horizontal axis the ViewPager works on.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Coordinates are scaled, not just swapped, because width and height differ. For example,
        // y 300 on a 600 px tall, 400 px wide pager gives x 200.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // swapXY changes the event in place. Applying it twice gives back the original point,
        // which the restore below relies on.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // give the event back its own coordinates for the children
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
