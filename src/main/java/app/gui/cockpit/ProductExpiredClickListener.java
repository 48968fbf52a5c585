/*
 * Click handler that shows a one-button confirm dialog with the product-expired message.
 * Confirming sets PoibaseApp.proMode and opens the store page of the replacement app. The negative
 * callback does nothing.
 */
package app.gui.cockpit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumFragment;

public class ProductExpiredClickListener implements View.OnClickListener {
	final public PremiumFragment fragment;
	public ProductExpiredClickListener(PremiumFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		String msg = PoibaseApp.instance.getString(R.string.proPlusProductExpired);
		String positiveMsg = PoibaseApp.instance.getString(R.string.toReplaceApp);
		ConfirmDialog dialog = new ConfirmDialog(PoibaseApp.instance, msg,
				ConfirmDialog.DialogButtons.oneButton);
		dialog.positiveText = positiveMsg;
		dialog.listener = new ConfirmDialog.ConfirmListener() {

			@Override
			public void onPositive(Boolean ok) {
				PoibaseApp.proMode = true;
				String product = "de.calrenix.poibase";
				String oldProduct = "camping.poibase.de";
				// When hasOfflineCamping() holds, the oldProduct id replaces the default product
				// id in both store links below.
				if (AppUtils.hasOfflineCamping()) {
					product = oldProduct;
				}
				// Fall back to the web store page when no store app is installed.
				try {
					fragment.getActivity().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + product)));
				} catch (ActivityNotFoundException anfe) {
					// Same product id, opened as a web page, so any app that handles https can
					// show it.
					fragment.getActivity().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + product)));
				}
			}

			@Override
			public void onNegative(Boolean ok) {

			}
		};
		dialog.show();
	}
}
