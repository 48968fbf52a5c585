/*
 * Shows an upsell prompt whose text comes from the "msg" extra, rendered as HTML, and offers two
 * buttons. Both buttons clear the app's startup hooks before leaving, and the yes button also
 * opens PremiumActivity with "startBuyPro" set to "true". When the "showProPlus" extra is true,
 * the pro panel is hidden and the pro-plus panel is shown. The message survives recreation through
 * onSaveInstanceState.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;

public class TeaserActivity extends BaseActivity{
	public boolean showProPlus= false;
	public String msg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teaser_activity);

		msg = null;
		
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras == null) {
				msg = null;
			} else {
				msg= extras.getString("msg");
				// Defaults to false when the extra is absent, and is only read on a fresh start,
				// not from saved state.
				showProPlus= extras.getBoolean("showProPlus", false);
			}
		} else {
			msg= (String) savedInstanceState.getSerializable("msg");
		}

		TextView labelMsg= (TextView)findViewById(R.id.labelMsg);
		if (msg != null)
		{
			// A null message leaves the label showing its layout text.
			labelMsg.setText(Html.fromHtml(msg));
		}
		
		Button buttonNo = (Button)findViewById(R.id.button_no);
		buttonNo.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0) {
				PoibaseApp.clearStartupHooks();

				finish();
			}
		});

		Button buttonYes= (Button)findViewById(R.id.button_yes);
		buttonYes.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0) {
				PoibaseApp.clearStartupHooks();

				Intent proVersion = new Intent(TeaserActivity.this, PremiumActivity.class);
				proVersion.putExtra("startBuyPro", "true");
				startActivity(proVersion);
				finish();
			}
		});
		
		// Without this flag, both panels keep the visibility the layout gives them.
		if (showProPlus == true)
		{
			LinearLayout proLayout= (LinearLayout) findViewById(R.id.pro_layout);
			LinearLayout proPlusLayout =(LinearLayout) findViewById(R.id.proplus_layout);
			
			proLayout.setVisibility(View.GONE);
			proPlusLayout.setVisibility(View.VISIBLE);
		}
	}		

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("msg", msg);
	}
}
