/*
 * A lockable button that also switches between an on and an off offline background. setChecked
 * keeps the background in step with the checked flag; assigning the field directly does not change
 * the look.
 */
package de.calrenix.poibase.custom.Controls;

import android.content.Context;
import android.util.AttributeSet;

import campingplus.poibase.de.R;

public class LockableButtonOfflineToggle extends LockableButton
{
	public boolean  checked;
	/**
	 * Stores the flag, then swaps the background drawable to match it.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (this.checked)
			setBackgroundResource(R.drawable.btn_offline_on);
		else
			setBackgroundResource(R.drawable.btn_offline_off);
	}

	public LockableButtonOfflineToggle(Context context) {
		super(context);
		checked = false;
	}

	public LockableButtonOfflineToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
		readAttributes(context, attrs);
	}

	public LockableButtonOfflineToggle(final Context context,
	                                   final AttributeSet attrs,
	                                   final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		checked = false;
		readAttributes(context, attrs);
	}
}
