/*
 * Builds the settings menu shown in a list and handles taps on it. The "PAGE" intent extra chooses
 * the list: 1 gives a short top-level menu (premium, settings, more), and any other value gives
 * the detailed list. That includes the -1 used when the extra is missing. Entries on the detailed
 * list depend on the AppUtils and AccessRules licence checks. Each OptionItem carries a numeric
 * id, and the click listener switches on that id rather than on the list position, because the set
 * and order of entries differ between pages and licences. Most taps open another activity, some
 * show a pro teaser dialog, and id 12 wipes stored data on a worker thread.
 */
package de.calrenix.poibase.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.CustomActionBar;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.LoadingDialog;
import app.poi.model.OfflinePois;
import app.poi.model.UserData;
import app.settings.AppSettings;
import app.camping.CampingFilters;
import poi.cache.CacheManager;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.OptionsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OptionsFragment extends OptionsAdapter
{

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		List<OptionItem> dataList = new ArrayList<OptionItem>();
		CustomActionBar mActionBar = (CustomActionBar) this.getActivity().findViewById(R.id.actionBar);
		// A missing extra yields -1, which builds the same detailed list as 0 but skips
		// setNewAttrs on the action bar.
		int PAGE = this.getActivity().getIntent().getIntExtra("PAGE", -1);

		if (PAGE == 1)
		{
			// The action bar is looked up in the host activity's layout, so it is null when that
			// layout has no R.id.actionBar; both uses below check for that.
			if(mActionBar != null)
				mActionBar.updateAttributes(false, this.getString(R.string.choose_action));

			// On the top-level page the premium entry depends only on the offline-version check,
			// whereas the detailed page also hides it when hasProOrLicense is true.
			if (AppUtils.isOfflineVersion() == false)
			{
				dataList.add(new OptionItem(100, getResources().getDrawable(	R.drawable.ic_more_premium), getString(R.string.premium_title), getString(R.string.premium_detail)));
			}
			
			dataList.add(new OptionItem(101, getResources().getDrawable(R.drawable.ic_settings_settings), getString(R.string.settings_options), getString(R.string.settings_options_detail)));

			dataList.add(new OptionItem(102, getResources().getDrawable(R.drawable.ic_settings_more), getString(R.string.settings_more), getString(R.string.settings_more_detail)));
		}
		else
		{
			if(PAGE == 0)
			{
				if(mActionBar != null)
					mActionBar.setNewAttrs(true);
			}

			if (!AppUtils.hasProOrLicense() && !AppUtils.isOfflineVersion())
				dataList.add(new OptionItem(100, getResources().getDrawable(R.drawable.ic_more_premium), getString(R.string.premium_title), getString(R.string.premium_detail)));

			// The login entry (id 0) goes first only when neither isCampingOrProAllowed nor
			// isVersionCodeEight holds; the opposite case adds it near the end of the list, so it
			// appears exactly once.
			if(!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false)
				dataList.add(new OptionItem(0, getResources().getDrawable(R.drawable.ic_settings_password), getString(R.string.str_optionsfragment_logindata), getString(R.string.str_optionsfragment_createaccount)));

			dataList.add(new OptionItem(14, getResources().getDrawable(R.drawable.ic_petrolprices), getString(R.string.setting_sprit_prices), getString(R.string.setting_sprit_prices_summary)));
			
			// Subtitle for the offline-data entry: the plain download text by default, replaced
			// when offline data for the user already exists.
			String drawderTitle = getString(R.string.str_optionsfragment_downloadoffline);
			
			if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER))
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
				// Together with the next line this yields the configuration text, a space, the
				// last-update label, a space and the youngest stored timestamp formatted in German
				// locale as day.month.year hours:minutes:seconds.
				drawderTitle = " " + getString(R.string.str_optionsfragment_lastupdate) + " " + simpleDateFormat.format(new Date(OfflinePois.getTimestamp(OfflinePois.TimestampMode.YOUNGEST)));
				drawderTitle = getString(R.string.str_optionsfragment_configofflinedata) + drawderTitle;
			}

			// This condition and the one guarding the second offline-data entry further down are
			// exact negations of each other, so entry 3 is added once: either here before the
			// speed-camera entry, or later after the speed-limit entry.
			if (AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight())
			{
				if(AppUtils.isOfflineAccess() == false)
				{
					AccessRules.isExportAllowed();
				}
				
				dataList.add(new OptionItem(3, getResources().getDrawable(R.drawable.ic_settings_offline_data), getString(R.string.str_optionsfragment_offlinedata), drawderTitle));

			}

			// Entries 1, 2, 4 and 6 are listed either when the matching AccessRules check passes
			// or for users lacking the named licence, in which case tapping them may show a teaser
			// instead of the settings.
			if(AccessRules.isSearchAllowed() || (!AppUtils.hasOfflinePro() && AppUtils.isVersionCodeEight() == false))
				dataList.add(new OptionItem(1, getResources().getDrawable(R.drawable.ic_settings_acoustic_stationary), getString(R.string.str_optionsfragment_speedcamwarning), getString(R.string.str_optionsfragment_speedcamconfig)));

			if((!AppUtils.hasOfflinePro() && AppUtils.isVersionCodeEight() == false) || AccessRules.isAdsAllowed())
				dataList.add(new OptionItem(2, getResources().getDrawable(R.drawable.ic_settings_speedexceed), getString(R.string.str_optionsfragment_maxspeed), getString(R.string.str_optionsfragment_maxspeed_summary)));

			if(!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false)
			{
				if(AppUtils.isOfflineAccess() == false)
				{
					AccessRules.isExportAllowed();
				}

				
				dataList.add(new OptionItem(3, getResources().getDrawable(R.drawable.ic_settings_offline_data), getString(R.string.str_optionsfragment_offlinedata), drawderTitle));
			}

			if ((!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false) || AccessRules.isSearchAllowed())
			{
				dataList.add(new OptionItem(4, getResources().getDrawable(R.drawable.ic_settings_background_mode), getString(R.string.background_monitoring_title), getString(R.string.background_monitoring_summary)));
			}

			if (AccessRules.isRoutingAllowed() || (!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false))
				dataList.add(new OptionItem(6, getResources().getDrawable(R.drawable.ic_settings_bluetooth), getString(R.string.str_optionsfragment_bluetooth), getString(R.string.str_optionsfragment_bluetooth_mainsummary)));

			// The condition holds exactly when neither isCampingOrProAllowed nor
			// isVersionCodeEight is true, so the smartwatch entry appears only then.
			if((!AppUtils.isCampingOrProAllowed() && !AppUtils.isVersionCodeEight()) || !(AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight()))
				dataList.add(new OptionItem(8, getResources().getDrawable(R.drawable.ic_more_smartwatch), getString(R.string.str_optionsfragment_smartwatch), getString(R.string.str_optionsfragment_smartwatchsummary)));

			// Route options, display and reset entries, like the petrol-prices entry above, are
			// added on every detailed page regardless of licence.
			dataList.add(new OptionItem(13, getResources().getDrawable(R.drawable.ic_settings_routenoptionen), getString(R.string.route_calculation_short), getString(R.string.route_calculation_descr)));

			//nightmode
			dataList.add(new OptionItem(9, getResources().getDrawable(R.drawable.ic_settings_daynight), getString(R.string.str_optionsfragment_display), getString(R.string.str_optionsfragment_display_summary)));

			if(AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight())
			{
				dataList.add(new OptionItem(0, getResources().getDrawable(R.drawable.ic_settings_password), getString(R.string.str_optionsfragment_logindata), getString(R.string.str_optionsfragment_createaccount)));
			}

			dataList.add(new OptionItem(12, getResources().getDrawable(R.drawable.ic_settings_reset), getString(R.string.reset), getString(R.string.reset_summary)));
		}

		// The adapter receives the finished list; the click listener below reads the entries back
		// through getListAdapter.
		SettingsAdapter adapter = new SettingsAdapter(this.getActivity(), dataList);
		super.setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The entry's id is used rather than the position, since positions shift with the
				// licence-dependent entries.
				int itemId = ((OptionItem)getListAdapter().getItem(position)).id;
				
				if (itemId == 100)
				{
					PoibaseApp.onPremiumRequested();

					Intent intent = new Intent(OptionsFragment.this.getActivity(), PremiumActivity.class);
					OptionsFragment.this.startActivity(intent);
				}
				else
				{
					if (itemId == 101)
					{
						Intent intent = new Intent(OptionsFragment.this.getActivity(), OptionsActivity.class);
						// PAGE 0 is the value this fragment reads as the detailed list with the
						// alternate action-bar attributes.
						intent.putExtra("PAGE", 0);

						OptionsFragment.this.startActivity(intent);
					}
					else if (itemId == 102)
					{
						Intent intent = new Intent(OptionsFragment.this.getActivity(), MoreActivity.class);

						OptionsFragment.this.startActivity(intent);
					}
					else if (itemId == 0)
					{
						Intent intent = new Intent(OptionsFragment.this.getActivity(), LoginActivity.class);
						OptionsFragment.this.startActivity(intent);
					}
					else if (itemId == 1)
					{
						// Speed-camera settings open only when searching is allowed; otherwise the
						// camping teaser dialog is shown.
						if (!AccessRules.isSearchAllowed())
						{
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_warning_camping), true);
						}
						else
						{
							Intent intent = new Intent(OptionsFragment.this.getActivity(), SettingsWarningActivity.class);
							intent.putExtra("ITEM", 1);
							
							OptionsFragment.this.startActivity(intent);
						}
					}
					else if (itemId == 6 || itemId == 9 || itemId == 2 || itemId == 3 || itemId == 4 || itemId == 8 || itemId == 13 || itemId == 14)
					{
						// Each teaser check combines a failing AccessRules check with the licence
						// condition under which that entry was added; when none matches, the
						// details screen opens with the entry id as the ITEM extra.
						if (itemId == 2 && !AccessRules.isAdsAllowed() && (!AppUtils.hasOfflinePro() && AppUtils.isVersionCodeEight() == false))
						{
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_tempolimit_warning), true);
						}
						else if (itemId == 6 && !AccessRules.isRoutingAllowed() && (!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false))
						{
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_bluetooth), true);
						}
						else if (itemId == 3 && !AccessRules.isExportAllowed() && (AppUtils.isOfflineAccess() == false)
								&& (AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight()) && !AccessRules.isOfflineAllowed())
						{
							// The offline teaser requires export and offline both disallowed, no
							// offline access, and either isCampingOrProAllowed or
							// isVersionCodeEight true.
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_offline), true);
						}
						else if (itemId == 4 && !AccessRules.isSearchAllowed() && (!AppUtils.isCampingOrProAllowed() && AppUtils.isVersionCodeEight() == false))
						{
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_background_widget), true);
						}
						else if (itemId == 8 && (AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight())
								&& (!AppUtils.isCampingOrProAllowed() && !AppUtils.isVersionCodeEight()))
						{ 
							AppUtils.showProDialog(OptionsFragment.this.getActivity(), OptionsFragment.this.getString(R.string.teaser_smartwatch), true);
						}
						else
						{
							// The host is cast to BaseActivity, so this throws ClassCastException
							// if the fragment sits in any other activity.
							Intent intent = new Intent(((BaseActivity) OptionsFragment.this.getActivity()), OptionsDetailsActivity.class);
							intent.putExtra("ITEM", itemId);

							OptionsFragment.this.startActivity(intent);
						}
					}
					else if (itemId == 12)
					{
						// Reset asks for confirmation first; the negative button does nothing.
						ConfirmDialog confirmDialog = new ConfirmDialog(view.getContext(), PoibaseApp.instance.getString(R.string.str_optionsfragment_resetdata),
								ConfirmDialog.DialogButtons.twoButtons);
						confirmDialog.listener = new ConfirmDialog.ConfirmListener()
						{
							@Override
							public void onPositive(Boolean missingProps)
							{
								// The loading dialog cannot be cancelled, so it blocks the screen
								// until the worker thread dismisses it on the UI thread.
								final ProgressDialog progressDialog = new LoadingDialog(OptionsFragment.this.getActivity());
								progressDialog.setIndeterminate(true);
								progressDialog.setTitle(PoibaseApp.instance.getResources().getString(R.string.please_wait));
								progressDialog.setMessage(PoibaseApp.instance.getResources().getString(R.string.searching_pois));
								progressDialog.setCancelable(false);
								progressDialog.show();
							
								Thread thread = new Thread()
								{

									public void run() 
									{
										final android.app.Activity activity = OptionsFragment.this.getActivity();
										// getActivity returns null once the fragment is detached,
										// and the reset is then skipped.
										if(activity == null)
											return;
										
										PoibaseApp.instance.upgradeDatabases();
										
										CacheManager.poiCache.clear();
										
										// The login is read before the preferences are cleared and
										// written back afterwards, so the account survives while
										// every other preference is wiped.
										UserData userData = AppSettings.loadLogin();
										
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
										SharedPreferences.Editor edit = prefs.edit();
										edit.clear();
										// commit writes synchronously, so the cleared preferences
										// are in place before the login is restored and the
										// settings are reloaded.
										edit.commit();
										
										CampingFilters.INSTANCE.reset();
										
										OfflinePois.clearAll(activity);
										
										if(userData != null)
											AppSettings.saveLogin(activity, userData);
										
										// Settings are reloaded from the now cleared preferences
										// only after the login has been restored.
										AppSettings.loadSettings(activity, true);
										PoibaseApp.instance.getPoiUpdater().resetTiles(null);
										CacheManager.clearAll();
										
										((BaseActivity) activity).runOnUiThread(new Runnable()
										{
											public void run()
											{
												if (progressDialog != null)
													progressDialog.dismiss();
												
												AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.str_optionsfragment_alldatareset));				
											}
										});
									}
								};
								thread.start();
							}

							@Override
							public void onNegative(Boolean missingProps) {	}
						};
						confirmDialog.show();
					}
				}
			}
		});
	}

	public void onPause()
	{
		super.onPause();
	}
}
