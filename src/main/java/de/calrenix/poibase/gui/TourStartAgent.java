/*
 * Shows a fixed three-page introduction tour. StartAgentPagerAdapter creates a
 * TourStartAgentFragment for each page, and a CirclePageIndicator follows the ViewPager. The
 * single tour button always finishes the activity, while page-change events switch its label. Back
 * moves to the previous page or, on the first page, falls back to the default back handling.
 */
package de.calrenix.poibase.gui;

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

import app.gui.cockpit.TourStartAgentFragment;

public class TourStartAgent extends FragmentActivity
{
	@Override
	public void onBackPressed()
	{
		// Back on the first page leaves the tour the usual way, which finishes this activity.
		if (pager.getCurrentItem() == 0)
		{
			super.onBackPressed();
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

		setContentView(R.layout.tour_startagent);

		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new StartAgentPagerAdapter(this.getSupportFragmentManager());
		pager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		Button tourButton = (Button) findViewById(R.id.tourButton);
		tourButton.setOnClickListener(new View.OnClickListener()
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
			public void onPageSelected(int position)
			{
				// The button is looked up again by its id here instead of being captured from
				// onCreate, so this finds the same view.
				Button tourButton = (Button) findViewById(R.id.tourButton);
				
				// Position 2 is the last of the three pages (0 to 2), so the "next" label appears
				// there and the "don't show tour" label on every other page. The label only
				// changes when a page is selected, so the layout's text shows until the first
				// swipe.
				if (position == 2)
				{
					tourButton.setText(getString(R.string.str_tour_next));
				}
				else
				{
					tourButton.setText(getString(R.string.str_tour_dontshowtour));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		});

	}

	public ViewPager pager;
	public androidx.viewpager.widget.PagerAdapter adapter;

	public class StartAgentPagerAdapter extends FragmentPagerAdapter
	{
		public StartAgentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			final String n = Integer.toString(position);

			// Every page of this tour receives an empty message, unlike the other tours, which
			// forward the "msg" extra.
			final String m = "";

			Fragment fragment = new TourStartAgentFragment();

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
			// The page count is fixed at three and depends on no input.
			int sl = 3;

			return sl;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
	}

}
