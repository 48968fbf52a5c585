package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.billing.BillingHelper2;
import app.billing.BillingResult;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;

import java.util.List;

/**
 * Licence check of the offline version, started for a result by BaseActivity while neither the
 * speed-cam nor the diesel toggle is loaded. It asks the Play inventory (through PurchaseManager)
 * for an owned product. The caller stays open only on result 0, which this screen gives only
 * when a toggle came out active; with no licence it answers RESULT_FIRST_USER, whichever way the
 * user leaves, and the caller closes too.
 * It is no BaseActivity: BaseActivity.onResume would start this check again over itself.
 */
public class CheckLicenseActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_license_activity);

		// Until a licence is found, leaving this screen closes the caller.
		setResult(RESULT_FIRST_USER);

		Button close = (Button) findViewById(R.id.check_license_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The lists passed to the callback are not read; showResult decides from the toggles
		// alone. runOnUiThread moves the view work to the UI thread, whichever thread calls back.
		PurchaseManager.checkOfflineConsumption(this, new PurchaseManager.InventoryCallback() {
			@Override
			public void onInventory(List<PurchaseInfo> list, List<BillingResult> list2) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResult();
					}
				});
			}
		});
	}

	public void showResult() {
		// The user may have left while the query ran. The result then stays RESULT_FIRST_USER.
		if (isFinishing())
			return;

		ProgressBar progress = (ProgressBar) findViewById(R.id.check_license_progress);
		progress.setVisibility(View.GONE);

		if (PoibaseApp.instance.speedCamsToggle.isActive() || PoibaseApp.instance.dieselToggle.isActive()) {
			// RESULT_CANCELED is 0, the one result that keeps the caller open.
			setResult(RESULT_CANCELED);
			finish();
		} else {
			TextView text = (TextView) findViewById(R.id.check_license_text);
			// The screen stays open and shows the refusal. When the user leaves, the result set in
			// onCreate still closes the caller.
			text.setText(R.string.check_license_refused);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The billing helper is released off the UI thread, as on the premium screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The release runs after super.onDestroy and is not waited for.
				BillingHelper2.release(CheckLicenseActivity.this);
			}
		}).start();
	}
}
