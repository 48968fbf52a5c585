// Stand-in for the ViewPagerIndicator library's CirclePageIndicator (no registry serves a build for
// androidx ViewPager), written from its callers TourDiesel, TourProVersion and TourStartAgent:
// one dot a page of the pager, the current one filled, following the pager as it scrolls. Its
// attributes and defaults are the ids in ui.indicator.resources.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import ui.indicator.resources.IndicatorDimenIds;
import ui.indicator.resources.IndicatorIntegerIds;
import ui.indicator.resources.IndicatorStyleables;
import ui.indicator.resources.IndicatorValueIds;

/**
 * Unlike the library's CirclePageIndicator, this stub has no touch handling, so dragging or
 * tapping the dots never changes the pager's page. It also saves no state, so the current page is
 * not kept across a configuration change; it is read again from the pager only when setViewPager
 * is called or the scroll goes idle.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final boolean centered;
    private final boolean snap;
    private final int orientation;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, IndicatorStyleables.ViewPagerIndicator[IndicatorStyleables.ViewPagerIndicator_vpiCirclePageIndicatorStyle]);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, IndicatorStyleables.CirclePageIndicator, defStyle, 0);
        centered = a.getBoolean(IndicatorStyleables.CirclePageIndicator_centered,
                res.getBoolean(IndicatorValueIds.default_circle_indicator_centered));
        snap = a.getBoolean(IndicatorStyleables.CirclePageIndicator_snap,
                res.getBoolean(IndicatorValueIds.default_circle_indicator_snap));
        orientation = a.getInt(IndicatorStyleables.CirclePageIndicator_android_orientation,
                res.getInteger(IndicatorIntegerIds.default_circle_indicator_orientation));
        radius = a.getDimension(IndicatorStyleables.CirclePageIndicator_radius,
                res.getDimension(IndicatorDimenIds.default_circle_indicator_radius));
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(IndicatorStyleables.CirclePageIndicator_pageColor, 0x00000000));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(IndicatorStyleables.CirclePageIndicator_strokeColor, 0xFFDDDDDD));
        strokePaint.setStrokeWidth(a.getDimension(IndicatorStyleables.CirclePageIndicator_strokeWidth,
                res.getDimension(IndicatorDimenIds.default_circle_indicator_stroke_width)));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(IndicatorStyleables.CirclePageIndicator_fillColor, 0xFFFFFFFF));
        if (a.hasValue(IndicatorStyleables.CirclePageIndicator_android_background)) {
            setBackground(a.getDrawable(IndicatorStyleables.CirclePageIndicator_android_background));
        }
        a.recycle();
    }

    /** Follows the given pager: one dot a page of its adapter. */
    public void setViewPager(ViewPager pager) {
        // The library throws IllegalStateException when the pager has no adapter. This stub takes
        // such a pager and draws no dots until the pager has an adapter. A null pager fails on the
        // listener call.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    /** The listener gets the pager's page changes through this indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int along = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * radius + 2 * strokePaint.getStrokeWidth());
        int across = (int) Math.ceil(2 * radius + 2 * strokePaint.getStrokeWidth());
        if (orientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(resolveSize(along + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(across + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(across + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(along + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        int length = horizontal ? getWidth() : getHeight();
        int startPad = horizontal ? getPaddingLeft() : getPaddingTop();
        int endPad = horizontal ? getPaddingRight() : getPaddingBottom();
        int acrossPad = horizontal ? getPaddingTop() : getPaddingLeft();
        // Dot centres are 3 radii apart.
        float step = 3 * radius;
        float first = startPad + radius + strokePaint.getStrokeWidth();
        if (centered) {
            first += (length - startPad - endPad - (count * 2 * radius + (count - 1) * radius)) / 2f - strokePaint.getStrokeWidth();
        }
        float across = acrossPad + radius + strokePaint.getStrokeWidth();
        for (int i = 0; i < count; i++) {
            float along = first + i * step;
            float cx = horizontal ? along : across;
            float cy = horizontal ? across : along;
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, radius, pagePaint);
            }
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
            }
        }
        float along = first + (currentPage + pageOffset) * step;
        canvas.drawCircle(horizontal ? along : across, horizontal ? across : along, radius, fillPaint);
    }
}
