/*
 * A button measured with its height spec used for both dimensions, so it becomes a square whose
 * side follows the height it is given.
 */
package de.calrenix.poibase.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SquareBtnFromHeight extends AppCompatButton
{
	public SquareBtnFromHeight(Context context) {
		super(context);
	}
	public SquareBtnFromHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}
}
