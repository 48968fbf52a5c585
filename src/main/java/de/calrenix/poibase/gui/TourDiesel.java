/*
 * Runs a swipeable tour about diesel bans. A ViewPager filled by DieselPagerAdapter shows
 * DieselTourFragment pages, and a CirclePageIndicator tracks the position. The "msg" extra is kept
 * on the activity and read by the adapter, both to size the pager and to hand each page its text.
 * Depending on access rules and the diesel setting, the tour button leads to purchase, leads to
 * the diesel settings, or is hidden. Back steps through the pages and, from the first page, leaves
 * for OptionsActivity.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import campingplus.poibase.de.R;

import com.viewpagerindicator.CirclePageIndicator;

import app.destinations.AccessRules;
import app.client.core.cockpit.DieselTourFragment;
import app.settings.AppSettings;

public class TourDiesel extends FragmentActivity
{
	public String msg = null;
	
	@Override
	public void onBackPressed()
	{
		// On page 0 the normal back handling finishes this activity, and OptionsActivity is then
		// started with "startBuyPro" set to "false". On any later page, back only moves one page
		// left.
		if (pager.getCurrentItem() == 0)
		{
			super.onBackPressed();

			// go to the options activity if back is pressed
			Intent intent = new Intent(getBaseContext(), OptionsActivity.class);
			intent.putExtra("startBuyPro", "false");

			startActivity(intent);
		}
		else
		{
			// navigate to the previous page
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_proversion);
		
		msg = null;
		
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras == null) {
				msg = null;
			} else {
				msg= extras.getString("msg");
			}
		} else {
			// On recreation the message comes from the saved state, which onSaveInstanceState
			// stores as a String under the same key.
			msg= (String) savedInstanceState.getSerializable("msg");
		}

		pager = (ViewPager) findViewById(R.id.pager);
		// msg must be settled before the adapter is attached, because getCount reads it to decide
		// how many pages exist.
		adapter = new DieselPagerAdapter(this.getSupportFragmentManager());
		pager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		Button tourButton = (Button) findViewById(R.id.tourButton);
		
		// Without premium access, the button closes the tour and opens PremiumActivity with
		// purchase started. With access, its role depends on AppSettings.euroDiesel.
		if (!AccessRules.isPremiumAllowed())
		{
			tourButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// close
					finish();

					// show the premium activity with purchase button
					Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
					intent.putExtra("startBuyPro", "true");
					startActivity(intent);
				}
			});
		}
		else
		{			
			// A value of 0 turns the button into a shortcut to the diesel settings, and any other
			// value hides it.
			if (AppSettings.euroDiesel == 0)
			{			
				tourButton.setText(R.string.diesel_activate_setting_now);
				
				tourButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// close
						finish();
						
						// show the diesel settings
						Intent intent = new Intent(getBaseContext(), OptionsDetailsActivity.class);						
						// Opens OptionsDetailsActivity at item 13 with "startDieselSettings" set
						// to "true", after this tour has been finished.
						intent.putExtra("ITEM", 13);
						intent.putExtra("startDieselSettings", "true");
						startActivity(intent);
					}
				});
			}
			else
			{
				tourButton.setVisibility(View.GONE);
			}
		}

		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		TextView titleTour = (TextView) findViewById(R.id.titleTour);
		titleTour.setText(R.string.diesel_bans);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position)
			{
				
			}
		});

	}

	public ViewPager pager;
	public androidx.viewpager.widget.PagerAdapter adapter;

	public class DieselPagerAdapter extends FragmentPagerAdapter
	{
		public DieselPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each page gets its zero-based position as text in "param1" and the current message,
			// possibly null, in "param2". For example, the third page receives "2".
			final String n = Integer.toString(position);

			// fetch the message
			final String m = msg;

			Fragment fragment = new DieselTourFragment();

			// sending parameters to the fragment
			Bundle bundle = new Bundle();
			bundle.putString("param1", n);
			bundle.putString("param2", m);

			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Three pages by default, plus one when the message is non-empty. For msg null or ""
			// the count is 3, and for msg "Hi" it is 4.
			int sl = 3;

			int ml = 0;

			if (msg != null)
			{
				ml= msg.length();
			}

			if (ml != 0)
			{
				// one more page when a message is given
				sl++;
			}

			return sl;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("msg", msg);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
	}

}
