/*
 * Holds the Bluetooth adapter, the headset and A2DP profile proxies, and the SCO connection flags
 * for audio routing. profileListener stores or clears a proxy as each profile service connects or
 * disconnects. scoReceiver reacts to SCO state broadcasts by applying scoTarget, updating
 * scoConnected and scoPending, and passing the state to the inherited listener. setScoOn() records
 * the wanted state and starts or stops SCO. audioManager and adapter must be set from outside
 * before use.
 */
package app.destinations;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Iterator;
import java.util.List;

@TargetApi(value=8) public class BluetoothScoController extends BaseDialogHelper {
    public AudioManager audioManager;
    public BluetoothA2dp a2dp;
    public BluetoothAdapter adapter;
    public BluetoothHeadset headset;
    public boolean scoConnected;
    public boolean scoPending;
    public BluetoothProfile.ServiceListener profileListener;
    public BroadcastReceiver scoReceiver;
    public boolean scoTarget;

    public BluetoothScoController() {
        super();
        this.adapter = null;
        this.headset = null;
        this.a2dp = null;
        this.scoConnected = false;
        this.scoPending = false;
        this.profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Profile 1 carries the headset proxy and profile 2 the A2DP proxy, as the casts
                // show.
                if(profile == 1) {
                    BluetoothScoController.this.headset = (BluetoothHeadset)proxy;
                }
                else if(profile == 2) {
                    BluetoothScoController.this.a2dp = (BluetoothA2dp)proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if(profile == 1) {
                    BluetoothScoController.this.headset = null;
                }
                else {
                    // Disconnects of any other profile are ignored.
                    if(profile != 2) return;
                    BluetoothScoController.this.a2dp = null;
                }
            }
        };
        this.scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("android.media.ACTION_SCO_AUDIO_STATE_UPDATED".equals(intent.getAction())) {
                    // If the extra is missing, the state is -1. That matches no branch, so the
                    // flags stay as they are, but the listener still receives -1.
                    int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                    String message = "BT SCO state changed : " + state + " target is " + BluetoothScoController.this.scoTarget;
                    // Every broadcast reapplies the wanted SCO routing before the state is
                    // handled.
                    BluetoothScoController.this.audioManager.setBluetoothScoOn(BluetoothScoController.this.scoTarget);

                    if(state == 1) {
                        BluetoothScoController.this.scoConnected = true;
                        BluetoothScoController.this.scoPending = false;
                    }
                    else if(state == 0) {
                        BluetoothScoController.this.scoConnected = false;
                        BluetoothScoController.this.scoPending = false;
                    }
                    else {
                        // State 2 marks a start as in progress and leaves scoConnected unchanged.
                        if(state == 2) {
                            BluetoothScoController.this.scoPending = true;
                        }
                    }

                    Listener listener = BluetoothScoController.this.listener;
                    if(listener != null) {
                        listener.onScoStateChanged(state);
                    }
                }
            }
        };
        this.scoTarget = false;
    }

    /**
     * True only with an adapter and a headset proxy, the adapter enabled, at least one connected
     * headset device, and SCO usable off call. Relies on audioManager having been set.
     */
    public boolean isHeadsetConnected() {
        if(this.adapter != null) {
            if(this.headset != null) {
                boolean canBluetooth = false;
                List<BluetoothDevice> list = this.headset.getConnectedDevices();
                if (this.adapter.isEnabled()) {
                    Iterator<BluetoothDevice> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        canBluetooth = true;
                        break;
                    }
                }
                String message = "Profile (HFP): canBluetooth(): " + canBluetooth;
                if(canBluetooth && this.audioManager.isBluetoothScoAvailableOffCall()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: target true with scoConnected false sets scoPending, calls startBluetoothSco() and
     * returns, and the receiver later sets scoConnected. If audioManager is null, the exception is
     * caught and scoPending is reset. When target already equals scoConnected, only the routing
     * flag is aligned.
     */
    public void setScoOn(boolean target) {
        this.scoTarget = target;
        if(target != this.scoConnected) {
            if (target) {
                try {
                    this.scoPending = true;
                    this.audioManager.startBluetoothSco();
                } catch (NullPointerException e) {
                    this.scoPending = false;
                    AppUtils.noOp();
                }
                return;
            }
            // Stopping clears pending first and turns routing off before stopping SCO.
            this.scoPending = false;
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
        }
        else {
            // No SCO start or stop is needed, so only the routing flag is synced, and only when it
            // differs.
            if (this.audioManager != null && target != this.audioManager.isBluetoothScoOn()) {
                this.audioManager.setBluetoothScoOn(target);
            }
        }
    }
}
