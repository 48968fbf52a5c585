/*
 * Shows a login form, checks the entered email and password, and then authenticates against the
 * POI server on a background AsyncTask. On success it saves the credentials and closes itself. On
 * failure it marks both fields and reconnects on a separate thread using the email and password
 * stored in the default shared preferences. The static loginTask field keeps a second attempt from
 * starting while one is running: attemptLogin sets it, and onCreate, onPostExecute and onCancelled
 * clear it. The screen also sends password-reset requests after a confirm dialog and fills both
 * fields from the saved login when that login is not a guest.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.ForegroundTracker;
import app.destinations.GeoUtils;
import app.gui.cockpit.BaseActivity;
import app.poi.model.ApiError;
import app.poi.model.CategoryDao;
import app.poi.model.HttpApi;
import app.poi.model.NamedValue;
import app.poi.model.PoiItem;
import app.poi.model.PoiServerClient;
import app.poi.model.UserData;
import app.settings.AppSettings;
import app.billing.Base64;
import app.billing.PurchaseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity {

	// UI references.
	public AutoCompleteTextView emailField;
	public EditText passwordField;
	/**
	 * Static, so it outlives a single activity instance; while it is non-null, attemptLogin
	 * returns without doing anything.
	 */
	public static LoginTask loginTask= null;

	/**
	 * Used by the sign-in button's click handler, which the keyboard's enter, done and next
	 * actions also trigger.
	 */
	public static void startLoginFor(LoginActivity a) {
		a.attemptLogin();
	}

	/**
	 * Both checks always run, so both fields can show an error at once; the email check runs
	 * second, so when both fail the focus goes to the email field.
	 */
	public final void attemptLogin() {
		if (loginTask != null) {
			return;
		}

		// Reset errors.
		emailField.setError(null);
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password) || password.length() <= 4) {
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		} else if (!isValidEmail(email)) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to perform the user login attempt.
			toggleProgressDialog(true);
			loginTask = new LoginTask(email, password);
			loginTask.execute((Void) null);
		}
	}

	/**
	 * Only checks that an "@" appears somewhere: "a@" passes, while "user.example" fails.
	 */
	public final boolean isValidEmail(String email) {
		return email.contains("@");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the static guard so that a task reference left by an earlier instance of this
		// activity cannot block attemptLogin.
		loginTask = null;
		setContentView(R.layout.login_activity);

		emailField = (AutoCompleteTextView) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);

		// A guest login is never copied into the fields.
		UserData login = AppSettings.loadLogin();

		if ((login != null) && (!login.isGuest())) {
			emailField.setText(login.email);
			passwordField.setText(login.password);
		}

		// Gaining focus empties the field for fresh input; losing focus while the field is still
		// empty puts the saved password back.
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordField.setText("");
				} else {
					if (passwordField.getText().toString() != null && passwordField.getText().toString().length() == 0) {
						UserData ud = AppSettings.loadLogin();
						if (ud != null) {
							passwordField.setText(ud.password);
						}
					}
				}

			}
		});

		final Button signInButton = (Button) findViewById(R.id.email_sign_in_button);
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startLoginFor(LoginActivity.this);
			}
		});

		Button newAccountButton = (Button) findViewById(R.id.button_newaccount);
		newAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PoibaseApp.clearShutdownHooks();
				AppUtils.openHelpActivity(LoginActivity.this, getString(R.string.login_create_new_user), "https://www.mapsite.example/register/");
			}
		});


		// Checks the email with the same rules as attemptLogin, asks for confirmation, and on
		// confirm sends the reset request on its own thread so the network call stays off the UI
		// thread.
		Button pwlostButton = (Button) findViewById(R.id.button_pw_lost);
		pwlostButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailField.setError(null);

				// Store values at the time of the reset request.
				String email = emailField.getText().toString();

				boolean cancel = false;
				View focusView = null;

				// Check for a valid email address.
				if (TextUtils.isEmpty(email)) {
					emailField.setError(getString(R.string.error_field_required));
					focusView = emailField;
					cancel = true;
				} else if (!isValidEmail(email)) {
					emailField.setError(getString(R.string.error_invalid_email));
					focusView = emailField;
					cancel = true;
				}
				if (cancel) {
					// There was an error; focus the form field with the error.
					focusView.requestFocus();
				} else {
					ConfirmDialog dialog = new ConfirmDialog(v.getContext(), getString(R.string.str_loginactivity_resendpw), ConfirmDialog.DialogButtons.twoButtons);

					dialog.positiveText = getString(R.string.str_loginactivity_resetpw);
					dialog.negativeText = getString(R.string.cancel);
					dialog.listener = new ConfirmDialog.ConfirmListener() {
						@Override
						public void onPositive(Boolean checked) {
							toggleProgressDialog(true);
							new Thread() {
								public void run() {
									PoiServerClient client = PoibaseApp.instance.getServerClient();
									boolean result = false;
									// No request is sent unless the client is connected or can
									// reconnect and the email is non-empty; otherwise result stays
									// false.
									if (client.connectedOrReconnect(true) && email != null && !email.isEmpty()) {
										String loginUrl = client.userResource;
										// Drops the last five characters of userResource, which
										// must therefore be at least five long; for example
										// ".../user.json" would become
										// ".../user/password_reset.json".
										String resetUrl = loginUrl.substring(0, loginUrl.length() - 5) + "/password_reset.json";
										List<NamedValue> params = new ArrayList<>(2);
										params.add(new NamedValue(client.sessionParamName, client.sessionId));
										params.add(new NamedValue("email", email));
										HttpApi.Response response = HttpApi.post(resetUrl, params);
										if (response != null && response.body != null) {
											String resultMsg = "ResultCode: " + response.code + "/" + response.body.toString();
										}
										// Retry once after a new login.
										if ((response == null || response.code != 200) && client.reconnect()) {
											response = HttpApi.post(resetUrl, params);
										}
										if (response != null && response.code == 200) {
											try {
												// Counts as success only when the JSON field "reset"
												// holds the string "1"; a missing field throws
												// JSONException and gives false.
												result = response.body.getString("reset").equals("1");
												if (result) {
													// Clears connectParams.description, which the login
													// failure path fills with the stored password.
													client.connectParams.description = null;
												}
											} catch (JSONException e) {
												result = false;
											}
										}
									}
									// The UI runnable below reads this preference back into the
									// password field, so after a successful reset the field is
									// emptied, and otherwise it shows the stored password.
									if (result) {
										PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
												.putString("key_settings_password", "").apply();
									}
									final String message = result ? getString(R.string.str_loginactivity_mailsent) : getString(R.string.str_loginactivity_emailnotfound);
									// Hiding the dialog and changing the field must happen on the
									// UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											toggleProgressDialog(false);
											SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
											passwordField.setText(sharedPreferences.getString("key_settings_password", ""));
											AppUtils.showMessageAsync(message);
										}
									});
								}
							}.start();
						}

						@Override
						public void onNegative(Boolean checked) {
						}
					};
					dialog.show();
				}
			}
		});

		// In these builds, registration and password reset are hidden and a clickable info text is
		// shown instead.
		if (AppUtils.hasOfflineCamping() || AppUtils.isVersionCodeSix()) {
			newAccountButton.setVisibility(View.GONE);
			pwlostButton.setVisibility(View.GONE);

			TextView infoText = (TextView) findViewById(R.id.login_info_txt);
			if (infoText != null) {
				infoText.setText(Html.fromHtml(getString(R.string.login_is_optional)));
				infoText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String defaultRoutingUrl = "https://www.mapsite.example/";
						// Builds the registration URL from the current language code; any failure
						// to start the view intent is ignored.
						try {
							String poibaseWebEntry = defaultRoutingUrl + AppUtils.getLanguageCode() + "/register/";
							AppUtils.vibrate2();
							Intent regIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(poibaseWebEntry));
							startActivity(regIntent);
						} catch (Exception e) {
						}

					}
				});
				infoText.setVisibility(View.VISIBLE);
			}
		}

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
				// Since && binds tighter than ||, this fires on an enter key event or on the Done
				// or Next editor actions; returning true consumes the event.
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
					signInButton.callOnClick();
					return true;
				}
				return false;
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, overwriting typed text with the saved non-guest
		// login and clearing earlier errors.
		UserData login = AppSettings.loadLogin();

		if ((login != null) && (!login.isGuest())) {
			emailField.setText(login.email);
			passwordField.setText(login.password);
			emailField.setError(null);
			passwordField.setError(null);
		}
	}


	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Values captured when attemptLogin ran, used for the request and saved on success.
		 */
		public final String email;
		public final String password;

		public LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			PoiServerClient client = PoibaseApp.instance.getServerClient();

			// A guest login is active: transfer its data to the entered account.
			if (client.connectParams != null && client.connectParams.title != null && client.connectParams.address != null) {

				UserData udNow = AppSettings.loadLogin();

				if (udNow != null && udNow.isGuest()) {

					try {
						String encryptedRsaPW = Base64.encode(HttpApi.encrypt(password, client.connectParams.title, client.connectParams.address));
						encryptedRsaPW = URLEncoder.encode(encryptedRsaPW, StandardCharsets.UTF_8.name());

						String encryptedRsaEmail = Base64.encode(HttpApi.encrypt(email, client.connectParams.title, client.connectParams.address));
						encryptedRsaEmail = URLEncoder.encode(encryptedRsaEmail, StandardCharsets.UTF_8.name());

						String merge_url = client.userUrl;
						if (merge_url != null && merge_url.length() > 0) {
							merge_url = merge_url + "?" + client.sessionParamName + "=" + client.sessionId;
							merge_url = merge_url + "&transfer_to_user[email]=" + encryptedRsaEmail + "&transfer_to_user[password]=" + encryptedRsaPW;
							String msg = "Merge-Versuch: Url: " + merge_url;

							HttpApi.Response r = HttpApi.request(merge_url, "DELETE");
							if (r != null) {
								if (r.body != null) {
									String answ = "Merge-Versuch: Result: " + r.body.toString();
								}
							}
						}
					} catch (UnsupportedEncodingException ex) {
						// UTF-8 is a standard charset that every Java platform must support, so
						// this is not expected to happen.
						throw new AssertionError("UTF-8 not supported");
					}
				}
			}

			// The actual login; its Boolean result becomes the task result passed to
			// onPostExecute.
			Boolean connected = PoibaseApp.instance.getServerClient().connectWith(
					new PoiItem(GeoUtils.getAppKey(), GeoUtils.getApiKey(), "CLIENT_SECRET_IV", null, true, email, password));

			// After a successful online login, the categories timestamp is set to a fixed constant
			// before categories are synced on this background thread.
			if (!AppUtils.isOfflineAccess() && connected) {
				AppSettings.categoriesTimestamp = 345824513L;
				String tsMsg = "ts: " + AppSettings.categoriesTimestamp;
				CategoryDao dao = new CategoryDao();
				dao.syncCategories(LoginActivity.this);
			}
			return connected;
		}

		@Override
		public void onPostExecute(final Boolean success) {
			toggleProgressDialog(false);
			// Being connected is not enough: the service must also be running or the app must be
			// in the foreground, otherwise the failure branch runs.
			if (success && (PoibaseApp.serviceRunning || ForegroundTracker.getInstance().inForeground)) {
				Toast.makeText(LoginActivity.this, getString(R.string.str_login_successful), Toast.LENGTH_LONG).show();
				UserData ud = new UserData(email, password, null, "0");
				// Saves the new login, then resets the POI updater's tiles and the warner
				// service's bounds.
				AppSettings.saveLogin(LoginActivity.this, ud);
				PoibaseApp.instance.getPoiUpdater().resetTiles(null);
				PoiwarnerService.resetBounds();
				loginTask = null;
				LoginActivity.this.finish();
			} else {
				// Copies the preference-stored email and password into connectParams and
				// reconnects with them on a separate thread; that connect result is not used.
				final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				final String loginEmail = sharedPrefs.getString("key_settings_email", "");
				final String loginPassword = sharedPrefs.getString("key_settings_password", "");
				PoiServerClient client = PoibaseApp.instance.getServerClient();
				client.connectParams.iconUrl = loginEmail;
				client.connectParams.description = loginPassword;
				new Thread() {
					public void run() {
						boolean _connected = PoibaseApp.instance.getServerClient().connectWith(
								new PoiItem(GeoUtils.getAppKey(), GeoUtils.getApiKey(), "CLIENT_SECRET_IV", null, true, loginEmail, loginPassword));
					}
				}.start();

				Toast.makeText(LoginActivity.this, getString(R.string.str_login_failed), Toast.LENGTH_LONG).show();
				passwordField.setError(getString(R.string.str_loginactivity_checkpw));
				emailField.setError(getString(R.string.str_loginactivity_checkemail));
				loginTask = null;

				// An error dialog appears only for error types other than
				// User_UnauthorizedException and only while in the foreground, with the active
				// purchase order id appended if there is one. Parse failures are printed and
				// otherwise ignored.
				if (PoiServerClient.getLastResponse() != null) {
					try {
						ApiError e = ApiError.parse(PoiServerClient.getLastResponse().body);
						if (e.type != null && e.type.compareTo("User_UnauthorizedException") != 0) {
							if (ForegroundTracker.getInstance().inForeground) {
								String message = null;
								message = e.code + " / " + e.type;
								if (PurchaseManager.getActiveOrderId() != null) {
									message += " (" + PurchaseManager.getActiveOrderId() + ")";
								}
								AppUtils.showInfoDialog(LoginActivity.this, getString(R.string.login_failed) + message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Reached on both branches, so a new attempt is always possible afterwards.
			loginTask = null;
		}

		@Override
		public void onCancelled() {
			loginTask = null;
			toggleProgressDialog(false);
		}
	}

}
