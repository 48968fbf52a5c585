/*
 * Reacts to broadcasts that switch activity recognition or the background service on or off and,
 * when autostart mode 3 is set, starts or stops recognition as a stored Bluetooth device connects
 * or disconnects. The two integer extras are handled first and regardless of the mode. The
 * autostart mode is then reread from the default shared preferences into AppSettings on every
 * broadcast, so a changed setting applies from the next event on.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.ActivityRecognitionIntentService;

import app.destinations.ForegroundTracker;

public class AutoStartReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive( Context context, Intent intent ) 
    {
        // -1 is the default for an absent extra, so only 0 or 1 acts; any other value leaves
        // recognition unchanged, and the same holds for the background extra below.
        int onoff = intent.getIntExtra( "SET_ON_OFF", -1 );
        if ( onoff == 0 )
            ActivityRecognitionIntentService.setRecognitionEnabled( false, context, null );
        else if ( onoff == 1 )
            ActivityRecognitionIntentService.setRecognitionEnabled( true, context, null );
        
        onoff = intent.getIntExtra("SET_BG_ON_OFF", -1 );
        if ( onoff == 0 )
        {
            PoibaseApp.instance.stopBackgroundService();
        }
        else if ( onoff == 1 )
        {
            ActivityRecognitionIntentService.startRecognition();
        }
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        AppSettings.mAutoStartMode = sharedPref.getInt( "key_autostart_mode", 0 );

        String message = "mAutoStartMode: " + AppSettings.mAutoStartMode;
        // Mode 3: start and stop on connection of a paired Bluetooth device
        if ( AppSettings.mAutoStartMode != 3 )
            return;
                    
        // Installs the tracker on first use so the foreground check has an instance; while the app
        // is in the foreground, Bluetooth events are ignored.
        if ( ForegroundTracker.instance == null )
            ForegroundTracker.install( PoibaseApp.instance );
        if ( ForegroundTracker.instance.inForeground )
            return;


        String action = intent.getAction();
        if ( action == null )
            return;
        
        if ( action.compareTo( BluetoothDevice.ACTION_ACL_CONNECTED ) == 0 || action.compareTo( BluetoothDevice.ACTION_ACL_DISCONNECTED ) == 0 )
        {
            BluetoothDevice btDevice = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

            // Up to 25 stored addresses are checked: slot 0 uses the key without a suffix, and
            // slots 1 to 24 append "_1" to "_24".
            for ( int i = 0; i < 25; i++ )
            {
                String suffix = "_" + Integer.toString( i );
                if ( i == 0 )
                    suffix = "";
                
                String btAdress = sharedPref.getString( "key_bluetooth_adress" + suffix, "-1" );
                message = "bt-address: " + btAdress;

                // An unset slot 0 (default "-1") matches any device, so with no address stored
                // every connection counts; otherwise the device address must equal a stored one,
                // ignoring case.
                if ( ( btAdress.compareToIgnoreCase( "-1" ) == 0 && i == 0 ) ||
                     ( btAdress.compareToIgnoreCase( btDevice.getAddress() ) == 0 ) )
                {
                    // A connect starts recognition and returns at once; a disconnect stops the
                    // background service; either way the first matching slot ends the scan.
                    if ( action.compareTo( BluetoothDevice.ACTION_ACL_CONNECTED ) == 0 )
                    {
                        String test = "BT-Starter: start " + btAdress + " / " + i + "\n";
                        ActivityRecognitionIntentService.startRecognition();
                        return;
                    }
                    else if ( action.compareTo( BluetoothDevice.ACTION_ACL_DISCONNECTED ) == 0 )
                    {
                        PoibaseApp.instance.stopBackgroundService();
                    }
                    break;
                }
            }
        }
    }
}
