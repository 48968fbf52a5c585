/*
 * Handles taps in the price options list. An item is dispatched in a fixed order: its dialog
 * setting if present, otherwise its single-choice setting, otherwise a branch chosen by its id;
 * ids without a branch are ignored. Generic settings report back through RouteFinishedCallback and
 * ActionFinishedCallback, which post a refresh of this fragment. The id branches instead build
 * slider or choice dialogs from setting singletons and, on confirm, save values, reset the POI
 * updater's tiles or switch the map's online state.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;
import app.settings.range.BestPetrolMinutesRange;
import app.settings.range.CacheMaxForecastSetting;
import app.settings.range.CentsPerKmSetting;
import app.settings.range.CostsPerTenMinutesSetting;
import app.settings.range.DetourSecMaxSetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.MaxForecastMetersSetting;
import app.settings.range.PoiSearchRadius;
import app.settings.range.SpritPriceLabelSetting;
import app.settings.range.SpritSortSetting;
import app.settings.sync.UpdateIntervalSetting;
import app.settings.typed.DialogSetting;
import app.settings.ui.SettingsSliderDialog;
import app.settings.ui.SingleChoiceSetting;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import poi.filter.CategoryFilter;

public class PriceItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * Read by the callback classes created here, so they can refresh the same fragment with its
     * bundle.
     */
    public final OptionsFragment fragment;
    public final Bundle bundle;

    public PriceItemClickListener(OptionsFragment fragment, Bundle bundle)
    {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        final OptionsAdapter.OptionItem item = (OptionsAdapter.OptionItem) fragment.getListAdapter().getItem(i);
        // A dialog setting wins over a single-choice setting when an item carries both.
        DialogSetting setting = item.dialogSetting;
        if (setting!=null)
        {
            setting.showDialog(fragment.getActivity(), new RouteFinishedCallback(this));
        }
        else
        {
            SingleChoiceSetting sprit = item.singleChoiceSetting;
            if (sprit!=null)
            {
                sprit.showChoiceDialog(fragment.getActivity(), new ActionFinishedCallback(this));
            }
            else
            {
                int id  = item.id;
                // sprit price display options
                if (id==1401)
                {
                    // Price display dialog: a slider for the tank filling size plus two checkboxes
                    // that act as one exclusive choice.
                    AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
                    View layout = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_widget_sprit_prices, null);
                    final DiscreteSeekBar slider = ((DiscreteSeekBar)layout.findViewById(R.id.slider_tank_filling));
                    final CheckBox perLiterBox = ((CheckBox)layout.findViewById(R.id.checkbox_price_per_liter));
                    final CheckBox perTankBox = ((CheckBox)layout.findViewById(R.id.checkbox_price_per_tank_filling));
                    // pricePerTankFilling true means price per tank filling, false means price per
                    // liter, so exactly one box starts checked.
                    perLiterBox.setChecked(!AppSettings.pricePerTankFilling.getValue());
                    perTankBox.setChecked(AppSettings.pricePerTankFilling.getValue());
                    slider.setProgress(AppSettings.tankFillingSize);
                    // Clicks keep exactly one box checked: tapping the checked per-liter box
                    // unchecks it and is undone at once, while tapping it when unchecked checks it
                    // and clears the per-tank box.
                    perLiterBox.setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            if (!perLiterBox.isChecked()) perLiterBox.setChecked(true);
                            else perTankBox.setChecked(false);
                        }
                    });
                    // Mirror of the per-liter rule, so the pair can never end with both or neither
                    // checked.
                    perTankBox.setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            if (!perTankBox.isChecked()) perTankBox.setChecked(true);
                            else perLiterBox.setChecked(false);
                        }
                    });

                    builder.setView(layout);
                    builder.setTitle(R.string.show_sprit_price_title)
                            .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {
                                    // Nothing is saved until OK; the size goes to the in-memory
                                    // setting and to shared preferences under
                                    // key_tankfilling_size.
                                    AppSettings.tankFillingSize = slider.getProgress();
                                    AppSettings.tankFillingSize = AppSettings.tankFillingSize;
                                    PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_tankfilling_size",AppSettings.tankFillingSize).apply();
                                    // Only the per-tank box is read; thanks to the click rules,
                                    // unchecked means per liter.
                                    AppSettings.pricePerTankFilling.setValue(perTankBox.isChecked(), AppSettings.SaveMode.SET_AND_SAVE);

                                    // Resets the POI updater's tiles, if one exists, after both
                                    // values are saved.
                                    if (PoibaseApp.instance.getPoiUpdater() != null)
                                        PoibaseApp.instance.getPoiUpdater().resetTiles(null);
                                }
                            });
                    builder.show();
                }
                // sprit price label
                else if (id==1402)
                {
                    // Confirming the label choice only resets tiles; no list refresh is posted
                    // here.
                    SpritPriceLabelSetting.getInstance().showChoiceDialog(fragment.getActivity(), new SingleChoiceSetting.ConfirmCallback()
                    {
                        @Override public void onConfirm()
                        {
                            if (PoibaseApp.instance.getPoiUpdater()!=null)
                                PoibaseApp.instance.getPoiUpdater().resetTiles(null);
                        }
                    });
                }
                // petrol presetting with route
                else if (id==1417)
                {
                    // The don't-show option is set up only when isVersionCodeEight is false; a
                    // null flag is first defaulted to false, then its text is set.
                    if (!AppUtils.isVersionCodeEight() )
                    {
                        if (MaxForecastMetersSetting.getInstance().getDontShowFlag(false)==null)
                        {
                            MaxForecastMetersSetting.MaxForecastMetersSettingHolder.instance.dontShowValue = false;
                        }
                        MaxForecastMetersSetting.MaxForecastMetersSettingHolder.instance.dontShowText = PoibaseApp.instance.getString(R.string.petrolPresettingDontShow);
                    }
                    // One dialog shows three sliders in order: the forecast-meters setting passed
                    // here, then detour seconds, then litres.
                    SettingsSliderDialog dialog = new SettingsSliderDialog(MaxForecastMetersSetting.getInstance(),PoibaseApp.instance.getString(R.string.petrolPresettingWithRoute));
                    DetourSecMaxSetting second = DetourSecMaxSetting.getInstance();
                    dialog.sliders.add(second);
                    LitresToFillRouteSetting third = LitresToFillRouteSetting.getInstance();
                    dialog.sliders.add(third);
                    dialog.show(fragment.getActivity(),new SettingsSliderDialog.OkListener()
                    {
                        @Override
                        public void onOk()
                        {
                            // On OK the don't-show flag is copied from the forecast-meters setting
                            // to the cache setting, which is then saved.
                            CacheMaxForecastSetting.getInstance().dontShowValue = MaxForecastMetersSetting.MaxForecastMetersSettingHolder.instance.getDontShowFlag(false);
                            CacheMaxForecastSetting.CacheMaxForecastSettingHolder.instance.save();
                        }
                    });
                }
                // petrol search without route
                else if (id==1420)
                {
                    // No confirm listener, so nothing follows the dialog here.
                    PoiSearchRadius.getInstance().showDialog(fragment.getActivity(),null);
                }
                // petrol update interval
                else if (id==1418)
                {
                    // Update interval and best-petrol minutes share one slider dialog with no OK
                    // listener.
                    SettingsSliderDialog dialog = new SettingsSliderDialog(UpdateIntervalSetting.getInstance(),PoibaseApp.instance.getString(R.string.petrolUpdateInterval));
                    BestPetrolMinutesRange second = BestPetrolMinutesRange.getInstance();
                    dialog.sliders.add(second);
                    dialog.show(fragment.getActivity(),null);
                }
                // detour costs
                else if (id==1419)
                {
                    // Cents per km and costs per ten minutes share one slider dialog with no OK
                    // listener.
                    SettingsSliderDialog dialog = new SettingsSliderDialog(CentsPerKmSetting.getInstance(),PoibaseApp.instance.getString(R.string.costDetour));
                    CostsPerTenMinutesSetting second = CostsPerTenMinutesSetting.getInstance();
                    dialog.sliders.add(second);
                    dialog.show(fragment.getActivity(),null);
                }
                // fuel sorting
                else if (id==1421)
                {
                    SpritSortSetting.SpritSortSettingHolder.instance.showChoiceDialog(fragment.getActivity(),new SingleChoiceSetting.ConfirmCallback()
                    {
                        @Override public void onConfirm()
                        {
                            // POI display follows the sort choice: with camping or pro access and
                            // sort value 0, POIs are switched on if they were off; otherwise they
                            // are switched off if they were on. States that already match fall
                            // through unchanged, e.g. no access with POIs off passes the outer
                            // test but not the inner one.
                            if ((AppUtils.isCampingOrProAllowed() && SpritSortSetting.SpritSortSettingHolder.instance.getValidValue()==0) || !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled())
                            {
                                if(AppUtils.isCampingOrProAllowed() && SpritSortSetting.SpritSortSettingHolder.instance.getValidValue()==0 && !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled())
                                {
                                    OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled( true,true );
                                    // The updater's map state gets the new online state only when
                                    // an updater exists.
                                    if (PoibaseApp.instance.getPoiUpdater() != null)
                                        MapController.applyOnlineState( PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, true );
                                }
                            }
                            else
                            {
                                OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled( false,true );
                                if (PoibaseApp.instance.getPoiUpdater() != null)
                                    MapController.applyOnlineState( PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, true );
                            }
                            // In every case, if an updater exists, its category filter selections
                            // are cleared and the map is switched to that same state.
                            if (PoibaseApp.instance.getPoiUpdater() != null)
                            {
                                PoibaseApp.instance.getPoiUpdater().getMapState().applyFilterSelections((CategoryFilter) null);
                                PoibaseApp.instance.getPoiUpdater().switchMap(PoibaseApp.instance.getPoiUpdater().getMapState());
                            }
                        }
                    });
                }
            }
        }
    }
}
