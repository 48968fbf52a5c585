/*
 * A button measured with its width spec used for both dimensions, so it becomes a square whose
 * side follows the width it is given.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SquareBtnFromWidth extends AppCompatButton
{
	public SquareBtnFromWidth(Context context) {
		super(context);
	}
	public SquareBtnFromWidth(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
