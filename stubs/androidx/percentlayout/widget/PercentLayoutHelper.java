// Stand-in for androidx percentlayout's PercentLayoutHelper (no registry serves percentlayout),
// written from its caller PercentLinearLayout: sizes the children of a layout by percentages of
// the layout's own size before it measures them, and puts their original sizes back afterwards.
// The percentages come from the child's layout attributes app:layout_widthPercent,
// layout_heightPercent, layout_marginPercent and layout_margin{Left,Top,Right,Bottom}Percent
// (fractions such as "50%").
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class PercentLayoutHelper {

    /** Layout params that carry percent sizes. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** Percent sizes of one child (fractions of the parent, -1 when not given). */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;

        /** The child's own params before the percentages were applied. */
        final ViewGroup.MarginLayoutParams original = new ViewGroup.MarginLayoutParams(0, 0);
        boolean applied;

        void apply(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            if (!applied) {
                original.width = params.width;
                original.height = params.height;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                    original.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
                }
                applied = true;
            }
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                if (leftMarginPercent >= 0) {
                    m.leftMargin = Math.round(widthHint * leftMarginPercent);
                }
                if (topMarginPercent >= 0) {
                    m.topMargin = Math.round(heightHint * topMarginPercent);
                }
                if (rightMarginPercent >= 0) {
                    m.rightMargin = Math.round(widthHint * rightMarginPercent);
                }
                if (bottomMarginPercent >= 0) {
                    m.bottomMargin = Math.round(heightHint * bottomMarginPercent);
                }
            }
        }

        void restore(ViewGroup.LayoutParams params) {
            if (!applied) {
                return;
            }
            params.width = original.width;
            params.height = original.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(original.leftMargin,
                        original.topMargin, original.rightMargin, original.bottomMargin);
            }
            applied = false;
        }
    }

    /**
     * layout_marginStartPercent, layout_marginEndPercent and layout_aspectRatio are not in this
     * list, so this stub ignores them. The percentlayout library reads them, and sizes a child's
     * missing width or height from its aspect ratio.
     */
    private static final String[] NAMES = {
        "layout_widthPercent", "layout_heightPercent", "layout_marginPercent",
        "layout_marginLeftPercent", "layout_marginTopPercent", "layout_marginRightPercent",
        "layout_marginBottomPercent"
    };

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * Reads the percent attributes of a child; null when it has none.
     */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        float[] values = new float[NAMES.length];
        Arrays.fill(values, -1f);
        boolean found = false;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            int k = Arrays.asList(NAMES).indexOf(attrs.getAttributeName(i));
            if (k < 0) {
                continue;
            }
            float value = -1f;
            int id = attrs.getAttributeNameResource(i);
            if (id != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[] {id});
                value = a.getFraction(0, 1, 1, -1f);
                a.recycle();
            }
            if (value < 0) {
                String text = attrs.getAttributeValue(i).trim();
                text = text.endsWith("%p") ? text.substring(0, text.length() - 2)
                        : text.endsWith("%") ? text.substring(0, text.length() - 1) : text;
                value = Float.parseFloat(text) / 100f;
            }
            values[k] = value;
            found = true;
        }
        if (!found) {
            return null;
        }
        PercentLayoutInfo info = new PercentLayoutInfo();
        info.widthPercent = values[0];
        info.heightPercent = values[1];
        info.leftMarginPercent = values[3] >= 0 ? values[3] : values[2];
        info.topMarginPercent = values[4] >= 0 ? values[4] : values[2];
        info.rightMarginPercent = values[5] >= 0 ? values[5] : values[2];
        info.bottomMarginPercent = values[6] >= 0 ? values[6] : values[2];
        return info;
    }

    /** Sets each child's size and margins from its percentages of the host's inner size. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.apply(host.getChildAt(i).getLayoutParams(), widthHint, heightHint);
            }
        }
    }

    /**
     * A child that came out too small for its percentage and was wrap_content before goes back to
     * wrap_content; returns true when the host must measure again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean again = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = infoOf(child);
            if (info == null || !info.applied) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (info.widthPercent >= 0 && info.original.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
            if (info.heightPercent >= 0 && info.original.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
        }
        return again;
    }

    /** Puts back each child's size and margins as they were before adjustChildren. */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.restore(host.getChildAt(i).getLayoutParams());
            }
        }
    }

    private static PercentLayoutInfo infoOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof PercentLayoutParams ? ((PercentLayoutParams) params).getPercentLayoutInfo() : null;
    }
}
