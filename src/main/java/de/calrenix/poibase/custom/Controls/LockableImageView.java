/*
 * Applies the same lock-overlay scheme to an image view, but here the lock image is a square as
 * wide as the view, drawn at the top-left corner. isLocked decides the state on each draw.
 * Constructors that take attributes read poiId and register a receiver for "LicenseInfoUpdate"
 * broadcasts that triggers a redraw, and detaching from the window unregisters it.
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.billing.PurchaseManager;

public class LockableImageView extends AppCompatImageView
{
	public Bitmap   lockBitmap;
	public boolean locked;
	public int     poiId;
	
	public BroadcastReceiver licenseReceiver;

	public LockableImageView(Context context) {
		super(context);
		lockBitmap = null;
		poiId = -1;
		locked = true;
		// The receiver only posts a redraw; the next onDraw re-evaluates the lock state.
		licenseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				postInvalidate();
			}
		};
	}

	public LockableImageView(Context context, AttributeSet attrs) {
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
		// Reads poiId from XML and registers the receiver; the one-argument constructor does
		// neither.
		readAttributes(context, attrs);
	}

	public LockableImageView(final Context context,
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
	/**
	 * Decodes the image on first use and caches it. It is scaled to a square of the full width, so
	 * a 120-pixel-wide view gets a 120x120 lock drawn over its content.
	 */
	public void loadLockBitmap()
	{
		if (lockBitmap == null) {
			lockBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.lock);
			lockBitmap=Bitmap.createScaledBitmap(lockBitmap,
			                                     getWidth(),
			                                     getWidth(),
			                                     true);
		}
	}
	/**
	 * Offline access always unlocks. Otherwise a poiId of 42 is checked as purchase setting "42",
	 * while -1 uses the app-wide toggle state.
	 */
	public boolean isLocked()
	{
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
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(licenseReceiver);
	}
	/**
	 * The image draws first so the lock covers it. The method returns early while the application
	 * instance is not set, since isLocked reads it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (PoibaseApp.instance == null)
			return;

		locked = isLocked();
		if (locked) {
			loadLockBitmap();
			if (lockBitmap != null)
				canvas.drawBitmap(lockBitmap, 0, 0, null);
		}
	}
	/**
	 * Index 0 of CustomLockableBtn becomes poiId, with -1 when it is absent, and the array is
	 * recycled even on failure. Registering the receiver here lets license updates redraw the
	 * view.
	 */
	public void readAttributes(Context context, AttributeSet attrs) {
		Resources.Theme theme = context.getTheme();
		TypedArray a =
		  theme.obtainStyledAttributes(attrs,
		                               R.styleable.CustomLockableBtn,
		                               0, 0);
		try {
			poiId = a.getInt(0, -1);
		} finally {
			a.recycle();
		}
		LocalBroadcastManager.getInstance(getContext())
		                                         .registerReceiver(licenseReceiver,
		                                            new IntentFilter("LicenseInfoUpdate"));
	}
}
