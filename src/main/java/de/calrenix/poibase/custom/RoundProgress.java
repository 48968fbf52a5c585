/*
 * Draws a progress ring that starts at the top and runs clockwise for a fraction of a full circle.
 * setProgress turns a percent into that fraction and requests a redraw, onSizeChanged sets the
 * bounds inset by the stroke width, and onDraw strokes the arc.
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

public class RoundProgress extends View {

    public Paint arcPaint;
    /**
     * Null until the first onSizeChanged sets it.
     */
    public RectF arcBounds;
    public int strokeWidth;

    public float progress = 0f;

    public int strokeWidthDp = 6;



    public RoundProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }


    public RoundProgress(Context context) {
        super(context);

        init(context);
    }


    public final void init(Context c) {
        // allow anti aliasing
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = AppUtils.dpToPx(c, strokeWidthDp);

        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.argb(0xff, 0xff, 0xa5, 0));
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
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

        String size = canvas.getWidth() + "/" + canvas.getHeight() + "/" + progress;

        canvas.drawColor(Color.TRANSPARENT);
        // useCenter false draws only the arc without radii; progress 0.25 sweeps 90 degrees from
        // -90, i.e. from 12 to 3 o'clock.
        canvas.drawArc(arcBounds, -90, progress * 360, false, arcPaint);
    }



    public void setProgress(int progress100) {
        // Float division keeps the fraction: 37 becomes 0.37.
        progress = progress100 / (float)100;

        postInvalidate();
    }
}
