/*
 * Hosts a pager as child 0 and forwards all its own touch events to it, a vertical pager in
 * landscape and a horizontal one otherwise. configure fixes the orientation at construction,
 * onFinishInflate binds the matching pager and registers this container as its page listener, and
 * onSizeChanged keeps the center that onTouchEvent uses. A tap moves one page toward the tapped
 * side; other events are shifted so each gesture starts at the center. Children may draw outside
 * their bounds, and the container repaints while a page scrolls.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import app.util.DebugLog;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    public ViewPager mPager;
    public VerticalViewPager mPagerVertical;

    // mode
    public boolean landscape = false;

    // tap support
    public Point mCenter = new Point();
    public Point mInitialTouch = new Point();
    public GestureDetector tapGestureDetector;

    public boolean mPageScrolling = false;


    public PagerContainer(Context context) {
        super(context);
        configure(context);
    }


    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }


    public PagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(context);
    }


    public final void configure(Context c) {
        // Lets parts of pages drawn outside the pager's bounds stay visible.
        setClipChildren(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // check orientation
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }

        tapGestureDetector = new GestureDetector(c, new TapListener());
    }


    @Override public void onPageSelected(int page) {
        DebugLog.log("onPageSelected: ", page);
    }


    @Override public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (mPageScrolling) {
            // Repaints only while scrolling, so the container follows the pager's movement.
            invalidate();
        }
    }


    @Override public void onPageScrollStateChanged(int arg0) {
        // State 0 is ViewPager's idle state, so any other state counts as scrolling.
        mPageScrolling = arg0 != 0;
    }


    public ViewPager getViewPager() {
        return mPager;
    }


    public VerticalViewPager getViewPagerVertical() {
        return mPagerVertical;
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        try {
            // NOTE: Childview 0 should always be the content view
            if (landscape) {
                mPagerVertical = (VerticalViewPager) getChildAt(0);
                mPagerVertical.setOnPageChangeListener(this);
            } else {
                mPager = (ViewPager) getChildAt(0);
                mPager.setOnPageChangeListener(this);
            }
        } catch (Exception e) {
            // Any failure, a wrong child type (ClassCastException) or no child (null, then
            // NullPointerException on the listener call), ends up as this error.
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Until the first size change the center is (0,0).
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean tap = false;
        // True only for the up event of a single tap, because TapListener returns true from
        // onSingleTapUp.
        tap = tapGestureDetector.onTouchEvent(ev);

        if (tap) {
            // a tap moves one page towards the tapped side
            if (!landscape) {
                // Compared with the container's center: with width 400, a tap at x=250 goes to the
                // next page and one at x=150 to the previous one.
                if (ev.getX() > mCenter.x) {
                    this.mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                } else {
                    this.mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            } else {
                if (ev.getY() > mCenter.y) {
                    this.mPagerVertical.setCurrentItem(mPagerVertical.getCurrentItem() + 1);
                } else {
                    this.mPagerVertical.setCurrentItem(mPagerVertical.getCurrentItem() - 1);
                }
            }
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
            }

            // offset
            ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        }


        // The tap's up event is dispatched unshifted; the pager's dispatch result becomes this
        // view's result.
        if (!landscape) {
            return mPager.dispatchTouchEvent(ev);
        } else {
            return mPagerVertical.dispatchTouchEvent(ev);
        }
    }


    /**
     * Returning true from onSingleTapUp is what makes the detector report a tap to onTouchEvent.
     */
    public class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

}
