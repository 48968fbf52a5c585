/*
 * A button whose text is drawn turned by 90 degrees. onMeasure measures as if the button lay on
 * its side and then swaps the result. onDraw rotates the canvas before drawing the text layout.
 * The gravity read once in the constructor picks clockwise or counter-clockwise rotation.
 */
package de.calrenix.poibase.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

public class VerticalButton extends AppCompatButton
{
	/**
	 * Fixed at construction; onDraw uses it to choose the rotation direction.
	 */
	public final boolean rotatedClockwise;

	public VerticalButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		int verticalGravity = getGravity();
		// bottom gravity: draw the text rotated clockwise and anchor it at the top
		if (Gravity.isVertical(verticalGravity) &&
		    (verticalGravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM) {
			setGravity((verticalGravity & Gravity.HORIZONTAL_GRAVITY_MASK) |
			           Gravity.TOP);
			rotatedClockwise = true;
		}
		else
			rotatedClockwise = false;
	}

	/**
	 * Draws only the text layout after rotating, not TextView's usual text drawing. Half the width
	 * minus half the text height centres the text across the width. For example, width 40 and text
	 * height 12 give an offset of 14.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		Rect bounds = new Rect();
		textPaint.getTextBounds(getText().toString(), 0, getText().length(),
		                        bounds);
		int textheight  = bounds.height();
		int verticalPos = getMeasuredWidth() / 2 - textheight / 2;
		verticalPos = Math.abs(verticalPos);
		canvas.save();
		if (rotatedClockwise) {
			// Clockwise: the origin moves to the top-right corner before a 90-degree turn, so the
			// text runs top to bottom.
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		}
		else {
			// Counter-clockwise: the origin moves to the bottom-left corner before a -90-degree
			// turn, so the text runs bottom to top.
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		}
		canvas.translate(getCompoundPaddingLeft(), verticalPos);
		getLayout().draw(canvas);
		canvas.restore();
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure with swapped specs, then swap the result back
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// A super result of 120 wide by 40 tall becomes 40 wide by 120 tall.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
}
