/*
 * Shows a list of settings rows, chosen by the integer ITEM extra of the hosting activity's
 * intent. onActivityCreated styles the activity's header views and fills OptionItem rows whose ids
 * SettingsClickListener dispatches on. Each row's summary comes from getPrefSummary, which turns a
 * key plus the current AppSettings values into text. Dialog listeners change a setting and then
 * call refreshOnUiThread with this fragment and the bundle it was created with.
 */
package app.gui.cockpit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SettingsListFragment extends OptionsAdapter {

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);



    }

    /**
     * Static so that listeners holding only the fragment can call it. runOnUiThread runs the task
     * at once on the UI thread and posts it otherwise. A detached fragment has no activity, so the
     * refresh is skipped.
     */
    public static void refreshOnUiThread(final SettingsListFragment fragment, final Bundle bundle) {
        final Activity activity = (BaseActivity)fragment.getActivity();

        if (activity != null)
        activity.runOnUiThread(new ActivityCreatedTask(fragment, bundle));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter holds this same list object, so items added below appear once the adapter is
        // notified.
        final List<OptionsAdapter.OptionItem> listItems = new ArrayList<OptionsAdapter.OptionItem>();
        setListAdapter(new OptionsAdapter.SettingsAdapter(getActivity(), listItems));

        // Stays -1 when the intent has no ITEM extra. Then neither branch adds rows and the list
        // stays empty, though the header is still styled and the click listener still set.
        int mode = -1;
        Intent iAmComeOutOfAPopupDialog = getActivity().getIntent();
        if (iAmComeOutOfAPopupDialog != null)
            mode = iAmComeOutOfAPopupDialog.getIntExtra("ITEM", -1);

        // These header views are looked up in the activity's layout, not in the fragment's own
        // view.
        ImageView icon = (ImageView)getActivity().findViewById(R.id.icon);
        TextView title = (TextView)getActivity().findViewById(R.id.title);
        TextView desc = (TextView)getActivity().findViewById(R.id.detail);
        title.setTextColor(getResources().getColor(R.color.poibase_green));
        title.setTypeface(null, Typeface.BOLD);
        desc.setTextColor(getResources().getColor(R.color.divider));

        // mode 1: speed camera warning settings, mode 101: audio warning settings
        if (mode == 1) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_acoustic_stationary));
            title.setText(R.string.str_optionsfragment_speedcamwarning);
            desc.setText(R.string.str_optionsfragment_speedcamconfig);
            // Rows appear in the order added. The first argument is the option id that
            // SettingsClickListener branches on.
            listItems.add(new OptionsAdapter.OptionItem(101, getResources().getDrawable(R.drawable.ic_settings_spoken_warning),
                    getString(R.string.settings_audio_title), getString(R.string.settings_audio_summary)));
            // For flag-backed rows the key is the flag's toString(), which getPrefSummary compares
            // against, and curVal is unused, hence 0.
            listItems.add(new OptionsAdapter.OptionItem(102, getResources().getDrawable(R.drawable.ic_settings_visual_stationary),
                    getString(R.string.str_visual_speedcam_warning), getPrefSummary(AppSettings.showStationaryCamIcon.toString(), 0)));
            listItems.add(new OptionsAdapter.OptionItem(104, getResources().getDrawable(R.drawable.ic_settings_vicinity),
                    getString(R.string.search_radius), getPrefSummary("key_settings_first_warning", AppSettings.firstWarningSpeed)));
            listItems.add(new OptionsAdapter.OptionItem(103, getResources().getDrawable(R.drawable.ic_settings_angle),
                    getString(R.string.search_angle), getPrefSummary("key_settings_search_angle", AppSettings.searchAngle)));
            // mobileTimestamp is in hours; getPrefSummary turns it into months.
            listItems.add(new OptionsAdapter.OptionItem(105, getResources().getDrawable(R.drawable.ic_settings_currentness),
                    getString(R.string.title_summaryTimestamp), getPrefSummary("key_settings_mobile_timestamp", AppSettings.mobileTimestamp)));
            listItems.add(new OptionsAdapter.OptionItem(106, getResources().getDrawable(R.drawable.ic_settings_speechrecognition),
                    getString(R.string.settings_speechrec_title), getPrefSummary("key_vote_speechrecmode", AppSettings.speechRecMode)));
        } else if (mode == 101) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_spoken_warning));
            title.setText(R.string.settings_audio_title);
            desc.setText(R.string.settings_audio_summary);
            // The key here is secondaryFlag32's class name, which is what the spoken-warning
            // branch of getPrefSummary compares.
            listItems.add(new OptionsAdapter.OptionItem(10105, getResources().getDrawable(R.drawable.ic_settings_spoken_warning),
                    getString(R.string.settings_spoken_warning_title), getPrefSummary(AppSettings.secondaryFlag32.getClass().getName(), 0)));
            listItems.add(new OptionsAdapter.OptionItem(10103, getResources().getDrawable(R.drawable.ic_settings_volume),
                    getString(R.string.str_optionsfragment_volume_maximize), getPrefSummary("key_volume_out", AppSettings.volumeOut)));
            listItems.add(new OptionsAdapter.OptionItem(10107, getResources().getDrawable(R.drawable.ic_settings_acoustic_stationary),
                    getString(R.string.str_acoustic_speedcam_warning), getPrefSummary(AppSettings.secondaryFlag16.toString(), 0)));
            listItems.add(new OptionsAdapter.OptionItem(10102, getResources().getDrawable(R.drawable.ic_settings_acoustic_stationary),
                    getString(R.string.str_acoustic_speedcam_count_warning), getPrefSummary("key_settings_acoustic_warning_count", AppSettings.acousticWarningCount)));
            listItems.add(new OptionsAdapter.OptionItem(10104, getResources().getDrawable(R.drawable.ic_settings_tolerance),
                    getString(R.string.str_speedcam_warning), getPrefSummary("key_settings_exceeding_speed", AppSettings.exceedingSpeed)));
            // This dummy key only selects the priority branch; the state shown comes from
            // primaryFlag32768.
            listItems.add(new OptionsAdapter.OptionItem(10106, getResources().getDrawable(R.drawable.ic_settings_phone_warning),
                    getString(R.string.settings_priority_title), getPrefSummary("key_speedcam_prio_dummy", 0)));

            // The speaker engine row is added only while secondaryFlag134217728 is off. Its key is
            // the string "10108", which getPrefSummary matches.
            if (!AppSettings.secondaryFlag134217728.isEnabled())
                listItems.add(new OptionsAdapter.OptionItem(10108, getResources().getDrawable(R.drawable.ic_settings_spoken_warning),
                    getString(R.string.speaker_engine), getPrefSummary(Integer.toString(10108), 0)));
        }

        ((OptionsAdapter.SettingsAdapter) getListAdapter()).notifyDataSetChanged();

        // savedInstanceState, possibly null, becomes the bundle that every dialog listener passes
        // back to refreshOnUiThread.
        getListView().setOnItemClickListener(new SettingsClickListener(this, savedInstanceState));


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Keys are compared case-insensitively, and the first branch that matches builds the text.
     * Returns null when no branch matches, and also when a matched branch's value falls outside
     * its cases.
     */
    public String getPrefSummary(String key, int curVal) {

        String summary = null;

        String logLine = "getPrefSummary: " + key + ":" + curVal;

        // Either icon flag's key picks this branch. The text reflects both flags' state, never
        // curVal.
        if (key.compareToIgnoreCase(AppSettings.showStationaryCamIcon.toString()) == 0 || key.compareToIgnoreCase(AppSettings.showMobileCamIcon.toString()) == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_visual_warning_txt);

            if (AppSettings.showStationaryCamIcon.isEnabled() == false && AppSettings.showMobileCamIcon.isEnabled() == false) {

                summary =  baseSummary + " " + getString(R.string.none).toLowerCase();
            }
            else if (AppSettings.showStationaryCamIcon.isEnabled() == true && AppSettings.showMobileCamIcon.isEnabled() == false) {
                summary = baseSummary + " " + getString(R.string.only_fixed);
            }
            else if (AppSettings.showStationaryCamIcon.isEnabled() == false && AppSettings.showMobileCamIcon.isEnabled() == true) {

                summary = baseSummary + " " + getString(R.string.only_mobiles);

            } // both active
            else if (AppSettings.showStationaryCamIcon.isEnabled() == true && AppSettings.showMobileCamIcon.isEnabled() == true) {

                summary = baseSummary + " " + getString(R.string.mobiles_and_fixed);

            }

        } else if (key.compareToIgnoreCase("key_settings_first_warning") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.summary_search_radius);

            // A value of 25 gives the base text, then "25", then the word for seconds.
            summary = baseSummary + " " + curVal + " " + getString(R.string.seconds);
        }
        else if (key.compareToIgnoreCase("key_settings_search_angle") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.summary_search_angle);

            // A value of 90 gives "90°".
            summary = baseSummary + " " + curVal + "\u00B0";
        }
        else if (key.compareToIgnoreCase("key_settings_mobile_timestamp") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.summary_mobileTimestamp);

            // 24 hours is the one-day setting, and Integer.MAX_VALUE stands for all places.
            // Anything else is shown in whole months.
            if (curVal <= 24) {
                summary = baseSummary + " " + getString(R.string.only_active_mobiles);
            } else if (curVal == Integer.MAX_VALUE) {
                summary = baseSummary + " " + getString(R.string.actives_and_mobiles);
            } else {
                // the value is stored in hours
                int months = curVal/24/30;

                summary = baseSummary + " " + getString(R.string.activated_since) + " " + months + " " + getString(R.string.months);
            }

        } else if (key.compareToIgnoreCase("key_vote_speechrecmode") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_speechrec_summary);

            // Values outside 0..3 leave summary null.
            if (curVal == 0) {
                summary = baseSummary + " " + getString(R.string.none);
            } else if (curVal == 1) {
                summary = baseSummary + " " + getString(R.string.only_fixed);
            } else if (curVal == 2) {
                summary = baseSummary + " " + getString(R.string.only_mobiles);
            } else if (curVal == 3) {
                summary = baseSummary + " " + getString(R.string.all).toLowerCase();
            }

        } else if (key.compareToIgnoreCase(AppSettings.secondaryFlag16.toString()) == 0 || key.compareToIgnoreCase(AppSettings.secondaryFlag8.toString()) == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_acoustic_warning_txt);

            // The flags map as in the acoustic dialog: 16 for fixed cameras, 8 for mobile cameras.
            if (AppSettings.secondaryFlag16.isEnabled() == false && AppSettings.secondaryFlag8.isEnabled() == false) {

                summary = baseSummary + " " + getString(R.string.none);
            } // fixed
            else if (AppSettings.secondaryFlag16.isEnabled() == true && AppSettings.secondaryFlag8.isEnabled() == false) {
                summary = baseSummary + " " + getString(R.string.only_fixed);
            }
            else if (AppSettings.secondaryFlag16.isEnabled() == false && AppSettings.secondaryFlag8.isEnabled() == true) {
                summary =  baseSummary + " " + getString(R.string.only_mobiles);

            } // both active
            else if (AppSettings.secondaryFlag16.isEnabled() == true && AppSettings.secondaryFlag8.isEnabled() == true) {
                summary = baseSummary + " " + getString(R.string.mobiles_and_fixed);

            }

        } else if (key.compareToIgnoreCase("key_settings_acoustic_warning_count") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_acoustic_warning_count_txt);

            String answer = "";

            // A count outside 1..3 leaves the answer empty, so only the base text and a trailing
            // space are shown.
            if (curVal == 3)
                answer = getString(R.string.both_warnings);
            else if (curVal == 1)
                answer = getString(R.string.only_first_warning);
            else if (curVal == 2)
                answer = getString(R.string.only_second_warning);

            summary = baseSummary + " " + answer;
        } else if (key.compareToIgnoreCase("key_volume_out") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.str_settings_volume_maximize_summary);
            // -1 shows the "don't change" text; 80 shows "80%".
            if (curVal != -1)
                summary = baseSummary + " " + curVal + "%";
            else summary = baseSummary + " " + getString(R.string.dont_change);

        } else if (key.compareToIgnoreCase("key_settings_exceeding_speed") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_exceeding_speed_txt);
            // -1 means the tolerance warning is turned off
            if (curVal == -1) {
                summary = baseSummary + " " + getString(R.string.never_warn);
            } else
                summary = baseSummary + " " + getString(R.string.from_followed_by_toofast) + " " + curVal + "km/h " + getString(R.string.toofast);
        } else if (key.compareToIgnoreCase(AppSettings.secondaryFlag32.getClass().getName()) == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_spoken_warning_summary);
            // When the flag is on, the summary names the warning tone, otherwise the spoken
            // warning.
            if (AppSettings.secondaryFlag32.isEnabled()) {
                summary = baseSummary + " " + getString(R.string.warningtone);

            } else summary = baseSummary + " " + getString(R.string.spoken_warning);
        } else if (key.compareToIgnoreCase("key_speedcam_prio_dummy") == 0) {
            String baseSummary = PoibaseApp.instance.getResources().getString(R.string.settings_priority_summary);
            // When the flag is on, the summary reads "don't warn".
            if (AppSettings.primaryFlag32768.isEnabled()) {
                summary = baseSummary + " " + getString(R.string.dont_warn);
            } else summary = baseSummary + " " + getString(R.string.do_warning);
        } else if  (key.compareToIgnoreCase(Integer.toString(10108)) == 0) {
            String baseSummary = PoibaseApp.instance.getString(R.string.used_speaker_descr);

            // forceTtsVoice picks between the text-to-speech engine and the recorded voice files.
            if (AppSettings.forceTtsVoice.isEnabled() == true)
                summary = baseSummary + " " + PoibaseApp.instance.getString(R.string.tts_engine);
            else
                summary = baseSummary + " " + PoibaseApp.instance.getString(R.string.spoken_files);

        }

        return summary;
    }
}
