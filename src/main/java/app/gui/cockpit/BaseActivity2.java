/*
 * Base activity that prepares the app and window before the activity is created, wraps its base
 * context with a locale, and hides the service overlay whenever it resumes. showProgress shows or
 * dismisses a single loading dialog on the UI thread, with the shared lock held around every use
 * of progressDialog. For request codes 1001 and 1002, onActivityResult forwards the result to the
 * billing helper once billing setup succeeds, and retries setup while it fails.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.BillingHelper;
import app.billing.BillingHelper2;
import app.destinations.LoadingDialog;
import app.destinations.LocaleHelper;
import app.locale.CipherUtils;
import app.settings.AppSettings;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseActivity2 extends AppCompatActivity {
	public LoadingDialog progressDialog;
	/**
	 * Monitor held around every read and write of progressDialog inside showProgress.
	 */
	final public Object lock = new Object();

	/**
	 * Posts the work to the UI thread. true creates and shows a new non-cancelable, indeterminate
	 * dialog. false dismisses the current dialog only if it is showing.
	 */
	public void showProgress(final boolean show) {
		// Lets the posted runnable check, when it runs, that the activity still exists and is not
		// finishing before it shows a dialog.
		final WeakReference<? extends BaseActivity2> weakThis = new WeakReference<>(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (show) {

						// Show dialog only if the activity is still alive.
						if (weakThis != null) {
							Activity act = weakThis.get();
							if (act != null && !act.isFinishing()) {

								progressDialog = new LoadingDialog(BaseActivity2.this);
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(false);
								progressDialog.show();
							}
						}
					} else {
						try {

							// Stop animation when loading is done.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (IllegalArgumentException iae) {
							// Ignored: dismiss can fail if the activity has been recreated.
						} catch (Exception e) {
							// Ignored: dismiss can fail if the activity has been recreated.
						} finally {
							// Runs even when dismiss throws, so a later showProgress(true) always
							// starts from a null field.
							progressDialog = null;
						}
					}
				}
			};
		});
	}

	@Override
	public void attachBaseContext(Context newBase) {
		// If applyLanguage returns true, Locale.US is used; otherwise Locale.GERMANY. The wrapped
		// context is what super receives.
		Locale locale = LocaleHelper.applyLanguage(newBase) ? Locale.US : Locale.GERMANY;
		newBase = CipherUtils.wrapContext(newBase, locale);
		super.attachBaseContext(newBase);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes get only the super call.
		if (requestCode == 1002 || requestCode == 1001) {
			BillingHelper2.startSetup(this, new BillingHelper2.SetupListener() {

				@Override
				public void onSetupFailed(BillingHelper billingHelper) {
					// On failure this blocks the calling thread for 300 ms and then re-enters
					// onActivityResult, which calls super again and restarts setup. This repeats
					// for as long as setup keeps failing.
					try {
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
					onActivityResult(requestCode, resultCode, data);
				}

				@Override
				public void onSetupSucceeded(BillingHelper billingHelper) {
					billingHelper.handleActivityResult(requestCode, resultCode, data);
				}

			});
		}
	};

	@Override
	public void onContentChanged() {
		onSupportContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the app is initialized and the fullscreen flag is set
		// before the activity's own creation.
		PoibaseApp.instance.initializeApp(this, false);		
		if (!AppSettings.showStatusBar.get()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only on the first start.
		PoiwarnerService.hideOverlay();
	}

	@Override
	public void onStart() {
		// Zero resources turn off the enter/exit transition animation.
		overridePendingTransition(0, 0);
		super.onStart();
	}
}
