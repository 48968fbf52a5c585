/*
 * List fragment whose inner SettingsAdapter turns OptionItem rows into more_list_item views, each
 * showing an optional icon, a title and a detail line. Building an adapter also replaces the
 * fragment's licenseInfoReceiver with one that refreshes that adapter. The fragment registers that
 * receiver for local "LicenseInfoUpdate" broadcasts in onResume and unregisters it in onPause, so
 * refreshes happen only while the fragment is resumed. An adapter must therefore be created before
 * onResume for its receiver to be registered.
 */
package app.gui.cockpit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.typed.DialogSetting;

import campingplus.poibase.de.R;

import java.util.List;

public class OptionsAdapter extends ListFragment {
	/**
	 * Null until a SettingsAdapter is constructed. While it is null, onResume and onPause skip
	 * registration.
	 */
	public BroadcastReceiver licenseInfoReceiver;

	/**
	 * Each constructor fills exactly one of id, dialogSetting or singleChoiceSetting and leaves the
	 * others at their defaults.
	 */
	public static class OptionItem {
		/**
		 * Holds the int passed as iconRes to the first constructor, and 0 for the other two. The
		 * drawable shown is the separate icon field.
		 */
		public int id;
		public String title;
		public String detail;
		public app.settings.ui.SingleChoiceSetting singleChoiceSetting;
		public DialogSetting dialogSetting;
		public Drawable icon;

		public OptionItem(int iconRes, Drawable icon, String title, String detail) {
			this.id = iconRes;
			this.icon = icon;
			this.title = title;
			this.detail = detail;
		}

		public OptionItem(DialogSetting productInfo, Drawable icon, String title, String detail) {
			this.dialogSetting = productInfo;
			this.icon = icon;
			this.title = title;
			this.detail = detail;
		}

		public OptionItem(app.settings.ui.SingleChoiceSetting poiCategory, Drawable icon, String title, String detail) {
			this.singleChoiceSetting = poiCategory;
			this.icon = icon;
			this.title = title;
			this.detail = detail;
		}
	}

	public class SettingsAdapter extends ArrayAdapter<OptionItem> {
		public LayoutInflater inflater;

		public SettingsAdapter(Context context, List<OptionItem> list) {
			super(context, R.layout.more_list_item, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// An earlier adapter's receiver is unregistered before the field is overwritten, so
			// its reference is not lost while it is still registered.
			if (licenseInfoReceiver != null) {
				LocalBroadcastManager
					.getInstance(context)
					.unregisterReceiver(licenseInfoReceiver);
			}
			// Refreshes the list when the license info changes; registered in onResume.
			licenseInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Redraws the visible rows from the adapter's current items. The items
					// themselves are not changed here.
					SettingsAdapter.this.notifyDataSetChanged();
				}

			};
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionItem item = getItem(position);
			// Only newly inflated rows get a ViewHolder. Recycled rows reuse the one in their tag,
			// so the findViewById lookups run once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.more_list_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Visibility is set in both branches because a recycled row may still carry the
			// previous item's icon.
			if (item.icon != null) {
				holder.icon.setImageDrawable(item.icon);
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			holder.title.setText(item.title);
			holder.detail.setText(item.detail);
			return convertView;
		}

	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView detail;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
		// getActivity() is null once the fragment is detached. In that case no unregistration is
		// attempted.
		if (licenseInfoReceiver != null && getActivity() != null) {
			LocalBroadcastManager
				.getInstance(getActivity())
				.unregisterReceiver(licenseInfoReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (licenseInfoReceiver != null && getActivity() != null) {
			// Only intents with the exact action "LicenseInfoUpdate", sent through
			// LocalBroadcastManager, reach the receiver.
			LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(licenseInfoReceiver, new IntentFilter("LicenseInfoUpdate"));
		}
	}
}
