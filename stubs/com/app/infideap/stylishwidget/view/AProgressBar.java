// Stand-in for the stylish-widget library's AProgressBar (com.app.infideap.stylishwidget; no
// registry serves it), written from its caller PetrolRouteInfoPanel: a horizontal bar split into
// coloured segments. Each progress value is where a segment ends (measured from 0, out of the max
// value); segment i runs from the end of segment i-1 and takes colour i.
package com.app.infideap.stylishwidget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxValue = 100f;
    private float[] progressValues = new float[0];
    private int[] progressColors = new int[0];

    public AProgressBar(Context context) {
        super(context);
    }

    public AProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressValues(float... values) {
        progressValues = values.clone();
        invalidate();
    }

    public void setProgressColors(int... colors) {
        progressColors = colors.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxValue <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float start = 0f;
        for (int i = 0; i < progressValues.length && i < progressColors.length; i++) {
            float end = Math.max(start, Math.min(maxValue, progressValues[i]));
            if (end > start) {
                paint.setColor(progressColors[i]);
                canvas.drawRect(left + width * start / maxValue, top, left + width * end / maxValue, bottom, paint);
            }
            start = end;
        }
    }
}
