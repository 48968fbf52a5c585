/*
 * Draws a lock icon in the top-right corner of a button whenever the content it guards is not
 * unlocked. isLocked works out the lock state again on every draw. It checks offline access first,
 * then either a per-item purchase setting keyed by poiId or the app-wide toggle state. Each
 * constructor builds a receiver that only asks for a redraw. readAttributes reads poiId from XML
 * and registers that receiver for "LicenseInfoUpdate" broadcasts, and onDetachedFromWindow
 * unregisters it. The lock bitmap is decoded once and then cached.
 */
package de.calrenix.poibase.custom.Controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.billing.PurchaseManager;

public class LockableButton extends AppCompatButton
{
	public Bitmap   lockBitmap;
	public boolean locked;
	public int     poiId;
	
	public BroadcastReceiver licenseReceiver;
	
	/**
	 * Decodes and scales the lock image only on first use and keeps it. Its side is a third of the
	 * current width, so a 90-pixel-wide button gets a 30x30 icon. onDraw calls it, so the width is
	 * already laid out by then.
	 */
	public void loadLockBitmap() {
		if(lockBitmap == null) {
			lockBitmap=BitmapFactory.decodeResource(getResources(),
			                                        R.drawable.lock);
			lockBitmap=Bitmap.createScaledBitmap(lockBitmap,
			                                     getWidth()/3,
			                                     getWidth()/3,
			                                     true);
		}
	}
	/**
	 * Offline access unlocks everything. Otherwise poiId picks the check: any value other than -1
	 * becomes a string key for the purchase setting, so 42 is looked up as "42".
	 */
	public boolean isLocked() {
		if (AppUtils.isOfflineAccess())
			return false;

		// -1: no specific setting, use the app-wide state
		if (poiId==-1)
			return !PoibaseApp.instance.isAnyToggleOn();
		else
			return !PurchaseManager.isSettingOn(Integer.toString(poiId));
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext())
		                                         .unregisterReceiver(licenseReceiver);
	}
	/**
	 * The button draws first so the lock lands on top of it. The method returns early while the
	 * application instance is not set, because isLocked reads it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (PoibaseApp.instance == null)
			return;

		locked = isLocked();
		if (locked) {
			loadLockBitmap();
			if (lockBitmap != null) {
				// Right-aligns the icon along the top edge: a 30-pixel icon on a 90-pixel-wide
				// button starts at x = 60.
				final float left = getWidth()-lockBitmap.getWidth();
				final float top = 0.0f;
				canvas.drawBitmap(lockBitmap, left, top, null);
			}
		}
	}
	/**
	 * Takes index 0 of the CustomLockableBtn styleable as poiId and falls back to -1 when it is
	 * absent. The typed array is recycled even if reading throws. The receiver is registered
	 * afterwards, so a license update triggers a redraw.
	 */
	public void readAttributes(Context context, AttributeSet attrs) {
		final Resources.Theme theme = context.getTheme();
		final TypedArray a =
		  theme.obtainStyledAttributes(attrs,
		                               R.styleable.CustomLockableBtn,
		                               0, 0);
		try {
			poiId = a.getInt(0, -1);
		}
		finally {
			a.recycle();
		}
		LocalBroadcastManager.getInstance(getContext())
		                                         .registerReceiver(licenseReceiver,
		                                            new IntentFilter("LicenseInfoUpdate"));
	}
	public LockableButton(Context context) {
		super(context);
		lockBitmap = null;
		poiId = -1;
		locked = true;
		// The receiver only schedules a redraw. postInvalidate may be called from any thread, and
		// the next onDraw re-evaluates isLocked.
		licenseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				postInvalidate();
			}
		};
	}

	public LockableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		lockBitmap = null;
		poiId = -1;
		locked = true;
		licenseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				postInvalidate();
			}
		};
		// Unlike the one-argument constructor, this one reads the XML attributes and registers the
		// receiver.
		readAttributes(context, attrs);
	}

	public LockableButton(final Context context,
	                      final AttributeSet attrs,
	                      final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		lockBitmap = null;
		poiId = -1;
		locked = true;
		licenseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				postInvalidate();
			}
		};
		readAttributes(context, attrs);
	}
}
