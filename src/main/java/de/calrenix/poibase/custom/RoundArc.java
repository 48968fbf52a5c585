/*
 * Draws a stroked wedge, centered on the top of the view, whose angle is set through
 * setSweepAngle. init sets up the stroke paint once, onSizeChanged fits the bounds inside the view
 * inset by the stroke width, and onDraw uses the current bounds and angle.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.destinations.AppUtils;

public class RoundArc extends View {

    public Paint arcPaint;
    public RectF arcBounds;
    public int strokeWidth;

    public float sweepAngle = 0f;

    public int strokeWidthDp = 6;



    public RoundArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public RoundArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }


    public RoundArc(Context context) {
        super(context);

        init(context);
    }


    public final void init(Context c) {
        // allow anti aliasing
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Computed once here, so changing strokeWidthDp afterwards does not change the paint.
        strokeWidth = AppUtils.dpToPx(c, strokeWidthDp);

        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.argb(0xff, 0xff, 0xa5, 0));
        arcPaint.setStyle(Paint.Style.STROKE);

        arcBounds = new RectF(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Inset by the whole stroke width, so the stroke, drawn centered on the bounds, stays
        // inside the view.
        arcBounds = new RectF(strokeWidth, strokeWidth, w - strokeWidth, h - strokeWidth);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so height is measured from the same spec
        // as width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String size = canvas.getWidth() + "/" + canvas.getHeight() + "/" + sweepAngle;

        canvas.drawColor(Color.TRANSPARENT);
        // Starts half the sweep before -90, straight up, so the wedge is symmetric about the top:
        // a sweep of 60 spans -120 to -60. useCenter true also strokes the two radii.
        canvas.drawArc(arcBounds, -90 - (sweepAngle / 2), sweepAngle, true, arcPaint);
    }



    public void setSweepAngle(int angle) {
        this.sweepAngle = angle;

        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }
}
