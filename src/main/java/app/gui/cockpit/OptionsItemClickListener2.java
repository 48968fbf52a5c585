/*
 * Handles taps on the options list by opening a single-choice dialog for the audio setting that
 * matches the tapped item's id: 601 AppSettings.bluetoothMode, 602 bluetoothDelay, 603
 * bluetoothDelayEnd, 604 volumeOut. While PoibaseApp reports no toggle on, a tap only shows the
 * pro dialog and no item is read. Each dialog seeds an AtomicInteger with the current setting, and
 * the radio listener overwrites it on every pick. Only the OK handler consumes that value, which
 * is BluetoothModeClickListener for 601 and an inline handler for the others. Cancel or dismissal
 * leaves AppSettings untouched, and item ids other than these four do nothing.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import app.destinations.AppUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;
import app.settings.WarningManager;

import campingplus.poibase.de.R;

import app.util.DebugLog;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fragment supplies the activity that hosts each dialog, the list adapter used to resolve the
 * tapped position, and the localized labels.
 */
public class OptionsItemClickListener2 implements AdapterView.OnItemClickListener {
    public final OptionsFragment fragment;
    public final Bundle bundle;

    public OptionsItemClickListener2(OptionsFragment fragment, Bundle savedState) {
        this.fragment = fragment;
        this.bundle = savedState;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        // This gate runs before the adapter lookup, so without an active toggle no dialog is built
        // at all.
        if (!PoibaseApp.instance.isAnyToggleOn()) {
            AppUtils.showProDialog(
                    this.fragment.getActivity(),
                    PoibaseApp.instance.getString(R.string.str_optionsfragment_bluetoothregmsg),
                    false
            );
            return;
        }
        // The cast assumes every adapter entry is an OptionsAdapter.OptionItem, and its id alone
        // picks the branch below.
        OptionsAdapter.OptionItem optionItem = (OptionsAdapter.OptionItem) this.fragment.getListAdapter().getItem(position);
        if (optionItem.id == 601) {
            // The AtomicInteger is a mutable holder that the anonymous listeners can share,
            // because they may only capture final locals; it starts at the stored mode so that
            // this radio item is preselected.
            final AtomicInteger test = new AtomicInteger(AppSettings.bluetoothMode);
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(this.fragment.getActivity());
            alertBuilder.setTitle(R.string.output_warning)
                    .setSingleChoiceItems(new CharSequence[]{
                            this.fragment.getString(R.string.automatic),
                            this.fragment.getString(R.string.speaker),
                            this.fragment.getString(R.string.bluetooth_hfp),
                            this.fragment.getString(R.string.bluetooth_a2dp)
                    }, test.get(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This records only the pending choice; nothing is saved until OK is
                            // pressed.
                            test.set(i);
                        }
                    })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new BluetoothModeClickListener(this, test))
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            // BluetoothModeClickListener receives this listener and the holder, so it reads the
            // final selection only when OK is pressed.
            alertBuilder.show();
        } else if (optionItem.id == 602) {
            // The delay is stored in milliseconds, while the list shows whole seconds.
            final AtomicInteger test = new AtomicInteger(AppSettings.bluetoothDelay);
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(this.fragment.getActivity());
            // The preselected index is the delay divided by 1000 using integer division, so 3000
            // selects "3 seconds" and 2500 selects item 2. The stored value must lie between 0 and
            // 5000 to map to one of the six items. Item 1 uses the singular R.string.second label
            // and items 2 to 5 use the plural one.
            alertBuilder.setTitle(R.string.delay_bluetooth_output)
                    .setSingleChoiceItems(new CharSequence[]{
                            this.fragment.getString(R.string.without_delay),
                            DebugLog.appendResourceString(this.fragment, R.string.second, DebugLog.builderOf("1 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("2 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("3 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("4 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("5 "))}, test.get() / 1000, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This converts the index back to milliseconds, so picking item 4
                            // holds 4000.
                            test.set(i * 1000);
                        }
                    })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The in-memory setting is updated first and then written to default
                            // SharedPreferences under "key_bluetooth_delay". Because apply()
                            // writes asynchronously, the new value takes effect at once.
                            AppSettings.bluetoothDelay = test.get();
                            PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit()
                                    .putInt("key_bluetooth_delay", AppSettings.bluetoothDelay)
                                    .apply();
                            // The test warning is called only after the new value is stored, so it
                            // runs with the delay just chosen.
                            WarningManager.playTestWarning(0, (Boolean) null);
                        }
                    })
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i2) {
                        }
                    });
            alertBuilder.show();
        } else if (optionItem.id == 603) {
            // This works the same way as the 602 branch, but it is backed by bluetoothDelayEnd and
            // persisted under "key_bluetooth_delay_end".
            final AtomicInteger test = new AtomicInteger(AppSettings.bluetoothDelayEnd);
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(this.fragment.getActivity());
            alertBuilder.setTitle(R.string.delay_connection_cancel)
                    .setSingleChoiceItems(new CharSequence[]{
                            this.fragment.getString(R.string.without_delay),
                            DebugLog.appendResourceString(this.fragment, R.string.second, DebugLog.builderOf("1 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("2 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("3 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("4 ")),
                            DebugLog.appendResourceString(this.fragment, R.string.seconds, DebugLog.builderOf("5 "))}, test.get() / 1000, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Seconds are converted to milliseconds again, so item 5 holds 5000.
                            test.set(i * 1000);
                        }
                    })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The in-memory value is assigned before the preference write, keeping
                            // AppSettings and storage in step.
                            AppSettings.bluetoothDelayEnd = test.get();
                            PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit()
                                    .putInt("key_bluetooth_delay_end", AppSettings.bluetoothDelayEnd)
                                    .apply();
                            WarningManager.playTestWarning(0, (Boolean) null);
                        }
                    })
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i2) {

                        }
                    });
            alertBuilder.show();
        } else if (optionItem.id == 604) {
            // The initial 4 is always replaced by the chain below, which maps the stored
            // percentage to a radio index.
            final AtomicInteger test2 = new AtomicInteger(4);
            // A value of -1 means "don't change", item 0. The values 30, 50, 70 and 85 map to
            // items 1 to 4. Any other value, including 100, falls to item 5, "maximum". For
            // example, a stored 60 preselects item 5, and pressing OK would then save 100.
            if (AppSettings.volumeOut == -1) {
                test2.set(0);
            } else if (AppSettings.volumeOut == 30) {
                test2.set(1);
            } else if (AppSettings.volumeOut == 50) {
                test2.set(2);
            } else if (AppSettings.volumeOut == 70) {
                test2.set(3);
            } else if (AppSettings.volumeOut == 85) {
                test2.set(4);
            } else {
                test2.set(5);
            }
            StyledAlertBuilder alertBuilder = new StyledAlertBuilder(this.fragment.getActivity());
            alertBuilder.setTitle(R.string.volume_at_warning)
                    .setSingleChoiceItems(new CharSequence[]{
                            this.fragment.getString(R.string.dont_change),
                            "30%",
                            "50%",
                            "70%",
                            "85%",
                            this.fragment.getString(R.string.maximum)}, test2.get(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            test2.set(i);
                        }
                    })
                    .setPositiveButton(PoibaseApp.instance.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This is the reverse of the mapping above, with index 0 giving -1 and
                            // index 5 giving 100. The radio list has six entries, so the index
                            // never leaves the range 0 to 5.
                            if (test2.get() == 0) {
                                AppSettings.volumeOut = -1;
                            } else if (test2.get() == 1) {
                                AppSettings.volumeOut = 30;
                            } else if (test2.get() == 2) {
                                AppSettings.volumeOut = 50;
                            } else if (test2.get() == 3) {
                                AppSettings.volumeOut = 70;
                            } else if (test2.get() == 4) {
                                AppSettings.volumeOut = 85;
                            } else if (test2.get() == 5) {
                                AppSettings.volumeOut = 100;
                            }
                            // Unlike the delay branches, persistence here goes through
                            // AppSettings.saveVolumeOut after the field is set. The test warning
                            // is played after that.
                            AppSettings.saveVolumeOut(PoibaseApp.instance);
                            WarningManager.playTestWarning(0, (Boolean) null);
                        }
                    })
                    .setNegativeButton(PoibaseApp.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        // The empty Cancel handler only closes the dialog, and test2 is discarded
                        // along with it.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i2) {

                        }
                    });
            alertBuilder.show();
        }
    }
}
