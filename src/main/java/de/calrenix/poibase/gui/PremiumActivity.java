/*
 * Hosts the premium purchase screen and ties it to the billing helper. Billing setup starts in
 * onCreate, each activity result starts a fresh setup and is forwarded to the helper once that
 * succeeds, and the helper is released on a background thread when the activity is destroyed.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.billing.BillingHelper;
import app.billing.BillingHelper2;

/**
 * Shows the premium product page.
 */
public class PremiumActivity extends BaseActivity
{
	public void onPremiumClosed() {}

	/**
	 * Passes activity results on to the billing helper.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		BillingHelper2.startSetup(this, new BillingHelper2.SetupListener() {
			@Override
			public void onSetupFailed(BillingHelper helper)
			{
				try {
					// If setup fails, the method waits 300 ms and then lets the base class handle
					// the result.
					Thread.sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}	
				PremiumActivity.super.onActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onSetupSucceeded(BillingHelper helper)
			{
				helper.handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// init billing
		BillingHelper2.startSetup(this, null);

		setContentView(R.layout.premium_activity);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				BillingHelper2.release(PremiumActivity.this);
			}
		}).start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume clears the app-wide proMode flag.
		PoibaseApp.proMode = false;
		
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			String productType = extras.getString("startBuyPro");

			// Each purchase flag is removed from the intent right after being read, so a later
			// resume does not see it again.
			getIntent().removeExtra("startBuyPro");

			if (productType != null && productType.compareTo("true") == 0)
			{
				return;
			}

			productType = extras.getString("startBuyProPlus");

			getIntent().removeExtra("startBuyProPlus");
			if(productType != null && productType.compareTo("true") == 0)
			{
				return;
			}
		}
	}
}
