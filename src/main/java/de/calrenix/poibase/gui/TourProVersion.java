package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import c.j.a.i_2;
import c.j.a.q;

import campingplus.poibase.de.R;

import com.viewpagerindicator.CirclePageIndicator;

import app.gui.cockpit.ProVersionFragment;

/**
 * Tour pager for the pro version; same page rules and back handling as the diesel tour.
 */
public class TourProVersion extends c.j.a.d_2
{
	public String msg = null;
	
	@Override
	public void onBackPressed()
	{
		if (pager.getCurrentItem() == 0)
		{
			TourExitHelper.exitTour();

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
		
		// Reset before reading, so a message from an earlier creation never carries over.
		msg = null;
		
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras == null) {
				msg = null;
			} else {
				msg= extras.getString("msg");
			}
		} else {
			msg= (String) savedInstanceState.getSerializable("msg");
		}

		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter reads "msg" for the page count, so "msg" must be set before this line.
		adapter = new ProVersionPagerAdapter(this.o());
		pager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		Button tourButton = (Button) findViewById(R.id.tourButton);
		// Closes the tour before opening the premium screen with the purchase flag set as the
		// string "true".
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

		indicator.setOnPageChangeListener(new ViewPager.j()
		{
			@Override
			public void a(int state) { }

			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void b(int position) { }
		});

	}

	public ViewPager pager;
	public c.x.a.a_2 adapter;

	public class ProVersionPagerAdapter extends q
	{
		public ProVersionPagerAdapter(i_2 fm)
		{
			super(fm);
		}

		@Override
		public Fragment a(int position)
		{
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
		public int a()
		{
			// Three fixed pages; a non-empty message adds a fourth. Example: null or "" gives 3,
			// "x" gives 4.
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
	public void b(Fragment fragment)
	{
	}

}
