/*
 * Dispatches taps on the speed-limit options list by the id of the tapped OptionItem, opening a
 * dialog or a detail screen for each handled id. Option 201 uses a single-choice dialog whose
 * selection is shared with SpeedDialogOkListener through an AtomicInteger. Options 202 and 203
 * build the same slider-and-checkbox layout for the city and out-of-town tolerances, storing -1
 * when warnings are turned off. Option 206 edits the recognition distance in meters, 205 and 207
 * hand off to AppUtils single-choice dialogs, and 204 starts OptionsDetailsActivity. Any other id
 * does nothing, and settings change only when OK is pressed.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SpeedOptionsItemClickListener implements AdapterView.OnItemClickListener {
    public final OptionsFragment fragment;
    public final Bundle bundle;

    /**
     * The fragment supplies the list adapter and the activity context, and the bundle is passed on
     * whenever the options list is refreshed.
     */
    public SpeedOptionsItemClickListener(OptionsFragment offlineMapsFragment, Bundle bundle) {
        this.fragment = offlineMapsFragment;
        this.bundle = bundle;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The position indexes the fragment's list adapter, so the branch depends on the item's id
        // and not on its place in the list.
        int optionId = ((OptionsAdapter.OptionItem) this.fragment.getListAdapter().getItem(i)).id;
        if (optionId == 201) {
            // 0 = off, 1 = only when exceeding, 2 = always
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            // Maps the two stored flags back to one index. With the sign off the index is 0
            // whatever the always flag holds; sign on with always gives 2, otherwise 1. This is
            // the reverse of SpeedDialogOkListener's mapping.
            if (AppSettings.showSpeedSign.isOn()) {
                atomicInteger.set(AppSettings.showSpeedSignAlways.isOn() ? 2 : 1);
            }
            AlertDialog.Builder builder = new StyledAlertBuilder(this.fragment.getActivity());
            // The order of these three items fixes what indexes 0, 1 and 2 mean, so reordering
            // them would need the same change in both mappings.
            builder.setTitle(R.string.show_tempolimit).setSingleChoiceItems(new CharSequence[]{this.fragment.getString(R.string.turn_off), this.fragment.getString(R.string.only_when_exceeding), this.fragment.getString(R.string.show_always)}, atomicInteger.get(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                    // Each tap only updates the shared counter. Nothing is saved until OK is
                    // pressed.
                    atomicInteger.set(i3);
                }
            }).setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new SpeedDialogOkListener(this, atomicInteger)).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                // Cancel leaves both settings as they were, and the counter is discarded with the
                // dialog.
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                }
            });
            builder.show();
            return;
        }
        // warningOn starts true and is cleared only in the tolerance branches when the stored
        // value is -1.
        boolean warningOn = true;
        if (optionId == 205) {
            // Option 205 passes the on/off sound choice to AppUtils together with
            // AppSettings.speedingSoundOff, with no view and no callback.
            AppUtils.showSingleChoiceDialogNoView(this.fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeed_acoustic), PoibaseApp.instance.getString(R.string.str_turn_on), PoibaseApp.instance.getString(R.string.str_turn_off), 1, AppSettings.speedingSoundOff, null);
            return;
        }
        if (optionId == 202) {
            AlertDialog.Builder builder2 = new StyledAlertBuilder(this.fragment.getActivity());
            // All slider dialogs reuse this layout. The description, checkbox and value label
            // appear only when a branch makes them visible.
            View inflate = View.inflate(this.fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar discreteSeekBar = (DiscreteSeekBar) inflate.findViewById(R.id.slider);
            final TextView textView = (TextView) inflate.findViewById(R.id.curValue);
            final CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.checkbox);
            TextView textView2 = (TextView) inflate.findViewById(R.id.settingsDescr);
            textView2.setText(R.string.tolerancy_city);
            textView2.setVisibility(View.VISIBLE);
            TextView textView3 = (TextView) inflate.findViewById(R.id.leftSide);
            TextView textView4 = (TextView) inflate.findViewById(R.id.rightSide);
            textView3.setText("MIN\n1km/h");
            textView4.setText("MAX\n40km/h");
            textView.setVisibility(View.VISIBLE);
            // The range is 1 to 40 km/h, matching the MIN and MAX labels set just above.
            discreteSeekBar.setMin(1);
            discreteSeekBar.setMax(40);
            discreteSeekBar.setIndicatorFormatter("%dkm/h");
            int intValue = AppSettings.limitTolCity;
            // -1 means warnings are off and is not a slider position, so in that case the slider
            // starts at 5 km/h.
            if (intValue != -1) {
                discreteSeekBar.setProgress(intValue);
            } else {
                discreteSeekBar.setProgress(5);
            }
            // This is attached before the setChecked calls below. Because the first call sets the
            // opposite of the final state, the last call always flips the box and so always runs
            // this listener, which sets the label text and whether the slider is enabled.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Ticked means no tolerance warnings: the slider keeps its position but is
                    // locked.
                    if (isChecked) {
                        discreteSeekBar.setEnabled(false);
                        textView.setText(R.string.never_warn_turned_off);
                        return;
                    }
                    discreteSeekBar.setEnabled(true);
                    // For example, unticking with the slider at 12 gives the label "12km/h".
                    textView.setText(discreteSeekBar.getProgress() + "km/h");
                }
            });
            checkBox.setText(" " + this.fragment.getString(R.string.never_warn_turned_off));
            checkBox.setVisibility(View.VISIBLE);
            // This call is overridden two lines down. Only the final setChecked(!warningOn) decides the
            // shown state: checked exactly when the tolerance is -1.
            checkBox.setChecked(AppSettings.limitTolCity != -1);
            if (AppSettings.limitTolCity == -1) {
                warningOn = false;
            }
            checkBox.setChecked(!warningOn);
            // This listener is attached after the initial setProgress, so the starting label comes
            // from the checkbox listener and not from here.
            discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar2, int i3, boolean fromUser) {
                    textView.setText(i3 + "km/h");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar2) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar2) {
                }
            });
            builder2.setView(inflate);
            builder2.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeed_city_tol)).setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                    // OK stores -1 when the box is ticked and the slider value otherwise: ticked
                    // gives -1, unticked at 12 gives 12. saveLimitTolerances then persists both
                    // tolerances together.
                    if (checkBox.isChecked()) {
                        AppSettings.limitTolCity = -1;
                    } else {
                        AppSettings.limitTolCity = discreteSeekBar.getProgress();
                    }
                    AppSettings.saveLimitTolerances(PoibaseApp.instance);
                }
            }).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                // Cancel and dismissal discard the slider and checkbox edits, and the stored
                // tolerance stays unchanged.
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            builder2.show();
            return;
        }
        // Built the same way as the city dialog, but it reads and writes AppSettings.limitTolLand.
        if (optionId == 203) {
            AlertDialog.Builder builder3 = new StyledAlertBuilder(this.fragment.getActivity());
            View inflate2 = View.inflate(this.fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar discreteSeekBar2 = (DiscreteSeekBar) inflate2.findViewById(R.id.slider);
            final TextView textView5 = (TextView) inflate2.findViewById(R.id.curValue);
            final CheckBox checkBox2 = (CheckBox) inflate2.findViewById(R.id.checkbox);
            TextView textView6 = (TextView) inflate2.findViewById(R.id.settingsDescr);
            textView6.setText(R.string.tolerancy_outercity);
            textView6.setVisibility(View.VISIBLE);
            TextView textView7 = (TextView) inflate2.findViewById(R.id.leftSide);
            TextView textView8 = (TextView) inflate2.findViewById(R.id.rightSide);
            textView7.setText("MIN\n1km/h");
            textView8.setText("MAX\n40km/h");
            textView5.setVisibility(View.VISIBLE);
            discreteSeekBar2.setMin(1);
            discreteSeekBar2.setMax(40);
            discreteSeekBar2.setIndicatorFormatter("%dkm/h");
            int intValue2 = AppSettings.limitTolLand;
            if (intValue2 != -1) {
                discreteSeekBar2.setProgress(intValue2);
            } else {
                // When warnings are off, the starting position here is 1 km/h, unlike the city
                // dialog's 5.
                discreteSeekBar2.setProgress(1);
            }
            checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        discreteSeekBar2.setEnabled(false);
                        textView5.setText(R.string.never_warn_turned_off);
                        return;
                    }
                    discreteSeekBar2.setEnabled(true);
                    textView5.setText(discreteSeekBar2.getProgress() + "km/h");
                }
            });
            checkBox2.setText(" " + this.fragment.getString(R.string.never_warn_turned_off));
            checkBox2.setVisibility(View.VISIBLE);
            // As in the city dialog, only the following setChecked(!warningOn) matters: checked exactly
            // when limitTolLand is -1.
            checkBox2.setChecked(AppSettings.limitTolLand != -1);
            if (AppSettings.limitTolLand == -1) {
                warningOn = false;
            }
            // As in the city branch, this second call always changes the box state, so the
            // checkbox listener sets the initial label and the slider's enabled state.
            checkBox2.setChecked(!warningOn);
            discreteSeekBar2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar3, int i3, boolean fromUser) {
                    textView5.setText(i3 + "km/h");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar3) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar3) {
                }
            });
            builder3.setView(inflate2);
            builder3.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeed_land_tol)).setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                    // Only limitTolLand is written here. saveLimitTolerances persists it along
                    // with the city value.
                    if (checkBox2.isChecked()) {
                        AppSettings.limitTolLand = -1;
                    } else {
                        AppSettings.limitTolLand = discreteSeekBar2.getProgress();
                    }
                    AppSettings.saveLimitTolerances(PoibaseApp.instance);
                }
            }).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            builder3.show();
            return;
        }
        if (optionId == 207) {
            // Option 207 passes the long-or-short announcement choice to AppUtils together with
            // AppSettings.shortLimitAnnouncement.
            AppUtils.showSingleChoiceDialogNoView(this.fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeed_short_audio), this.fragment.getString(R.string.detail_long), this.fragment.getString(R.string.detail_short), 1, AppSettings.shortLimitAnnouncement, null);
            return;
        }
        if (optionId == 204) {
            // Option 204 opens a separate screen and passes the option id as the ITEM extra.
            Intent intent = new Intent((BaseActivity) this.fragment.getActivity(), OptionsDetailsActivity.class);
            intent.putExtra("ITEM", optionId);
            this.fragment.startActivity(intent);
            return;
        }
        // Option 206 sets the recognition distance in meters, from 0 to 150. This dialog has no
        // checkbox, so it has no -1 state.
        if (optionId == 206) {
            AlertDialog.Builder builder4 = new StyledAlertBuilder(this.fragment.getActivity());
            View inflate3 = View.inflate(this.fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar discreteSeekBar3 = (DiscreteSeekBar) inflate3.findViewById(R.id.slider);
            final TextView textView9 = (TextView) inflate3.findViewById(R.id.curValue);
            TextView textView10 = (TextView) inflate3.findViewById(R.id.settingsDescr);
            textView10.setText(R.string.tempolimit_threshold_meter);
            textView10.setVisibility(View.VISIBLE);
            TextView textView11 = (TextView) inflate3.findViewById(R.id.leftSide);
            TextView textView12 = (TextView) inflate3.findViewById(R.id.rightSide);
            textView11.setText(this.fragment.getString(R.string.faster_recognition));
            textView12.setText(R.string.less_false_warnings);
            discreteSeekBar3.setMin(0);
            discreteSeekBar3.setMax(150);
            discreteSeekBar3.setIndicatorFormatter("%dm");
            discreteSeekBar3.setProgress(AppSettings.maxspeedPrecision);
            // The label is set directly because the slider listener is attached only afterwards,
            // so the setProgress above does not update it.
            textView9.setText(AppSettings.maxspeedPrecision + " " + this.fragment.getString(R.string.meter));
            textView9.setVisibility(View.VISIBLE);
            // MeterSliderListener keeps the label in the same "N meter" format while the user
            // drags.
            discreteSeekBar3.setOnProgressChangeListener(new MeterSliderListener(this, textView9));
            builder4.setView(inflate3);
            builder4.setTitle(R.string.tempolimit_recognition).setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                    // Only OK writes the value. The in-memory field and the key_maxspeed_precision
                    // preference are updated together.
                    AppSettings.maxspeedPrecision = discreteSeekBar3.getProgress();
                    PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit().putInt("key_maxspeed_precision", AppSettings.maxspeedPrecision).apply();
                }
            }).setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i3) {
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            // This is the last handled id, so the method ends after showing the dialog.
            builder4.show();
        }
    }
}
