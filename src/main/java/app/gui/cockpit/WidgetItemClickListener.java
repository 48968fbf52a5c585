/*
 * Handles taps on the overlay widget rows of the options list. Taps are refused with a pro message
 * unless the application reports a toggle on. Row 401 opens a single-choice dialog for when the
 * overlay shows, committed by WidgetShowChoiceListener. Row 402 opens a layout dialog with
 * transparency and size sliders and two orientation checkboxes. That dialog keeps a live preview
 * overlay on screen: slider moves and orientation changes redraw it, each of its three exits (OK,
 * cancel button, dismiss) removes it, and only OK persists the values.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import app.destinations.AppUtils;
import app.gui.cockpit.OptionsAdapter.OptionItem;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;
import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.concurrent.atomic.AtomicInteger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class WidgetItemClickListener implements AdapterView.OnItemClickListener {
    final OptionsFragment fragment;
    final Bundle args;

    WidgetItemClickListener(OptionsFragment fragment, Bundle args) {
        this.fragment = fragment;
        this.args = args;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The gate runs before the row is looked up, so every row of this list is blocked alike
        // when isAnyToggleOn() returns false.
        if (!PoibaseApp.instance.isAnyToggleOn()) {
            AppUtils.showProDialog(fragment.getActivity(), PoibaseApp.instance.getString(R.string.str_optionsfragment_widgetregmsg), false);
            return;
        }

        // The adapter item at position i must be an OptionItem, or the cast throws. Rows other
        // than 401 and 402 fall through both branches and do nothing.
        OptionItem oi = (OptionItem) fragment.getListAdapter().getItem(i);

        if (oi.id == 401) {

            //begin Overlay show options
            final AtomicInteger selected = new AtomicInteger(AppSettings.overlayWidgetShow);
            // Stored codes are shifted down by one to become list indices: 2 shows index 1 and 3
            // shows index 2. A stored 1 maps to index 0, the same as a stored 0.
            if (selected.get() > 0) selected.set(selected.get() - 1);

            AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());
            builder.setTitle(PoibaseApp.instance.getString(R.string.str_optionsfragment_overlaywidgetshow))
                    .setSingleChoiceItems(new CharSequence[]{

                            PoibaseApp.instance.getString(R.string.str_always),
                            PoibaseApp.instance.getString(R.string.str_optionsfragment_onwarning),

                            PoibaseApp.instance.getString(R.string.str_never)

                    }, selected.get(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // This only records the tapped index. Nothing is saved until the
                            // positive button's WidgetShowChoiceListener reads this same
                            // AtomicInteger.
                            selected.set(which);

                        }
                    })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new WidgetShowChoiceListener(this, selected))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        // Cancel leaves AppSettings.overlayWidgetShow unchanged, because the
                        // selection lived only in the local AtomicInteger.
                        public void onClick(DialogInterface dialog, int id) {
                            //not handled
                        }
                    });

            builder.show();
        //end overlay show options
            } else if (oi.id == 402) {
                // The preview is shown before the dialog is built, using the saved transparency
                // (already 0–255), size and orientation.
                PoiwarnerService.showOverlay(PoibaseApp.instance, true, AppSettings.overlayTransparency, AppSettings.overlaySize, AppSettings.verticalOverlay.isEnabled());

                AlertDialog.Builder builder = new StyledAlertBuilder(fragment.getActivity());

                View slider = View.inflate(fragment.getActivity(), R.layout.dlg_slider_view_widget, null);
                final DiscreteSeekBar transparencySlider = (DiscreteSeekBar) slider.findViewById(R.id.slider_transparence);
                final DiscreteSeekBar sizeSlider = (DiscreteSeekBar) slider.findViewById(R.id.slider_size);
                final CheckBox horizontalCheck = (CheckBox) slider.findViewById(R.id.checkbox_horizontal);
                final CheckBox verticalCheck = (CheckBox) slider.findViewById(R.id.checkbox_vertical);

                // The checkboxes start complementary, and the two check listeners keep exactly one
                // of them checked.
                horizontalCheck.setChecked(!AppSettings.verticalOverlay.isEnabled());
                verticalCheck.setChecked(AppSettings.verticalOverlay.isEnabled());

                horizontalCheck.setOnClickListener(new HorizontalCheckListener(this, horizontalCheck, verticalCheck, transparencySlider, sizeSlider));
                verticalCheck.setOnClickListener(new VerticalCheckListener(this, verticalCheck, horizontalCheck, transparencySlider, sizeSlider));

                // This reverses the save scaling: a stored 128 gives round(50.196) = 50 percent.
                // The progress is set before the change listeners are attached, so setting the
                // initial values does not redraw the preview.
                transparencySlider.setProgress((int) Math.round(((double) AppSettings.overlayTransparency) / 255d * 100d));
                sizeSlider.setProgress(AppSettings.overlaySize);

                transparencySlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {


                        // Every redraw reads all current controls, not just the slider that moved,
                        // so the preview always matches the whole dialog.
                        PoiwarnerService.showOverlay(PoibaseApp.instance, true, (int) Math.round(((double) transparencySlider.getProgress()) / 100d * 255d), sizeSlider.getProgress(), verticalCheck.isChecked());
                    }

                    @Override

                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                    }
                });


                sizeSlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {


                        // Size is passed as raw progress, while transparency is rescaled to 0–255
                        // the same way WidgetSaveListener stores it.
                        PoiwarnerService.showOverlay(PoibaseApp.instance, true, (int) Math.round(((double) transparencySlider.getProgress()) / 100d * 255d), sizeSlider.getProgress(), verticalCheck.isChecked());
                    }

                    @Override

                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                    }
                });

                builder.setView(slider);
                // WidgetSaveListener receives only verticalCheck, because the check listeners keep
                // the horizontal box its opposite.
                builder.setTitle(R.string.layout_widget)
                        .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new WidgetSaveListener(this, transparencySlider, sizeSlider, verticalCheck))
                        .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new WidgetNegativeListener(this))

                        //if user aborts via tapping outside the dialog
                        .setOnCancelListener(new WidgetCancelListener(this));
                builder.show();
            }

        }
}
