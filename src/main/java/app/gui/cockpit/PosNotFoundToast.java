/*
 * A Runnable that shows a long toast with the search screen's position-not-found message, using
 * the activity held by the given callbacks host.
 */
package app.gui.cockpit;

import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.gui.SearchActivity;

public class PosNotFoundToast implements Runnable
{
	public final SearchActivity.SearchActivityCallbacks host;
	public PosNotFoundToast(SearchActivity.SearchActivityCallbacks host) {
		this.host = host;
	}

	@Override
	public void run() {
		Toast.makeText(host.activity,
				host.activity.getString(R.string.str_searchactivity_posnotfound),
				Toast.LENGTH_LONG).show();
	}
}
