/*
 * Draws the theme's list divider below each visible row of a RecyclerView and reserves the
 * divider's height under every row so the rows never cover it.
 */
package app.camping;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme's listDivider attribute supplies the drawable.
     */
    public static final int[] DIVIDER_ATTRS = new int[] { android.R.attr.listDivider };

    public Drawable divider;

    public DividerDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(DIVIDER_ATTRS);
        this.divider = styledAttributes.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable is read.
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDraw(c, parent, state);

        // The divider spans the list's width between its left and right padding.
        final int padRight = parent.getWidth() - parent.getPaddingRight();
        final int padLeft = parent.getPaddingLeft();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin and is as tall as the drawable.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + this.divider.getIntrinsicHeight();
            this.divider.setBounds(padLeft,  top, padRight, bottom);
            this.divider.draw(c); // Draw the bottom of this one, and the top of the next one
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every row gets the divider height as bottom offset, the space onDraw paints into.
        outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
    }
}
