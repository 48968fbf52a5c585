/*
 * Lets children of a linear layout give sizes and margins as percentages through
 * PercentLayoutHelper. On measure the helper first writes the percentage results into the
 * children's layout params, then the layout measures, and a second measure runs when the helper
 * reports a child measured too small. After layout the original params are put back so the next
 * pass starts again from the inflated values.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

public class PercentLinearLayout extends LinearLayout {
    public PercentLayoutHelper mHelper = new PercentLayoutHelper(this);


    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Must follow super.onLayout; otherwise the next measure would start from already
        // converted sizes.
        mHelper.restoreOriginalParams();
    }


    @Override public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        // Every child inflated into this layout gets params carrying its percentage info, which
        // the helper reads through getPercentLayoutInfo.
        return new PercentLayoutParams(getContext(), attrs);
    }


    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mHelper.handleMeasuredStateTooSmall()) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public static class PercentLayoutParams extends LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        public PercentLayoutHelper.PercentLayoutInfo mPercentLayoutInfo;


        public PercentLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            mPercentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }


        @Override public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return mPercentLayoutInfo;
        }


        /**
         * Reads width and height, falling back to 0 when they are missing.
         */
        @Override
        public void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // A child that gives only percentage attributes still gets params, with 0 as the base
            // size the helper may then replace.
            this.width = a.getLayoutDimension(widthAttr, 0);
            this.height = a.getLayoutDimension(heightAttr, 0);
        }
    }
}
