/*
 * Turns a tap on a settings row into the dialog for that setting, chosen by the row's numeric
 * option id rather than its position. Each dialog starts from the current AppSettings value and
 * holds the pending choice in the dialog itself: a shared AtomicInteger for choice lists, or the
 * slider and checkbox for slider dialogs. The stored setting is left alone until OK, where one of
 * the confirm listener classes in this package writes it and calls
 * SettingsListFragment.refreshOnUiThread with the fragment and bundle held here. Cancel and back
 * do nothing, so an abandoned dialog changes no setting. Ids with no branch are ignored.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.RoundArc;
import de.calrenix.poibase.gui.SettingsWarningActivity;

import app.settings.AppSettings;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsClickListener implements AdapterView.OnItemClickListener {
    /**
     * The fragment whose list was tapped; helper listeners read its strings and activity and pass
     * it back to refreshOnUiThread.
     */
    public final SettingsListFragment fragment;
    /**
     * The fragment's saved instance state, which may be null; it is only carried along for
     * refreshOnUiThread.
     */
    public final Bundle bundle;

    public SettingsClickListener(SettingsListFragment f, Bundle b) {
        fragment = f;
        bundle = b;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the rows in the order onActivityCreated added them. The branch is
        // picked by id, so rows that are left out (10108 when secondaryFlag134217728 is on) do not
        // shift the dispatch.
        OptionsAdapter.OptionItem item = (OptionsAdapter.OptionItem)fragment.getListAdapter().getItem(position);

        int option = item.id;

        // This opens a new screen instead of a dialog. The ITEM extra set to 101 is the value
        // onActivityCreated reads as its mode to build the audio list.
        if (option == 101) {
            Intent intent = new Intent((BaseActivity)fragment.getActivity(), SettingsWarningActivity.class);
            intent.putExtra("ITEM", option);
            fragment.startActivity(intent);
        } else if (option == 102) {
            // The two icon flags map to a row: neither 0, stationary only 1, mobile only 2, both
            // 3. VisualWarningListener decodes the same numbers, and the item labels below follow
            // this order.
            int preChoice = 0;
            if (AppSettings.showStationaryCamIcon.isEnabled() == false && AppSettings.showMobileCamIcon.isEnabled() == false) {
                preChoice = 0;
            }
            else if (AppSettings.showStationaryCamIcon.isEnabled() == true && AppSettings.showMobileCamIcon.isEnabled() == false) {
                preChoice = 1;
            }
            else if (AppSettings.showStationaryCamIcon.isEnabled() == false && AppSettings.showMobileCamIcon.isEnabled() == true) {
                preChoice = 2;
            } // both active
            else if (AppSettings.showStationaryCamIcon.isEnabled() == true && AppSettings.showMobileCamIcon.isEnabled() == true) {
                preChoice = 3;
            }

            // Shared by the row listener, which rewrites it on each tap, and
            // VisualWarningListener, which reads it on OK. Being a final object lets the anonymous
            // class change it.
            final AtomicInteger curChoice = new AtomicInteger(preChoice);

            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_visual_speedcam_warning))
                    .setSingleChoiceItems(new CharSequence[]{fragment.getString(R.string.none).toLowerCase(), fragment.getString(R.string.only_fixed), fragment.getString(R.string.only_mobiles),
                                    fragment.getString(R.string.mobiles_and_fixed)}, curChoice.get(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    // Only records the tap; nothing is saved until OK.
                                    curChoice.set(which);

                                }
                            }
                    )
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new VisualWarningListener(this, curChoice))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            builder.show();
        } else if (option == 104) {
            // Lead time slider in seconds. The pending value lives in the slider and is read by
            // RadiusConfirmListener on OK.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View myView = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = (DiscreteSeekBar) myView.findViewById(R.id.slider);
            final TextView curVal = (TextView) myView.findViewById(R.id.curValue);
            TextView desc = (TextView) myView.findViewById(R.id.settingsDescr);
            desc.setText(R.string.time_until_arrival_speedcam);
            desc.setVisibility(View.VISIBLE);

            TextView left = (TextView) myView.findViewById(R.id.leftSide);
            TextView right = (TextView) myView.findViewById(R.id.rightSide);
            // These texts must match the 15 and 35 passed to setMin and setMax below.
            left.setText("MIN\n15 " + fragment.getString(R.string.seconds));
            right.setText("MAX\n35 " + fragment.getString(R.string.seconds));
            curVal.setText(AppSettings.firstWarningSpeed + " " + fragment.getString(R.string.seconds));
            curVal.setVisibility(View.VISIBLE);

            slider.setMin(15);
            slider.setMax(35);
            slider.setIndicatorFormatter("%ds");
            // The listener is attached only after the progress is set, so the label set above is
            // the starting text and only user moves change it.
            slider.setProgress(AppSettings.firstWarningSpeed);
            slider.setOnProgressChangeListener(new SecondsProgressListener(this, curVal));

            builder.setView(myView);
            // The title uses search_radius, but the value saved is firstWarningSpeed in seconds.
            builder.setTitle(R.string.search_radius)
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new RadiusConfirmListener(this, slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.show();
        } else if (option == 103) {
            // Search angle slider from 30 to 180 degrees, with a RoundArc preview drawn at the
            // stored angle and redrawn by AngleProgressListener while dragging.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View myView = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = (DiscreteSeekBar) myView.findViewById(R.id.slider);
            final TextView curVal = (TextView) myView.findViewById(R.id.curValue);
            TextView desc = (TextView) myView.findViewById(R.id.settingsDescr);
            desc.setText(R.string.search_angle_descr);
            desc.setVisibility(View.VISIBLE);

            final RoundArc arc = (RoundArc) myView.findViewById(R.id.roundArc);
            arc.setVisibility(View.VISIBLE);
            arc.setSweepAngle(AppSettings.searchAngle);


            TextView left = (TextView) myView.findViewById(R.id.leftSide);
            TextView right = (TextView) myView.findViewById(R.id.rightSide);
            left.setText("MIN\n30 " + fragment.getString(R.string.math_degrees));
            right.setText("MAX\n180" + fragment.getString(R.string.math_degrees));
            curVal.setText(AppSettings.searchAngle + " " + fragment.getString(R.string.math_degrees));
            curVal.setVisibility(View.VISIBLE);

            slider.setMin(30);
            slider.setMax(180);

            // The popup shows the value with a degree sign, e.g. "90°".
            slider.setIndicatorFormatter("%d\u00B0");
            slider.setProgress(AppSettings.searchAngle);
            slider.setOnProgressChangeListener(new AngleProgressListener(this, curVal, arc));

            builder.setView(myView);
            builder.setTitle(R.string.search_angle)
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new AngleConfirmListener(this, slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.show();
        } else if (option == 105) {
            // Mobile camera period slider. Its steps 0..5 are indexes into ActivityPeriodList, not
            // hours.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View myView = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = (DiscreteSeekBar) myView.findViewById(R.id.slider);
            final TextView curVal = (TextView) myView.findViewById(R.id.curValue);
            TextView desc = (TextView) myView.findViewById(R.id.settingsDescr);
            desc.setText(R.string.warning_quality_descr);
            desc.setVisibility(View.VISIBLE);

            TextView left = (TextView) myView.findViewById(R.id.leftSide);
            TextView right = (TextView) myView.findViewById(R.id.rightSide);
            left.setText(R.string.max_actuality);
            right.setText(R.string.max_security);

            slider.setMin(0);
            slider.setMax(5);
            final ArrayList<String> periods = new ActivityPeriodList(this);
            // period in hours, mapped to the slider steps
            int period = AppSettings.mobileTimestamp;
            // The inverse of TimestampConfirmListener's mapping; both must change together. A
            // stored value not in this list leaves the slider where it already is, and the label
            // below still reads the text for that step.
            if (period == 24)
                slider.setProgress(0);
            else if (period == 4320)
                slider.setProgress(1);
            else if (period == 8640)
                slider.setProgress(2);
            else if (period == 17280)
                slider.setProgress(3);
            else if (period == 25920)
                slider.setProgress(4);
            else if (period == Integer.MAX_VALUE)
                slider.setProgress(5);

            curVal.setText(periods.get(slider.getProgress()));
            curVal.setVisibility(View.VISIBLE);

            // The popup is turned off because a bare step number means nothing to the user; the
            // label shows the period text instead.
            slider.setIndicatorPopupEnabled(false);
            slider.setOnProgressChangeListener(new org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                    // The range 0..5 keeps i a valid index into the six period labels.
                    curVal.setText(periods.get(i));
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }
            });

            builder.setView(myView);
            builder.setTitle(R.string.announce_mobilecam_places)
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new TimestampConfirmListener(this, slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.show();
        } else if (option == 106) {
            // The stored mode (0..3) is used directly as the checked row, and
            // SpeechRecModeListener stores the picked row as the new mode.
            final AtomicInteger curChoice = new AtomicInteger(AppSettings.speechRecMode);

            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            builder.setTitle(PoibaseApp.instance.getString(R.string.settings_speechrec_title))
                    .setSingleChoiceItems(new CharSequence[]{fragment.getString(R.string.none).toLowerCase(), fragment.getString(R.string.only_fixed), fragment.getString(R.string.only_mobiles),
                                    fragment.getString(R.string.all)}, curChoice.get(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    curChoice.set(which);

                                }
                            }
                    )
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new SpeechRecModeListener(this, curChoice))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            builder.show();
        } else if (option == 10105) {
            // Delegates to a shared helper with two labels and secondaryFlag32.
            // SpokenWarningChangeListener only refreshes the list afterwards.
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), PoibaseApp.instance.getString(R.string.settings_spoken_warning_title), fragment.getString(R.string.warningtone), fragment.getString(R.string.spoken_warning), 0, AppSettings.secondaryFlag32, new SpokenWarningChangeListener(this));
        } else if (option == 10103) {
            // Output volume slider in percent, 25..100. A stored volumeOut of -1 means the volume
            // is left unchanged, shown by the checkbox.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View myView = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = (DiscreteSeekBar) myView.findViewById(R.id.slider);
            final TextView curVal = (TextView) myView.findViewById(R.id.curValue);
            final CheckBox box = (CheckBox) myView.findViewById(R.id.checkbox);
            final TextView desc = (TextView) myView.findViewById(R.id.settingsDescr);
            desc.setText(R.string.volume_warning_descr);
            desc.setVisibility(View.VISIBLE);

            TextView left = (TextView) myView.findViewById(R.id.leftSide);
            TextView right = (TextView) myView.findViewById(R.id.rightSide);
            left.setText("MIN\n25%");
            right.setText("MAX\n100%");
            curVal.setVisibility(View.VISIBLE);

            slider.setMin(25);
            slider.setMax(100);
            slider.setIndicatorFormatter("%d%%");
            int value = AppSettings.volumeOut;
            // When the value is -1, the slider starts at 100 so that unchecking the box shows a
            // full value.
            if (value != -1)
                slider.setProgress(value);
            else slider.setProgress(100);

            // Keeps slider and label in step with the box: checked disables the slider and shows a
            // fixed text, unchecked enables it and shows the percent, e.g. "80%".
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        slider.setEnabled(false);
                        curVal.setText("Lautst\u00e4rke: nicht ver\u00e4ndern");
                    } else {
                        String sliderInfo = "slider: " + slider.getProgress();

                        slider.setEnabled(true);
                        curVal.setText(slider.getProgress() + "%");
                    }
                }
            });

            box.setText(" " + fragment.getString(R.string.dont_change));
            box.setVisibility(View.VISIBLE);
            // The two calls always pass opposite values, so the second always changes the state
            // and fires the listener above. The box ends checked only when volumeOut is -1, with
            // slider and label matching. The listener must be attached before these calls.
            box.setChecked(AppSettings.volumeOut != -1);
            box.setChecked(AppSettings.volumeOut != -1 ? false : true);
            slider.setOnProgressChangeListener(new org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                    curVal.setText(i + "%");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }
            });

            builder.setView(myView);
            // On OK, VolumeConfirmListener checks the box first: checked stores -1, otherwise the
            // slider value is stored.
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_volume_maximize))
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new VolumeConfirmListener(this, box, slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.show();
        } else if (option == 10107) {
            // Rows map as for the visual dialog, but here secondaryFlag16 is "only fixed" and
            // secondaryFlag8 is "only mobiles", matching AcousticWarningListener and
            // getPrefSummary.
            int preChoice = 0;
            if (AppSettings.secondaryFlag16.isEnabled() == false && AppSettings.secondaryFlag8.isEnabled() == false) {
                preChoice = 0;
            }
            else if (AppSettings.secondaryFlag16.isEnabled() == true && AppSettings.secondaryFlag8.isEnabled() == false) {
                preChoice = 1;
            }
            else if (AppSettings.secondaryFlag16.isEnabled() == false && AppSettings.secondaryFlag8.isEnabled() == true) {
                preChoice = 2;
            } // both active
            else if (AppSettings.secondaryFlag16.isEnabled() == true && AppSettings.secondaryFlag8.isEnabled() == true) {
                preChoice = 3;
            }

            // Shared with AcousticWarningListener, which reads it on OK.
            final AtomicInteger curChoice = new AtomicInteger(preChoice);

            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_acoustic_speedcam_warning))
                    .setSingleChoiceItems(new CharSequence[]{fragment.getString(R.string.none).toLowerCase(), fragment.getString(R.string.only_fixed), fragment.getString(R.string.only_mobiles),
                                    fragment.getString(R.string.mobiles_and_fixed)}, curChoice.get(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    curChoice.set(which);

                                }
                            }
                    )
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new AcousticWarningListener(this, curChoice))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            builder.show();
        } else if (option == 10102) {


            // the choice holds the stored count (1..3), the checked row is one lower
            final AtomicInteger curChoice = new AtomicInteger(AppSettings.acousticWarningCount);

            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            // With a stored count of 2, row 1 ("only second warning") starts checked.
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_acoustic_speedcam_count_warning))
                    .setSingleChoiceItems(new CharSequence[]{fragment.getString(R.string.only_first_warning), fragment.getString(R.string.only_second_warning),
                                    fragment.getString(R.string.both_warnings)}, curChoice.get() - 1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    // Tapping the third row (which = 2) stores 3, the count for
                                    // both warnings, the value AcousticCountListener saves.
                                    curChoice.set(which + 1);

                                }
                            }
                    )
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new AcousticCountListener(this, curChoice))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            builder.show();
        } else if (option == 10104) {

            // Tolerance slider from 1 to 40 km/h. An exceedingSpeed of -1 means the warning is
            // off, shown by the checkbox.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View myView = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = (DiscreteSeekBar) myView.findViewById(R.id.slider);
            final TextView curVal = (TextView) myView.findViewById(R.id.curValue);
            final CheckBox box = (CheckBox) myView.findViewById(R.id.checkbox);
            final TextView desc = (TextView) myView.findViewById(R.id.settingsDescr);
            desc.setText(R.string.tolerancy_warning_descr);
            desc.setVisibility(View.VISIBLE);

            TextView left = (TextView) myView.findViewById(R.id.leftSide);
            TextView right = (TextView) myView.findViewById(R.id.rightSide);
            left.setText("MIN\n1km/h");
            right.setText("MAX\n40km/h");
            curVal.setVisibility(View.VISIBLE);

            slider.setMin(1);
            slider.setMax(40);
            slider.setIndicatorFormatter("%dkm/h");
            int value = AppSettings.exceedingSpeed;
            // When the warning is off, the slider starts at 5 km/h so unchecking shows a usable
            // value.
            if (value != -1)
                slider.setProgress(value);
            else slider.setProgress(5);

            // Same pattern as the volume dialog: checked disables the slider and shows the off
            // text, unchecked shows e.g. "12km/h".
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        slider.setEnabled(false);
                        curVal.setText(R.string.never_warn_turned_off);
                    } else {
                        slider.setEnabled(true);
                        curVal.setText(slider.getProgress() + "km/h");
                    }
                }
            });

            box.setText(" " + fragment.getString(R.string.never_warn_turned_off));
             box.setVisibility(View.VISIBLE);
             // As in the volume dialog, the second call always flips the state and fires the
             // listener. The box ends checked only when exceedingSpeed is -1.
             box.setChecked(AppSettings.exceedingSpeed != -1);
            box.setChecked(AppSettings.exceedingSpeed != -1 ? false : true);
            slider.setOnProgressChangeListener(new org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                    curVal.setText(i + "km/h");
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }
            });

            builder.setView(myView);
            // ToleranceConfirmListener stores -1 when the box is checked, otherwise the slider
            // value.
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_speedcam_warning))
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new ToleranceConfirmListener(this, box, slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.show();
        } else if (option == 10106) {

            // The priority row delegates to the shared helper with primaryFlag32768;
            // PriorityChangeListener only refreshes afterwards.
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), PoibaseApp.instance.getString(R.string.settings_priority_title), fragment.getString(R.string.dont_warn), fragment.getString(R.string.do_warning), 0, AppSettings.primaryFlag32768, new PriorityChangeListener(this));

        } else if (option == 10108) {


            // Reached only when the speaker row exists, which onActivityCreated decides.
            // SpeakerTestListener refreshes the list and plays a test output for the new choice.
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), PoibaseApp.instance.getString(R.string.speaker_engine), fragment.getString(R.string.voicefiles), fragment.getString(R.string.computer_voice), 1, AppSettings.forceTtsVoice, new SpeakerTestListener(this));

        }

    }
}
