/*
 * Shrinks or grows a single line of text to the largest pixel size that fits the view's width,
 * then caps it by the view's height. After each global layout pass the listener added in
 * initialize hands the measured size to resizeTextToFit while autoFit is set, and setNewAttrs
 * toggles that flag. measurePaint is a copy of the view's paint, refreshed before every search, so
 * measuring never alters the paint used for drawing.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import campingplus.poibase.de.R;

public class FontFitTextView extends AppCompatTextView {

    /**
     * Stays true for the one-argument constructor; readAttributes replaces it with the attribute
     * value, whose default is false.
     */
    public boolean autoFit = true;
    public Paint measurePaint;


    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        initialize();
    }


    public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
        initialize();
    }


    public FontFitTextView(Context context) {
        super(context);
        initialize();
    }


    /**
     * Prepares the paint used for measuring and refits the text after every layout pass.
     */
    public final void initialize() {
        measurePaint = new Paint();

        measurePaint.set(this.getPaint());


        // Capture the width on resizes
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Measured sizes include padding; resizeTextToFit subtracts it before searching.
                int textWidth = getMeasuredWidth();
                int hightPixels = getMeasuredHeight();

                String layoutInfo = "onGlobalLayout.. " + hightPixels + "/" + hightPixels + "/" + textWidth;

                if (autoFit) {
                    fitText(FontFitTextView.this, FontFitTextView.this.getText().toString(), textWidth, hightPixels);
                }
                // autoFit is read here; resizing happens only while it is set.
                boolean fitEnabled = autoFit;
            }
        });
    }


    /**
     * Static route from the layout listener to resizeTextToFit on the given instance.
     */
    public static void fitText(FontFitTextView instance, final String text, final int textWidth, final int textHeight) {
        instance.resizeTextToFit(text, textWidth, textHeight);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setNewAttrs(boolean doAutoFit) {
        autoFit = doAutoFit;
    }


    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontFitTextView, 0, 0);

        try {
            // Index 0 of R.styleable.FontFitTextView.
            autoFit = arr.getBoolean(0, false);
        } finally {
            arr.recycle();
        }
    }


    public final void resizeTextToFit(String text, int textWidth, int textHeight) {
        if (textWidth <= 0) return;

        // Used to Resize the Text according to the Width
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        // The search range is 2 to 500 px; each pass halves it, so about ten passes bring it under
        // 0.5 px (498 / 2^10 is about 0.49).
        float trySize = 500f;
        float lower_bound = 2;
        float upper_bound = trySize;


        // Copied on every call so typeface and other settings match the view's current paint.
        measurePaint.set(this.getPaint());


        // binary search for the largest font size whose text stays narrower than the target width
        while (upper_bound - lower_bound > 0.5f) {
            trySize = (upper_bound + lower_bound) / 2.0f;
            measurePaint.setTextSize(trySize);
            // A size at or over the target width lowers the top of the range; e.g. with a target
            // of 300 px, if size 40 measures 320 the answer stays below 40. Empty text measures 0
            // and pushes the size to the top of the range, while a target of 0 or less keeps it at
            // 2.
            if (measurePaint.measureText(text) >= targetWidth) {
                upper_bound = trySize;
            } else {
                lower_bound = trySize;
            }
        }


        // The largest measured size that stayed under the target, or 2 if none did.
        float final_answer = lower_bound;


        // Constrain to the available height
        if (final_answer > textHeight - Math.abs(this.getPaddingTop()) - Math.abs(this.getPaddingBottom())) {
            final_answer = textHeight - Math.abs(this.getPaddingTop()) - Math.abs(this.getPaddingBottom());
        }

        String fontInfo = "font " + text + ": " + final_answer + "/" + this.getTextSize();

        // Set in pixels, the same unit the paint's text size uses during the search.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, final_answer);
    }
}
