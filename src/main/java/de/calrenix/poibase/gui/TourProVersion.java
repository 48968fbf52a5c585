/*
 * Runs a swipeable tour for the pro version. A ViewPager backed by ProVersionPagerAdapter creates
 * ProVersionFragment pages, and a CirclePageIndicator follows the position. The optional "msg"
 * extra is stored on the activity and read by the adapter to size the pager and fill each page.
 * The tour button closes the tour and opens PremiumActivity with the purchase flag set, while the
 * close button only finishes. Back moves one page left or, from the first page, leaves for
 * OptionsActivity.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import campingplus.poibase.de.R;

import com.viewpagerindicator.CirclePageIndicator;

import app.gui.cockpit.ProVersionFragment;

public class TourProVersion extends FragmentActivity
{
	public String msg = null;
	
	@Override
	public void onBackPressed()
	{
		// From page 0 the default back handling finishes the tour, and OptionsActivity then starts
		// with "startBuyPro" set to "false". Elsewhere, back only steps to the previous page.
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
			// Restores the message saved by onSaveInstanceState, so the page count stays the same
			// after recreation.
			msg= (String) savedInstanceState.getSerializable("msg");
		}

		pager = (ViewPager) findViewById(R.id.pager);
		// Created only after msg is settled, because getCount reads msg.
		adapter = new ProVersionPagerAdapter(this.getSupportFragmentManager());
		pager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		Button tourButton = (Button) findViewById(R.id.tourButton);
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

		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) { }
		});

	}

	public ViewPager pager;
	public androidx.viewpager.widget.PagerAdapter adapter;

	public class ProVersionPagerAdapter extends FragmentPagerAdapter
	{
		public ProVersionPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// The position is passed as text in "param1", for example "0" for the first page. The
			// message, which may be null, goes in "param2".
			final String n = Integer.toString(position);
			
			// fetch the message
			final String m = msg;

			Fragment fragment = new ProVersionFragment();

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
			// Three pages by default, plus one when msg is non-empty. A null or "" message gives 3
			// pages, and "Welcome" gives 4.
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
		outState.putSerializable("msg", msg);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
	}

}
