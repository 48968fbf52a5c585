/*
 * Builds a frame holding an inflated action bar layout whose back button and label are driven by
 * two fields. Each constructor reads the styled attributes when it gets an AttributeSet, then
 * inflates the layout, adds it as a child and applies the fields through setContent. Later calls
 * to updateAttributes or setNewAttrs change the fields and run setContent again on the stored
 * actionBarView, so inflateLayout must have run first, which every constructor does.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;


public class CustomActionBar extends FrameLayout {
    /**
     * Read from index 1 of the styled attributes, default false; it also stays false when the view
     * is built without attributes.
     */
    public boolean showBackButton;
    public String labelText;

    public View actionBarView;

    public CustomActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
        inflateLayout();
    }


    /**
     * Index 0 of R.styleable.CustomActionBar gives the label and index 1 the back-button flag;
     * recycling in finally returns the TypedArray even if a read throws.
     */
    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray actionbar_attrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomActionBar, 0, 0);

        try {
            showBackButton = actionbar_attrs.getBoolean(1, false);
            labelText = actionbar_attrs.getString(0);
        } finally {
            actionbar_attrs.recycle();
        }
    }

    /**
     * Shows or hides the back button found in the given view and sets the label from labelText.
     * The label is looked up in this frame, not in the argument, so it is found only once
     * actionBarView has been added.
     */
    public void setContent(View actionBarView) {
        final Button backButton = (Button) actionBarView.findViewById(R.id.back_button);

        //setup back button
        if (showBackButton) {
            backButton.setVisibility(View.VISIBLE);

            final View backParent = (View) backButton.getParent();  //button: the view you want to enlarge hit area
            // The runnable runs after the pending layout, so getHitRect returns laid-out bounds in
            // the parent's coordinates; e.g. a button at (10,10,60,60) gets a touch area of
            // (-140,-140,210,210).
            backParent.post(new Runnable() {    //post to ensure creation of the hit rect
                public void run() {
                    final Rect touchableFrame = new Rect();
                    backButton.getHitRect(touchableFrame);
                    touchableFrame.top -= 150;
                    touchableFrame.left -= 150;
                    touchableFrame.bottom += 150;
                    touchableFrame.right += 150;
                    // Replaces any earlier delegate on the parent, so repeated setContent calls
                    // don't stack touch areas.
                    backParent.setTouchDelegate(new TouchDelegate(touchableFrame, backButton));
                }
            });
        } else {
            backButton.setVisibility(View.GONE);

            final View parent = (View) backButton.getParent();
            parent.post(new Runnable() {
                public void run() {
                    // an empty rect removes the enlarged hit area
                    final Rect frame = new Rect();
                    parent.setTouchDelegate(new TouchDelegate(frame, backButton));
                }
            });
        }

        TextView labelControl = (TextView) findViewById(R.id.textLabel);

        // labelText may be null when no attributes were given; it is passed to setText as is.
        if(labelControl != null) {
            labelControl.setText(labelText);
        }
    }

    public void updateAttributes(boolean enable, String text) {
        showBackButton = enable;
        labelText = text;
        setContent(actionBarView);
    }

    public void setNewAttrs(boolean enable) {
        showBackButton = enable;
        setContent(actionBarView);
    }



    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        inflateLayout();
    }


    public CustomActionBar(Context context) {
        super(context);

        inflateLayout();
    }


    public void inflateLayout() {
        // Inflated with a null root, so the layout root's own layout_ attributes are not applied
        // and addView gives it this frame's default params instead.
        actionBarView = FrameLayout.inflate(this.getContext(), R.layout.custom_actionbar, null);
        addView(actionBarView);

        // Runs after addView so that setContent can find the label inside this frame.
        setContent(actionBarView);
    }
}
