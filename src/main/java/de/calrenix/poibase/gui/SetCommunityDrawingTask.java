/*
 * Runs on a worker thread to send the new community drawing flag to the server. It posts a user
 * JSON with enabled set to 1 or 0 to the user URL, retrying once after a reconnect. The reply's
 * edited field is then read. Unless it confirms the change, the checkbox is reverted on the UI
 * thread.
 */
package de.calrenix.poibase.gui;

import android.view.View;

import app.poi.model.HttpApi;
import app.poi.model.NamedValue;
import app.poi.model.PoiServerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SetCommunityDrawingTask implements Runnable 
{
	public final ChangesActivity activity;
	public final boolean checked;
	public final View view;

	public SetCommunityDrawingTask(ChangesActivity activity, boolean checked,
			View view) {
		this.activity = activity;
		this.checked = checked;
		this.view = view;
	}

	@Override
	public void run() {
        boolean communityDrawingOn = checked;
	
		// toggleProgressDialog is called from this worker thread, once before the request and once
		// after it.
		activity.toggleProgressDialog(true);

		PoiServerClient client = PoiServerClient.instance;
		Boolean changed = null;
		if (client.connectedOrReconnect(true) && client.userUrl != null
				&& client.sessionParamName != null && client.sessionId != null) {
			String userUrl = client.userUrl;
			String url = userUrl.substring(0, userUrl.length() - 5) + ".json?"
					+ client.sessionParamName + "=" + client.sessionId;
			String enabled = communityDrawingOn ? "1" : "0";
			List params = new ArrayList<>(1);
			params.add(new NamedValue("user", "{\"poi_community_drawing\":{\"enabled\":" + enabled + "}}"));
			HttpApi.Response response = HttpApi.post(url, params);
			boolean sent = true;
			// One retry after a successful reconnect; otherwise sent stays false and changed stays
			// null.
			if (response == null || response.code != 200) {
				if (!client.reconnect()) {
					sent = false;
				} else {
					response = HttpApi.post(url, params);
					if (response == null || response.code != 200)
						sent = false;
				}
			}
			if (sent) {
				try {
					// Only edited equal to 1 confirms the change. Any other value, a missing
					// field, a failed request or no session leaves changed false or null, and that
					// triggers the revert.
					changed = response.body.getInt("edited") == 1;
				} catch (JSONException e) {
				}
			}
		}
		// the server did not confirm the change: undo the checkbox state
		if (changed == null
		    || changed!=true)
			activity.runOnUiThread(new RevertCheckboxTask(this));

		activity.toggleProgressDialog(false);
	}
}
