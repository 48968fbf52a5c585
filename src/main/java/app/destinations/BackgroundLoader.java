/*
 * Static entry point for audio routing, backed by one shared BluetoothScoController. init() runs
 * once, on first use or when called directly. It fills in the controller's context and
 * AudioManager, gets the Bluetooth adapter if routing is allowed, registers the SCO state
 * receiver, requests the headset and A2DP proxies, and installs a listener that switches to
 * communication mode once SCO connects. setRoute() chooses among speaker, normal output without
 * SCO, and SCO. The query methods read the controller's proxies and flags.
 */
package app.destinations;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.media.AudioManager;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import java.util.Iterator;
import java.util.List;

public class BackgroundLoader {
    public static boolean speakerOn;
    public static BluetoothScoController bluetoothController;
    public static boolean initialized;
    static {
        speakerOn = true;
        bluetoothController = new BluetoothScoController();
        initialized = false;
    }

    /**
     * Route -1 acts only if speakerOn is false. Route 0 turns SCO off and restores normal mode.
     * Route 1 only requests SCO and leaves the mode to the init() listener when state 1 arrives.
     * Any other value changes nothing.
     */
    public static void setRoute(int route) {
        if(!initialized) {
            BackgroundLoader.init();
        }
        AudioManager audioManager = (AudioManager)PoibaseApp.instance.getSystemService("audio");
        if(route == -1 && !BackgroundLoader.speakerOn) {
            BackgroundLoader.speakerOn = true;
            BackgroundLoader.bluetoothController.setScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        else if(route == 0) {
            BackgroundLoader.speakerOn = false;
            BackgroundLoader.bluetoothController.setScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        else if(route == 1) {
            BackgroundLoader.speakerOn = false;
            BackgroundLoader.bluetoothController.setScoOn(true);
        }
    }

    /**
     * Returns true when a headset qualifies, when an A2DP device is connected with the adapter
     * enabled, or while an SCO start is pending. The proxies arrive asynchronously after init(),
     * so calls made right after it can see them as null.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothScoController controller = BackgroundLoader.bluetoothController;
        boolean available;
        if(controller.adapter != null && (controller.headset != null || controller.a2dp != null)) {
            if(!controller.isHeadsetConnected()) {
                // No usable headset profile, fall back to a connected A2DP device
                boolean canBluetooth;
                BluetoothA2dp a2dp;
                if(controller.adapter != null && (a2dp = controller.a2dp) != null) {
                    List<BluetoothDevice> connectedDevices = a2dp.getConnectedDevices();
                    Iterator<BluetoothDevice> iterator;
                    // Only checks that at least one device is connected. Which device it is does
                    // not matter.
                    if(controller.adapter.isEnabled() && (iterator = connectedDevices.iterator()).hasNext()) {
                        BluetoothDevice device = iterator.next();
                        canBluetooth = true;
                    }
                    else {
                        canBluetooth = false;
                    }
                    String message = "Profile (A2DP): canBluetooth(): " + canBluetooth;
                }
                else {
                    canBluetooth = false;
                }
                available = canBluetooth;
            }
            else {
                available = true;
            }
        }
        else {
            // With no adapter and no proxy, a pending SCO request is dropped, so the result is
            // false.
            controller.scoPending = false;
            available = false;
        }
        return available || controller.scoPending;
    }

    public static boolean isHeadsetConnected() {
        return BackgroundLoader.bluetoothController.isHeadsetConnected();
    }

    public static boolean isScoOn() {
        // True only when SCO has actually connected and bluetoothMode is 0 or 2.
        if((AppSettings.bluetoothMode == 0 || AppSettings.bluetoothMode == 2) && BackgroundLoader.bluetoothController.scoConnected) {
            return true;
        }

        return false;
    }

    public static synchronized void init() {
        // The method is synchronized and rechecks the flag, so setRoute() callers racing on the
        // unsynchronized check still initialise once. The flag is set first.
        if(!BackgroundLoader.initialized) {
            BackgroundLoader.initialized = true;
            BackgroundLoader.bluetoothController.context = PoibaseApp.instance;
            BackgroundLoader.bluetoothController.audioManager = (AudioManager)BackgroundLoader.bluetoothController.context.getSystemService("audio");
            if(AccessRules.isRoutingAllowed()) {
                if(BackgroundLoader.bluetoothController.adapter == null) {
                    // If getDefaultAdapter() throws, adapter stays null, no proxies are requested,
                    // and isBluetoothAvailable() returns false.
                    try {
                        BackgroundLoader.bluetoothController.adapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    catch(RuntimeException ignored) { }
                }
            }

            // Registered whether or not an adapter exists.
            BackgroundLoader.bluetoothController.context.registerReceiver(BackgroundLoader.bluetoothController.scoReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
            if(BackgroundLoader.bluetoothController.adapter != null) {
                BackgroundLoader.bluetoothController.adapter.getProfileProxy(BackgroundLoader.bluetoothController.context, BackgroundLoader.bluetoothController.profileListener, 1);
                BackgroundLoader.bluetoothController.adapter.getProfileProxy(BackgroundLoader.bluetoothController.context, BackgroundLoader.bluetoothController.profileListener, 2);
            }

            BackgroundLoader.bluetoothController.listener = new BaseDialogHelper.Listener() {
                public void onScoStateChanged(int state) {
                    // State 1 is the connected state in the receiver, so communication mode is set
                    // only after SCO is up.
                    if(state == 1) {
                        AudioManager audioManager = (AudioManager) PoibaseApp.instance.getSystemService("audio");
                        if(audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }
                    }
                }
            };
        }
    }
}
