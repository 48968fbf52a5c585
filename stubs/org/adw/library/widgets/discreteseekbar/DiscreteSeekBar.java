// Stand-in for the DiscreteSeekBar library (org.adw.library.widgets.discreteseekbar; no registry
// serves it), written from its callers in app.gui.cockpit and SettingsSliderDialog: a bar of whole
// steps between min and max that the user drags, with a listener, an indicator text above the
// thumb while dragging (format string or numeric transformer), and a free range: the steps
// outside it are drawn dimmed (the callers snap the progress back into it on release).
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Locale;

public class DiscreteSeekBar extends View {

    /** Gets the progress changes and the start and end of each drag. */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** Turns a progress value into the value or text that the indicator shows. */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        /** True makes the indicator show transformToString instead of the formatted transform. */
        public boolean useStringTransform() {
            return false;
        }
    }

    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private int minFreeRange = Integer.MIN_VALUE;
    private int maxFreeRange = Integer.MAX_VALUE;
    private String indicatorFormatter = "%d";
    private boolean indicatorPopupEnabled = true;
    private boolean dragging;
    private NumericTransformer numericTransformer = new NumericTransformer() {
        @Override
        public int transform(int value) {
            return value;
        }
    };
    private OnProgressChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackHeight = 2 * density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xFF009688);
        a.recycle();
        trackPaint.setColor(0xFFB0B0B0);
        trackPaint.setStrokeWidth(trackHeight);
        progressPaint.setColor(accent);
        progressPaint.setStrokeWidth(trackHeight * 2);
        lockedPaint.setColor(0x60808080);
        lockedPaint.setStrokeWidth(trackHeight * 2);
        textPaint.setColor(accent);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        // The bar takes focus here, but it handles no key events, so the arrow keys do not move
        // the progress as they do in the library.
        setFocusable(true);
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        setProgress(progress, false);
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        setProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /** Lowest step of the free range; the steps below it are drawn dimmed. */
    public void setMinFreeRange(int minFreeRange) {
        this.minFreeRange = minFreeRange;
        invalidate();
    }

    /** Highest step of the free range; the steps above it are drawn dimmed. */
    public void setMaxFreeRange(int maxFreeRange) {
        this.maxFreeRange = maxFreeRange;
        invalidate();
    }

    /** Format for the indicator text, given the transformed value as one int (e.g. "%dkm/h"). */
    public void setIndicatorFormatter(String formatter) {
        indicatorFormatter = formatter;
        invalidate();
    }

    public void setIndicatorPopupEnabled(boolean enabled) {
        indicatorPopupEnabled = enabled;
        invalidate();
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        numericTransformer = transformer;
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    /** The indicator text for a progress value. */
    String indicatorText(int value) {
        if (numericTransformer.useStringTransform()) {
            return numericTransformer.transformToString(value);
        }
        return String.format(Locale.getDefault(), indicatorFormatter == null ? "%d" : indicatorFormatter,
                numericTransformer.transform(value));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(int value) {
        if (max == min) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (value - min) / (float) (max - min);
    }

    private int valueAt(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return min;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(2 * thumbRadius + textPaint.getTextSize() * 1.5f)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() - getPaddingBottom() - thumbRadius;
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        canvas.drawLine(trackLeft(), cy, xOf(progress), cy, progressPaint);
        if (minFreeRange > min) {
            canvas.drawLine(trackLeft(), cy, xOf(Math.min(minFreeRange, max)), cy, lockedPaint);
        }
        if (maxFreeRange < max) {
            canvas.drawLine(xOf(Math.max(maxFreeRange, min)), cy, trackRight(), cy, lockedPaint);
        }
        float thumbX = xOf(progress);
        canvas.drawCircle(thumbX, cy, dragging ? thumbRadius : thumbRadius * 0.75f,
                isEnabled() ? progressPaint : trackPaint);
        if (dragging && indicatorPopupEnabled) {
            // The indicator text is drawn on this view's own canvas just above the thumb, so it
            // stays inside the view's bounds; the library instead shows it in a separate popup
            // marker that floats over other views.
            canvas.drawText(indicatorText(progress), thumbX, cy - thumbRadius * 1.5f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(valueAt(event.getX()), true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setProgress(valueAt(event.getX()), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setProgress(valueAt(event.getX()), true);
                    }
                    dragging = false;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
