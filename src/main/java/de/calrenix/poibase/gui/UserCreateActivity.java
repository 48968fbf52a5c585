/*
 * Collects account data in a form, checks it locally and registers the account on the server in
 * the background. Focus listeners mark empty or mismatched fields as soon as the user leaves them,
 * and attemptCreate repeats the checks on submit before starting a CreateUserTask. The task field
 * allows only one registration at a time and is cleared when the task finishes or is cancelled. On
 * success the login is saved, the server client gets the new credentials, a full sync starts and
 * the screen closes. On failure a toast appears and the form stays open for another try.
 */
package de.calrenix.poibase.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.poi.model.FullSyncThread;
import app.poi.model.PoiItem;
import app.poi.model.PoiServerClient;
import app.poi.model.UserData;
import app.billing.PurchaseManager;
import app.destinations.AppUtils;
import app.client.core.destinations.ClientInfo;
import app.settings.AppSettings;

/**
 * A screen that creates a new user account.
 */
public class UserCreateActivity extends BaseActivity {

	/**
	 * Keep track of the create task to ensure we can cancel it if requested.
	 */
	public CreateUserTask task = null;

	// UI references.
	public EditText phone;
	public AutoCompleteTextView email;
	public EditText password;
	public EditText passwordRepeat;
	public EditText firstName;
	public EditText lastName;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_create_activity);

		// Set up the form.
		email = (AutoCompleteTextView) findViewById(R.id.email);
		email.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				validateField(email, hasFocus);
			}
		});

		password = (EditText) findViewById(R.id.password);
		password.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				validateField(password, hasFocus);
			}
		});

		passwordRepeat = (EditText) findViewById(R.id.password_repeat);
		passwordRepeat.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// The repeat field is flagged when it is empty or differs from the password.
					// The comparison ignores letter case, so "Secret1" and "secret1" count as
					// identical. Gaining focus clears the error.
					if (passwordRepeat.getText().toString() == null || passwordRepeat.getText().toString().length() == 0
							|| password.getText().toString().compareToIgnoreCase(passwordRepeat.getText().toString()) != 0)
					{
						passwordRepeat.setError(getString(R.string.str_usercreateactivity_pwnotidentical));
					}
					else
					{
						passwordRepeat.setError(null);
					}
				}
				else
				{
					passwordRepeat.setError(null);
				}
			}
		});

		firstName = (EditText) findViewById(R.id.firstname);
		firstName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				validateField(firstName, hasFocus);
			}
		});

		lastName = (EditText) findViewById(R.id.lastname);
		lastName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				validateField(lastName, hasFocus);
			}
		});		
		phone = (EditText) findViewById(R.id.phone);

		final Button createButton = (Button) findViewById(R.id.button_create);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptCreate();
			}
		});

		phone.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// Pressing the keyboard's done action in the phone field submits the form the same
				// way as the create button.
				if (id == EditorInfo.IME_ACTION_DONE)
				{
					createButton.callOnClick();
					return true;
				}
				return false;
			}
		});

		// only for guests
		final UserData currentLogin = AppSettings.loadLogin();
		// The privacy link is only made visible when a saved login exists and belongs to a guest.
		// With no saved login, or with a regular user, it stays as the layout has it.
		if (currentLogin != null)
		{
			if (currentLogin.isGuest())
			{
				final TextView pl = (TextView) findViewById(R.id.privacy_information);

				if (pl != null)
				{
					pl.setVisibility(View.VISIBLE);

					pl.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							final String message = getString(R.string.privacy_text);

							AppUtils.showMessageAsync(message);
						}
					});
				}
			}
		}
	}

	/**
	 * When the field loses focus, an empty field is marked as missing and a filled one has its
	 * mark cleared. Gaining focus leaves any existing error in place.
	 */
	public void validateField(EditText validate, boolean hasFocus)
	{
		if (!hasFocus)
		{
			if (validate.getText().toString() == null || validate.getText().toString().length() == 0)
			{
				validate.setError(getString(R.string.str_usercreateactivity_missingfield));
			}
			else
			{
				validate.setError(null);
			}
		}
	}

	/**
	 * Attempts to register the account specified by the form. If there are form errors (invalid email, missing
	 * fields, etc.), the errors are presented and no actual attempt is made.
	 */
	public void attemptCreate()
	{
		// A running task blocks a second submit, so repeated taps do not send duplicate
		// registrations.
		if (task != null)
		{
			return;
		}

		// Reset errors.
		email.setError(null);
		password.setError(null);

		// Store values at the time of the creation attempt.
		final String emailStr = email.getText().toString().trim();
		final String passwordStr = password.getText().toString().trim();
		final String firstNameStr = firstName.getText().toString().trim();
		final String lastNameStr = lastName.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(passwordStr))
		{
			password.setError(getString(R.string.error_invalid_password));
			focusView = password;
			cancel = true;
		}
		else if (!(passwordStr.length() > 4))
		{
			password.setError(getString(R.string.error_invalid_password));
			focusView = password;
			cancel = true;
		}
		else
		{
			// check repeated password
			if (password.getText().toString().compareToIgnoreCase(passwordRepeat.getText().toString()) != 0)
			{
				passwordRepeat.setError(getString(R.string.str_usercreateactivity_pwnotidentical));
				focusView = password;
				cancel = true;
			}
			else
			{
				// Empty first or last names only set focus, since their error text comes from the
				// focus listeners. When both are empty, the first name gets focus.
				if (TextUtils.isEmpty(firstNameStr))
				{
					focusView = firstName;
					cancel = true;
				}
				else if (TextUtils.isEmpty(lastNameStr))
				{
					focusView = lastName;
					cancel = true;
				}
			}
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(emailStr))
		{
			email.setError(getString(R.string.error_field_required));
			focusView = email;
			cancel = true;
		}
		else if (!emailStr.contains("@"))
		{
			email.setError(getString(R.string.error_invalid_email));
			focusView = email;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt the creation and focus a
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Show a progress spinner, and kick off a background task to
			// perform the user creation attempt.

			toggleProgressDialog(true);

			// The phone number is passed untrimmed. The active order id may be null and is handed
			// on as the transaction id.
			task = new CreateUserTask(emailStr, passwordStr, firstNameStr, lastNameStr, phone.getText().toString(), PurchaseManager.getActiveOrderId());
			task.execute((Void) null);
		}
	}

	/**
	 * Represents an asynchronous task used to create the user.
	 */
	public class CreateUserTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Built once in the constructor, then reused after success to save the login and to
		 * connect the client.
		 */
		public final UserData request = new UserData();

		public CreateUserTask(String emailAddress, String password, String firstName, String lastName , String telephone, String transactionId)
		{	
			request.email = emailAddress;
			request.firstName = firstName;
			request.lastName = lastName;
			request.password = password;
			request.telephone = telephone;
			request.guestFlag = "0";
			request.lang = AppUtils.getLanguageCode();
			
			// The external id stays unset when no order is active.
			if (transactionId != null) {
				request.externalId = transactionId;
			}
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			// Runs on a worker thread. The result is the registered field of the server's answer,
			// which onPostExecute then receives.
			return PoibaseApp.instance.getServerClient().registerUser(request).registered;
		}

		@Override
		public void onPostExecute(final Boolean success)
		{
			// Clearing task first lets the user submit again after a failure.
			task = null;
			toggleProgressDialog(false);

			if (success)
			{
				Toast.makeText(UserCreateActivity.this, getString(R.string.str_usercreateactivity_usercreatedsuccess), Toast.LENGTH_LONG).show();

				AppSettings.saveLogin(UserCreateActivity.this, request);

				// The client's connection parameters are replaced with the new email and password,
				// so the full sync that follows runs with the new account.
				PoiItem loginData = new PoiItem(ClientInfo.getClientId(), ClientInfo.getClientVersion(), "APP_PLACEHOLDER_", null, true, request.email, request.password);
				PoiServerClient client = PoibaseApp.instance.getServerClient();
				client.connectParams = loginData;

				// start a full refresh
				FullSyncThread fullSync = new FullSyncThread(client);
				fullSync.start();

				finish();
			}
			else
			{
				Toast.makeText(UserCreateActivity.this, getString(R.string.str_usercreateactivity_usercreatedfail), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancelled()
		{
			// Cancellation only resets the busy state: no toast is shown and no login is saved.
			task = null;
			toggleProgressDialog(false);
		}
	}

}
