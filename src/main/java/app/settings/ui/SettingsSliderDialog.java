/*
 * Builds and shows a dialog with one slider section per DialogSetting in sliders, filling sections
 * 1, 2, 3 and so on of one inflated layout whose views are found by resource name. Each section
 * converts between the setting's stored value and slider progress with toProgress and boxValue,
 * and builds its text through normalize, formatValue and formatPattern. Nothing is stored while
 * the user drags. Only the OK button writes every slider's progress back into its setting and
 * calls save(), after which the listener gets onConfirm; cancel only calls onCancel.
 */
package app.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.typed.DialogSetting;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Formatter;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Dialog that shows one slider section for each of the given settings.
 */
public class SettingsSliderDialog {

    /**
     * Callback for the four-argument show. A null listener is allowed and simply gets no calls.
     */
    public interface ConfirmListener {
        /**
         * Triggered when the user clicks on ok.
         */
        void onConfirm();

        /**
         * Triggered when the user clicks on cancel.
         */
        void onCancel();
    }

    /**
     * Simpler callback for the two-argument show, called only when OK is pressed.
     */
    public interface OkListener {
        void onOk();
    }

    /**
     * Settings shown in order, one per layout section. The constructor adds the first, and more
     * may be appended before show, as far as the layout has sections for them.
     */
    public ArrayList<DialogSetting> sliders = new ArrayList<>();
    /**
     * Used as the dialog title only when there is a single slider.
     */
    public String title = null;

    public SettingsSliderDialog(DialogSetting setting, String title) {
        super();
        this.title = title;
        sliders.add(setting);
    }

    public void show(final Activity activity,
                     final String okText,
                     final String neverText,
                     final ConfirmListener listener) {

        final AlertDialog.Builder builder = new StyledAlertBuilder(activity);

        final View view = View.inflate(activity, R.layout.dlg_slider_view, null /* parent */);

        int index = 1;
        // Layout ids are looked up by name with a 1-based index, so the layout must define ids for
        // every index used here, or findViewById returns null.
        for (final DialogSetting setting:sliders) {
            String seekBarId = DebugLog.withIndex("settingsintslider", index);
            DiscreteSeekBar discrete_value = (DiscreteSeekBar) view.findViewById(activity
                    .getResources().getIdentifier(seekBarId, "id", activity.getPackageName()));
          discrete_value.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public String transformToString(int next) {
              Formatter formatter = new Formatter();
              // Bubble text for a progress step goes from step to stored value, then to display
              // units, then through the format. For DetourSecMaxSetting, step 3 becomes 900 s,
              // then 15, then 15 Min.
              formatter.format(setting.formatPattern, setting.normalize(setting.boxValue(next)));
              return formatter.toString();
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            @Override
            public int transform(int value) {
                return value;
            }
          });

          discrete_value.setMin(setting.toProgress(setting.minValue));
          discrete_value.setMax(setting.toProgress(setting.maxValue));
          // Free-range limits are passed to the bar only when they differ from the bounds, and
          // otherwise none is set.
          if (setting.maxFreeRange != setting.maxValue) discrete_value.setMaxFreeRange(setting.toProgress(setting.maxFreeRange));
          if (setting.minFreeRange != setting.minValue) discrete_value.setMinFreeRange(setting.toProgress(setting.minFreeRange));
          discrete_value.setProgress(setting.toProgress(setting.getValidValue()));
          discrete_value.setIndicatorFormatter(setting.formatPattern);
          // The tag lets the OK handler find this bar again with findViewWithTag.
          discrete_value.setTag(setting);

            String currentValId = "currentVal" + index;
            final TextView valueView = (TextView) view.findViewById(activity.getResources()
                    .getIdentifier(currentValId, "id", activity.getPackageName()));
            valueView.setText(setting.formatValue(setting.normalize(setting.getValidValue())).toString());

          discrete_value.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
              valueView.setText(setting.formatValue(setting.normalize(setting.boxValue(value))).toString());
            }

            // pulls the progress back into the free range and offers the upgrade
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
              int maxPossibleProgress = seekBar.getProgress();

              int clampedProgress = maxPossibleProgress;
              // Example: DetourSecMaxSetting without offline access has its free maximum at step
              // 3, so a release at step 5 is set back to 3 and the upgrade dialog opens. Releases
              // inside the free range change nothing.
              if (seekBar.getProgress() > setting.toProgress(setting.maxFreeRange)) {
                  clampedProgress = setting.toProgress(setting.maxFreeRange);
              } else if (seekBar.getProgress() < setting.toProgress(setting.minFreeRange)) {
                  clampedProgress = setting.toProgress(setting.minFreeRange);
              }

              if (maxPossibleProgress != clampedProgress) {
                seekBar.setProgress(clampedProgress);
                AppUtils.showProDialog(activity, PoibaseApp.instance.getString(R.string.str_setting_pro_plus), true);
              }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
          });

            String minLabelId = "settingsintslider_min" + index;
          TextView minLabel = (TextView) view.findViewById(activity
                  .getResources().getIdentifier(minLabelId, "id", activity.getPackageName()));

            // hintTitle and hintText, when set, replace the numeric end labels.
            if (setting.hintTitle != null) {
                minLabel.setText(setting.hintTitle);
          } else {
            minLabel.setText(setting.formatValue(setting.normalize(setting.minValue)));
          }

            String maxLabelId = "settingsintslider_max" + index;
          TextView maxLabel = (TextView) view.findViewById(activity
                  .getResources().getIdentifier(maxLabelId, "id", activity.getPackageName()));

            if (setting.hintText != null) {
                maxLabel.setText(setting.hintText);
            } else {
              maxLabel.setText(setting.formatValue(setting.normalize(setting.maxValue)));
            }

            String sectionTitleId = "sectiontitle" + index;
            final TextView sectionTitle = (TextView) view.findViewById(activity
                      .getResources().getIdentifier(sectionTitleId, "id", activity.getPackageName()));

            // A section title is shown only when there are several sliders and the title is not
            // empty, and from three sliders on it shrinks to 16sp. A single slider relies on the
            // dialog title instead.
            if ((sliders.size() > 1) && (setting.getTitle() != null) && (setting.getTitle().length() > 0)) {
                sectionTitle.setText(setting.getTitle());
                if (sliders.size() > 2) sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                sectionTitle.setVisibility(View.GONE);
        }

            String sectionId = DebugLog.withIndex("settingsintsection", index);
            final LinearLayout section = (LinearLayout) view.findViewById(activity
                    .getResources().getIdentifier(sectionId, "id", activity.getPackageName()));
            // Only sections that have a setting are made visible here, and the rest keep the
            // layout's own visibility.
            section.setVisibility(View.VISIBLE);

            // The don't-show checkbox is shared, so only the first setting drives it, and a null
            // flag from getDontShowFlag hides it.
            if (index == 1) {
                final LinearLayout dontshowSection = (LinearLayout) view.findViewById(activity
                        .getResources().getIdentifier("sectionalwaysdontshow", "id", activity.getPackageName()));
                if (setting.getDontShowFlag(false) != null) {
                    final CheckBox checkBox = (CheckBox) dontshowSection.findViewById(R.id.alwaysdontshow);
                    checkBox.setText(setting.dontShowText);
                    checkBox.setChecked(setting.getDontShowFlag(false) == Boolean.TRUE);
                    dontshowSection.setVisibility(View.VISIBLE);
                } else {
                    dontshowSection.setVisibility(View.GONE);
                }
            }
            index++;
        }

        builder.setView(view);
        // An empty custom title bar replaces the title when there are several sliders or when
        // title is null or empty.
        if ((sliders.size() > 1) || (title == null) || (title.length() == 0)) {
            final View titlebarView = activity.getLayoutInflater().inflate(R.layout.empty_titlebar, null);
            builder.setCustomTitle(titlebarView);
        } else {
            builder.setTitle(title);
        }

        builder.setNegativeButton(neverText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onCancel();
            }
        }).setPositiveButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                boolean firstRow = true;
                for (DialogSetting setting:sliders) {
                    // Only the first setting reads the shared checkbox, matching how it was
                    // filled.
                    if (firstRow && (setting.getDontShowFlag(false) != null)) {
                        setting.dontShowValue = ((CheckBox) view.findViewById(R.id.alwaysdontshow)).isChecked();
                    }
                    firstRow = false;
                    DiscreteSeekBar discrete_value = (DiscreteSeekBar) view.findViewWithTag(setting);
                    // Each setting gets the bar's current progress converted back with boxValue
                    // and is saved, whether or not it was moved.
                    setting.value = setting.boxValue(discrete_value.getProgress());
                    setting.save();
                }
                if (listener != null)
                    listener.onConfirm();
            }
        });

        if (activity != null && !activity.isFinishing())
            builder.show();
    }

    /**
     * Convenience form with the app's OK and cancel texts. Cancel does nothing, and OK forwards to
     * onOk when a listener is given.
     */
    public void show(Activity activity, OkListener listener) {
        show(activity, PoibaseApp.instance.getString(R.string.str_ok), PoibaseApp.instance.getString(R.string.cancel), new SettingsSliderDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null)
                    listener.onOk();
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
