// Stand-in for the expandable-layout library's ExpandableLinearLayout, written from its caller
// FilterGroupAdapter: a LinearLayout that toggles between its full height and none, animating the
// height and telling its listener before it opens or closes.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * Toggles the layout between its measured content height and zero by animating the layout-params
 * height over 300 ms, calling the listener's pre-open or pre-close hook first; when the animation
 * ends, the height becomes WRAP_CONTENT, or zero with the view set GONE.
 */
public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {

    private static final long DURATION = 300;

    private boolean expanded = true;
    private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    private ExpandableLayoutListener listener;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens or closes at once, without animation and without telling the listener. */
    public void setExpanded(boolean expanded) {
        if (animator != null) {
            animator.cancel();
        }
        this.expanded = expanded;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            setLayoutParams(lp);
        }
        setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Override
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Private in this stub, unlike the library, where expand() and collapse() are public; here
     * they are reached only through toggle().
     */
    private void expand() {
        if (listener != null) {
            listener.onPreOpen();
        }
        expanded = true;
        setVisibility(View.VISIBLE);
        int widthSpec = MeasureSpec.makeMeasureSpec(((View) getParent()).getWidth(), MeasureSpec.AT_MOST);
        measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        animateHeight(getHeight(), getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void collapse() {
        if (listener != null) {
            listener.onPreClose();
        }
        expanded = false;
        animateHeight(getHeight(), 0, 0);
    }

    private void animateHeight(int from, int to, final int finalHeight) {
        if (animator != null) {
            animator.cancel();
        }
        final ViewGroup.LayoutParams lp = getLayoutParams();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                requestLayout();
                if (animation.getAnimatedFraction() >= 1f) {
                    lp.height = finalHeight;
                    if (finalHeight == 0) {
                        setVisibility(View.GONE);
                    }
                    requestLayout();
                }
            }
        });
        animator.start();
    }
}
