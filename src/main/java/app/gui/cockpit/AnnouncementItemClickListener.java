/*
 * Handles taps on the announcement section of the options list by looking up the tapped item's id
 * and opening the matching dialog. On/off settings go through a shared single-choice dialog, and
 * two of them are gated behind isAnyToggleOn. Warning time and overlimit threshold each build a
 * slider dialog from one shared layout. Slider and checkbox listeners live in separate classes
 * that receive this listener, and the OK buttons hand the widgets to save listeners, so nothing is
 * stored until OK is pressed.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;

import campingplus.poibase.de.R;

import app.util.DebugLog;

import de.calrenix.poibase.app.PoibaseApp;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AnnouncementItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * Public so the helper listener classes built here, which receive this object, can reach the
     * fragment and its bundle.
     */
    public final OptionsFragment fragment;
    public final Bundle bundle;

    public AnnouncementItemClickListener(OptionsFragment fragment, Bundle bundle)
    {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    /**
     * Resolves the item by position through the fragment's list adapter rather than the adapter
     * view argument, and ids with no branch are ignored.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        final OptionsAdapter.OptionItem item = (OptionsAdapter.OptionItem) fragment.getListAdapter().getItem(i);
        int id = item.id;

        // announce speed limits
        if (id == 20401)
        {
            // Passes a RefreshCallback so the list is redrawn after the choice; the other two
            // on/off dialogs here pass null and get no refresh.
            AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), fragment.getString(R.string.accounce_tempolimits), fragment.getString(R.string.str_turn_on), fragment.getString(R.string.str_turn_off),
                    1, AppSettings.AUDIO_ANNOUNCEMENTS_SPEED_LIMITS, new RefreshCallback(this));
        }
        // acoustic announcement
        else if (id==20403)
        {
            // With no toggle on, the pro dialog is shown instead of the setting dialog.
            if (!PoibaseApp.instance.isAnyToggleOn())
                AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeedannounce_regmsg), false);
            else
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), fragment.getString(R.string.acoustic_announcement), fragment.getString(R.string.str_turn_on), fragment.getString(R.string.str_turn_off),
                        1, AppSettings.ALWAYS_ANNOUNCE_BY_VOICE, null);
        }
        // warning time before arrival
        else if (id==20402)
        {
            // Warning-time dialog: a 5 to 30 second slider whose value is kept in limitAnnSeconds
            // despite the name.
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            // Both slider branches inflate the same layout and switch on only the optional parts
            // they need, here the description and the current-value text.
            View layout = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = ((DiscreteSeekBar)layout.findViewById(R.id.slider));
            final TextView textView = ((TextView) layout.findViewById(R.id.curValue));
            TextView descr = ((TextView)layout.findViewById(R.id.settingsDescr));
            descr.setText(R.string.warningtimebeforearrival_tempolimit);
            descr.setVisibility(View.VISIBLE);
            TextView leftSide = ((TextView)layout.findViewById(R.id.leftSide));
            TextView rightSide = ((TextView)layout.findViewById(R.id.rightSide));

            // Edge labels are fixed text matching the 5 and 30 limits set on the slider below, so
            // changing one means changing both.
            leftSide.setText(DebugLog.builder("MIN\n5 ").append(fragment.getString(R.string.seconds)).toString());
            rightSide.setText("MAX\n30 " + fragment.getString(R.string.seconds));
            // The current-value text is filled from the stored setting directly, since the slider
            // listener is attached only after the progress is set.
            textView.setText(AppSettings.limitAnnSeconds + " " + fragment.getString(R.string.seconds));
            textView.setVisibility(View.VISIBLE);
            // Bounds go on before the stored progress is applied; the indicator format turns a
            // value of 12 into 12s.
            slider.setMin(5);
            slider.setMax(30);
            slider.setIndicatorFormatter("%ds");
            slider.setProgress(AppSettings.limitAnnSeconds);
            slider.setOnProgressChangeListener(new SecondsSliderListener(this,textView));

            builder.setView(layout);
            // OK hands the slider to AnnounceRadiusSaveListener to store the value; cancel and the
            // back key do nothing, so the stored seconds stay unchanged.
            builder.setTitle(R.string.time_of_warning)
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new AnnounceRadiusSaveListener(this,slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {}
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {}
            });
            builder.show();
        }
        // speed limit exceeding threshold
        else if (id==20404)
        {
            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            View layout = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_confidence, null);
            final DiscreteSeekBar slider = ((DiscreteSeekBar)layout.findViewById(R.id.slider));
            final TextView textView = ((TextView) layout.findViewById(R.id.curValue));
            final CheckBox checkBox = ((CheckBox)layout.findViewById(R.id.checkbox));

            TextView descr = ((TextView)layout.findViewById(R.id.settingsDescr));
            descr.setText(R.string.tempolimit_threshold_announce);
            descr.setVisibility(View.VISIBLE);
            TextView leftSide = ((TextView)layout.findViewById(R.id.leftSide));
            TextView rightSide = ((TextView)layout.findViewById(R.id.rightSide));

            // Labels match the 10 to 60 km/h range set on the slider just below.
            leftSide.setText(DebugLog.builder("MIN\n10km/h ").append(fragment.getString(R.string.overlimit)).toString());
            rightSide.setText("MAX\n60km/h " + fragment.getString(R.string.overlimit));
            textView.setVisibility(View.VISIBLE);
            slider.setMin(10);
            slider.setMax(60);
            // The overlimit text is built into the indicator format, so a value of 25 shows as
            // 25km/h followed by that string.
            slider.setIndicatorFormatter("%dkm/h "  + fragment.getString(R.string.overlimit));
            // -1 stands for "always warn"
            if (AppSettings.limitAnnExceed!=-1)
                slider.setProgress(AppSettings.limitAnnExceed);
            else
                slider.setProgress(30);

            // Attached before the checked state is set, so the toggle listener is invoked by the
            // state changes below.
            checkBox.setOnCheckedChangeListener(new OverlimitToggleListener(this,slider,textView));
            checkBox.setText(R.string.always_warn);
            checkBox.setVisibility(View.VISIBLE);
            // The opposite state is set first, so the second call always changes the state and the
            // toggle listener's last call carries the stored value, checked when limitAnnExceed is
            // -1.
            checkBox.setChecked(AppSettings.limitAnnExceed!=-1);
            checkBox.setChecked(AppSettings.limitAnnExceed==-1);
            // Attached after the initial progress is set, so that setup value does not reach it.
            slider.setOnProgressChangeListener(new OverlimitSliderListener(this,textView));

            builder.setView(layout);
            // OK hands both the checkbox and the slider to AnnounceDistanceOkListener; cancel and
            // back leave the stored threshold untouched.
            builder.setTitle(R.string.exceeding_limit)
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new AnnounceDistanceOkListener(this,checkBox,slider))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {}
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {}
            });
            builder.show();
        }
        // pre-warning
        else if (id==20405)
        {
            // Same gate as the acoustic announcement: with no toggle on, the pro dialog replaces
            // the choice.
            if (!PoibaseApp.instance.isAnyToggleOn())
                AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_maxspeedannounce_regmsg), false);
            else
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), fragment.getString(R.string.prewarning_active), fragment.getString(R.string.only_highways), fragment.getString(R.string.all_streets)
                        , 0, AppSettings.PREANNOUNCE_ONLY_ON_HIGHWAYS, null);
        }
    }
}
