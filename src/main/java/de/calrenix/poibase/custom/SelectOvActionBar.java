/*
 * An action bar whose content comes from the selectov_actionbar layout. It only changes how that
 * layout is inflated and relies on CustomActionBar for everything else.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import campingplus.poibase.de.R;

public class SelectOvActionBar extends CustomActionBar
{
	public SelectOvActionBar(Context context) {
		super(context);
	}
	public SelectOvActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SelectOvActionBar(final Context context,
	                         final AttributeSet attrs,
	                         int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Inflates with a null root so the view is not attached yet, then adds it as a child and
	 * passes it to setContent.
	 */
	@Override
	public void inflateLayout()
	{
		actionBarView = FrameLayout.inflate(getContext(),
		                                    R.layout.selectov_actionbar, null);
		addView(actionBarView);
		setContent(actionBarView);
	}
}
