/*
 * Draws a map scale bar: three gray rectangles sized in onMeasure form a bar with end ticks, with
 * a distance label centred above it. setMap registers the view as the map's transform listener.
 * Each finished transform recomputes the label from the map's scale at its current zoom and
 * redraws. Until a map is set, the label reads "NaN".
 */
package de.calrenix.poibase.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapState;

import app.destinations.GeoUtils;

public class MapScaleView extends View implements Map.OnTransformListener {
	public final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Rect scaleRects[] = { new Rect(), new Rect(), new Rect()};

	public String scaleText = "NaN";
	public Map map = null;

	public MapScaleView(Context context) {
		super(context);
	}

	public MapScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	public final void updateScaleText() {
		// Multiplies the scale for the current zoom by 0.35 (the bar's width in inches), then
		// divides by 100 and floors; for example a scale of 5000 gives 1750.0 and then 17.
		double scaleInPixels = map.getScaleFromZoomLevel(map.getZoomLevel()) * 0.35f;
		final int scaleInNM = (int) Math.floor(scaleInPixels / 100.0);
		scaleText = GeoUtils.formatDistance(scaleInNM);
		invalidate();
	}


	/**
	 * Uses the rectangles last set in onMeasure; a gray colour is applied on every draw.
	 */
	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		scalePaint.setColor(Color.GRAY);
		for (Rect rect : scaleRects)
			canvas.drawRect(rect, scalePaint);

		float textLength = scalePaint.measureText(scaleText);
		// The text is centred horizontally, with its baseline half a text size above the bottom
		// edge.
		canvas.drawText(scaleText, (canvas.getWidth() / 2) - (textLength / 2.0f), canvas.getHeight() - (scalePaint.getTextSize() / 2.0f), scalePaint);
	}

	@Override public void onMapTransformStart() {  }
	@Override public void onMapTransformEnd(MapState arg0) {
		// Only the end of a transform updates the label, so it stays unchanged while the map is
		// moving.
		updateScaleText();
	}

	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 0.35 in wide, 0.2 in tall
		final int maxDesiredWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.35f, getResources().getDisplayMetrics());
		final int maxDesiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.2f,  getResources().getDisplayMetrics());

		scalePaint.setTextSize(maxDesiredHeight / 2);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth = maxDesiredWidth;
		int chosenHeight = maxDesiredHeight;
		// EXACTLY takes the parent's size, AT_MOST caps the desired size, and UNSPECIFIED keeps
		// the desired size.
		if (widthMode == MeasureSpec.EXACTLY) {
			chosenWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			chosenWidth = Math.min(maxDesiredWidth, widthSize);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			chosenHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			chosenHeight = Math.min(maxDesiredHeight, heightSize);
		}

		// Makes a 10 px bar along the bottom plus two 10 px wide, 12 px tall end ticks; with 56 by
		// 32 px these are (0,22,56,32), (0,20,10,32) and (46,20,56,32).
		scaleRects[0].set(0, chosenHeight - 10, chosenWidth, chosenHeight);
		scaleRects[1].set(0, chosenHeight - 12, 10,          chosenHeight);
		scaleRects[2].set(chosenWidth - 10, chosenHeight - 12, chosenWidth, chosenHeight);
		setMeasuredDimension(chosenWidth, chosenHeight);
	}
	
	/**
	 * Detaches from the previous map first so that only one map sends transforms; passing null
	 * just detaches and leaves the old label.
	 */
	public void setMap(Map m) {
		if (map != null)
			map.removeTransformListener(this);
		map = m;
		if (map != null) {
			map.addTransformListener(this);
			updateScaleText();
		}
	}
}
