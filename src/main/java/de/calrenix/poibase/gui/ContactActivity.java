/*
 * Pressing send builds a mail body: the typed text, a blank line, an app name and version line,
 * then a user id line. The body goes into a mailto intent with a fixed recipient and a subject
 * made of the app name and a localized word. The screen closes only when an e-mail app actually
 * started. If none is installed, a message reports it and the typed text stays in place.
 */
package de.calrenix.poibase.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;

/**
 * Contact form: the message the user types is handed to an e-mail app, with the app version and
 * the user id (as on the version screen) added below it.
 */
public class ContactActivity extends BaseActivity {

	public static final String CONTACT_ADDRESS = "info@app-home.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);

		final EditText message = (EditText) findViewById(R.id.contact_message);
		Button send = (Button) findViewById(R.id.contact_send);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder body = new StringBuilder(message.getText().toString());
				body.append("\n\n");

				String ver = "";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// The version reads "name-code", and if the package lookup fails, ver stays
					// empty so the line ends after "Version ".
					ver = pInfo.versionName + "-" + pInfo.versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				body.append(getString(R.string.app_name)).append(" Version ").append(ver).append("\n");

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ContactActivity.this);
				String userId = sp.getString("key_settings_email", "");
				// The user id is the e-mail saved in settings, and an empty value is shown as "-".
				body.append(getString(R.string.user_id)).append(": ").append(userId.length() > 0 ? userId : "-");

				// ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto
				// links, such as e-mail clients.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CONTACT_ADDRESS, null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.contact_subject));
				intent.putExtra(Intent.EXTRA_TEXT, body.toString());
				try {
					startActivity(intent);
					// finish runs only after startActivity returned, so the typed message is kept
					// when no app can take the intent.
					finish();
				} catch (ActivityNotFoundException e) {
					AppUtils.showMessageAsync(getString(R.string.contact_no_mail_app));
				}
			}
		});
	}
}
