/*
 * Measures as tall as the height spec and as wide as keeps the drawable's aspect ratio, ignoring
 * the width spec; without a drawable it measures normally.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizeableImageView extends AppCompatImageView {


    public ResizeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // width follows the drawable's aspect ratio at the given height
            int width = (int) Math.ceil(((float) MeasureSpec.getSize(heightMeasureSpec)) * d.getIntrinsicWidth() / d.getIntrinsicHeight());
            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
