/*
 * Shows the user's counts of confirmed, open and denied point edits, both in total and for the
 * current month, plus a community drawing checkbox. onCreate shows a progress dialog and starts a
 * worker thread. That thread pages through the revisions endpoint, tallies each revision by
 * status, and then reads the user's community drawing flag. The results go back to the UI thread,
 * which fills the text views or, on failure, shows a dialog that closes the activity. Toggling the
 * checkbox starts a SetCommunityDrawingTask on a new thread.
 */
package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.gui.cockpit.BaseActivity;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangesActivity extends BaseActivity {

	/**
	 * Only the community checkbox is handled. Its new state is sent on a separate thread because
	 * the task makes network calls.
	 */
	public void onCheckboxClicked(View view) {
	  boolean checked = ((CheckBox) view).isChecked();

	  if (view.getId() == R.id.communityEnabled)
		  new Thread(new SetCommunityDrawingTask(this, checked, view)).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.changes_activity);

		Button button=(Button)findViewById(R.id.button_showprice);
		if (button!=null)
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openHelpActivity(ChangesActivity.this, getString(R.string.poi_community), "http://community-draw.example/");
				}
			});

		final TextView changes_total_confirmed = (TextView)findViewById(R.id.total_confirmed);
		final TextView changes_total_unconfirmed = (TextView)findViewById(R.id.total_unconfirmed);
		final TextView changes_total_denied = (TextView)findViewById(R.id.total_denied);
		final TextView changes_month_confirmed = (TextView)findViewById(R.id.month_confirmed);
		final TextView changes_month_unconfirmed = (TextView)findViewById(R.id.month_unconfirmed);
		final TextView changes_month_denied = (TextView)findViewById(R.id.month_denied);
		final CheckBox communityEnabled = (CheckBox)findViewById(R.id.communityEnabled);

		// The dialog stays up until the worker thread posts its result; both the success and
		// failure branches close it.
		toggleProgressDialog(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// count the user's revisions, page by page
				PoiServerClient client = PoiServerClient.instance;
				Long lastSync = 0L;
				PoiServerClient.Counters userCounters = null;
				if (client.sessionParamName != null && client.sessionId != null) {
					// The parser sets this flag when the last page is reached or when parsing
					// fails, and that ends the paging loop.
					AtomicBoolean finished = new AtomicBoolean(false);
					// Counter slots as filled below: first holds open edits, second confirmed,
					// third denied. Fourth, fifth and sixth hold open, confirmed and denied for
					// this month.
					PoiServerClient.Counters collected = client.new Counters();
					String revisionsUrl = "https://" + BaseUrlResolver.getBaseUrl() + "ps/pois" + "/revisions"
							+ ".json?" + client.sessionParamName + "=" + client.sessionId;
					String sinceUrl;
					if (lastSync > 0L) {
						String since = AppUtils.formatIsoDate(Long.valueOf(Math.max(lastSync.longValue(), 31536000L)));
						try {
							since = URLEncoder.encode(since, StandardCharsets.UTF_8.name());
						} catch (UnsupportedEncodingException e) {
						}
						sinceUrl = revisionsUrl + "&since=" + since;
					} else {
						// Calendar months are zero-based, so month 2 is March. Only the date is
						// set; the time of day stays at the current time.
						Calendar start = Calendar.getInstance();
						start.set(2016, 2, 1);
						String since = AppUtils.formatIsoDate(Long.valueOf(start.getTimeInMillis()));
						try {
							since = URLEncoder.encode(since, StandardCharsets.UTF_8.name());
						} catch (UnsupportedEncodingException e) {
						}
						sinceUrl = revisionsUrl + "&since=" + since;
					}
					// first day of the current month
					Calendar monthStart = Calendar.getInstance();
					monthStart.setTime(new Date());
					// Only year, month and day are reset, so the cutoff keeps the current time of
					// day; the after() checks below compare against that instant.
					monthStart.set(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH), 1);
					int page = 0;
					boolean failed = false;
					// Pages hold 800 items: page 0 asks for offset 0, page 1 for offset 800, and
					// so on.
					do {
						String pageUrl = sinceUrl + "&userid[poibase]=" + client.userId
								+ "&limit=" + Integer.toString(800)
								+ "&offset=" + Integer.toString(page * 800);
						HttpApi.Response response = HttpApi.request(pageUrl, "GET");
						// A failed request gets one retry after a successful reconnect. If the
						// reconnect or the retry fails, the loop stops and all counts are
						// discarded.
						if (response == null || response.code != 200) {
							if (!client.reconnect()) {
								failed = true;
								break;
							}
							response = HttpApi.request(pageUrl, "GET");
							if (response == null || response.code != 200) {
								failed = true;
								break;
							}
						}
						try {
							JSONObject list = response.body.getJSONObject("list");
							int total = list.getInt("total");
							// Last-page test: with offset 800, limit 800 and total 1500, 1600 >=
							// 1500 ends the loop after this page.
							if (list.getInt("offset") + list.getInt("limit") >= total)
								finished.set(true);
							JSONArray revisions = list.getJSONArray("revisions");
							for (int i = 0; i < revisions.length(); i++) {
								JSONObject revision = revisions.getJSONObject(i);
								String status = revision.getString("status");
								int latest = revision.getInt("latest");
								// Stable and changeConfirmed count as confirmed, and
								// changeNotConfirmed as denied. Pending or unfinished count as
								// open only when latest is 1. Each bucket also gets its monthly
								// slot when the revision was created after the cutoff.
								if (status.compareTo("stable") == 0 || status.compareTo("changeConfirmed") == 0) {
									collected.second++;
									if (AppUtils.parseIsoDate(revision.getString("created")).after(monthStart.getTime()))
										collected.fifth++;
								} else if (status.compareTo("changeNotConfirmed") == 0) {
									collected.third++;
									if (AppUtils.parseIsoDate(revision.getString("created")).after(monthStart.getTime()))
										collected.sixth++;
								} else if (latest == 1 && (status.compareTo("pending") == 0
										|| status.compareTo("unfinished") == 0)) {
									if (AppUtils.parseIsoDate(revision.getString("created")).after(monthStart.getTime()))
										collected.fourth++;
									collected.first++;
								}
							}
						} catch (JSONException e) {
							// Malformed JSON ends the loop and marks the whole count as failed, so
							// partial tallies are never shown.
							finished.set(true);
							failed = true;
						}
						page++;
					} while (!finished.get());
					// userCounters stays null on any failure or when there is no session, and the
					// UI thread then shows the error dialog.
					if (!failed)
						userCounters = collected;
				}

				// read the community drawing state of the user
				PoiServerClient userClient = PoiServerClient.instance;
				Boolean communityState = null;
				if (userClient.connectedOrReconnect(true) && userClient.userUrl != null
						&& userClient.sessionParamName != null && userClient.sessionId != null) {
					String userUrl = userClient.userUrl;
					// Drops the last five characters of the user URL and appends .json plus the
					// session parameter. The request gets the same single retry after reconnect as
					// the revisions pages.
					String url = userUrl.substring(0, userUrl.length() - 5) + ".json?"
							+ userClient.sessionParamName + "=" + userClient.sessionId;
					HttpApi.Response response = HttpApi.request(url, "GET");
					boolean loaded = true;
					if (response == null || response.code != 200) {
						if (!userClient.reconnect()) {
							loaded = false;
						} else {
							response = HttpApi.request(url, "GET");
							if (response == null || response.code != 200)
								loaded = false;
						}
					}
					if (loaded) {
						try {
							JSONObject user = response.body.getJSONObject("user");
							JSONObject drawing;
							// getJSONObject throws for a missing key, so the empty catch handles
							// that case. communityState then stays null and the checkbox is left
							// as it is.
							if (user != null && (drawing = user.getJSONObject("poi_community_drawing")) != null)
								communityState = drawing.getInt("enabled") == 1;
						} catch (JSONException e) {
						}
					}
				}

				// Copied into final locals so the UI runnable can capture them.
				final PoiServerClient.Counters counters = userCounters;
				final Boolean communityChecked = communityState;
				
				ChangesActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The checkbox is updated only when the counts loaded. A failed counts
						// load shows the dialog even if the drawing flag was read.
						if (counters != null) {
							changes_total_confirmed.setText(Integer.toString(counters.second));
							changes_total_unconfirmed.setText(Integer.toString(counters.first));
							changes_total_denied.setText(Integer.toString(counters.third));
							changes_month_confirmed.setText(Integer.toString(counters.fifth));
							changes_month_unconfirmed.setText(Integer.toString(counters.fourth));
							changes_month_denied.setText(Integer.toString(counters.sixth));

							if (communityChecked != null)
								communityEnabled.setChecked(communityChecked);
								
							toggleProgressDialog(false);
						} else {
							toggleProgressDialog(false);
							// Both dialog buttons finish the activity, so the screen closes once
							// the error is acknowledged.
							ConfirmDialog confirmDialog=new ConfirmDialog(PoibaseApp.instance,
									getString(R.string.web_loading_failed),
									ConfirmDialog.DialogButtons.oneButton);
							confirmDialog.positiveText = getString(android.R.string.ok);
							confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
						  
								@Override
								public void onPositive(Boolean checkBoxValue) {
									finish();
								}
						  
								@Override
								public void onNegative(Boolean checkBoxValue) {
									finish();
								}
							};
							confirmDialog.show();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onResume() {

		super.onResume();
	}
};
