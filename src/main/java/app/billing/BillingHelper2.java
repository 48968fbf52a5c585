/*
 * Keeps one shared BillingHelper for the process and tracks its users by name, so setup runs once
 * and teardown waits for the last user. startSetup registers the caller. It then either builds and
 * sets up a new helper, or reports the live one to the listener once the setup latch opens.
 * release unregisters the caller and, when no users remain and no operations are pending, unbinds
 * the service and marks the helper disposed. instance and activeClients are changed under lock,
 * and setupLatch lets later callers wait for a setup still in progress.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import app.destinations.AppUtils;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BillingHelper2 {

	/**
	 * Null or disposed means the next startSetup builds a new helper; volatile so the worker
	 * threads below see writes made under lock.
	 */
	public static volatile BillingHelper instance;
	
	public static final Object lock = new Object();
	
	public static String publicKey;
	
	public interface SetupListener {
		public void onSetupFailed(BillingHelper helper);
		public void onSetupSucceeded(BillingHelper helper);
	}
	
	/**
	 * Starts with count zero, so waits pass at once until a new setup arms a latch of one; the
	 * setup callback or a thrown exception opens it again.
	 */
	public static CountDownLatch setupLatch = new CountDownLatch(0); 
	
	/**
	 * An activity's local class name or, for any other context, the package name; a set, so
	 * registering the same name twice counts once.
	 */
	public static HashSet<String> activeClients = new HashSet<String>(3);
	 
	static {
		// The first matching variant check picks the key handed to each new helper, with the last
		// key as fallback.
		if(AppUtils.isVersionCodeFour()) { publicKey = "YOUR_PLAY_LICENSE_KEY_1"; }
		else if(AppUtils.hasOfflineCamping())  {publicKey="YOUR_PLAY_LICENSE_KEY_2";}
		else if(AppUtils.isVersionCodeThreeOrSeven()) {publicKey="YOUR_PLAY_LICENSE_KEY_3"; }
		else if(AppUtils.isVersionCodeSix()) {publicKey = "YOUR_PLAY_LICENSE_KEY_4";}
		else if(AppUtils.isVersionCodeEight()) {publicKey="YOUR_PLAY_LICENSE_KEY_5";}
		else {
			publicKey = "YOUR_PLAY_LICENSE_KEY_6";
		}
	}

	public static BillingHelper startSetup( Context context, final SetupListener listener) {
		synchronized (lock) {
			if (context == null)
				context = PoibaseApp.instance; // nur als allerletzte Maßnahme!
	
			// If the application instance is null too, nothing is registered and the helper gets a
			// null context.
			if (context != null) {
				if (context instanceof Activity)
					activeClients.add(((Activity)context).getLocalClassName());
				else // nur als allerletzte Maßnahme
					activeClients.add(PoibaseApp.instance.getPackageName());
			}
			
			// The latch is re-armed only if already open, so threads waiting on an unfinished
			// setup keep the same latch.
			if (instance == null || instance.disposed) {
				// Wenn der Helfer nicht existiert, wird's jetzt Zeit für so'n Anlauf.
				if(setupLatch.getCount() == 0)
					setupLatch = new CountDownLatch(1);
				instance = new BillingHelper(context, publicKey);
				final Context setupContext = context;
				try {
					instance.setup(new BillingHelper.OnSetupFinishedListener() {
						public void onSetupFinished(final BillingResult result) {
							// Opened before the result is checked, so waiters continue on success
							// and failure alike.
							setupLatch.countDown();
							if (!result.isSuccess()) {
								// Oopsie, da scheint was nicht zu klappen...
								if (setupContext!=null && setupContext instanceof Activity)
									((Activity)setupContext).runOnUiThread(new Runnable(){	public void run() {	Toast.makeText(setupContext, "mHelper.startSetup() failed -> " + result.message, Toast.LENGTH_LONG).show(); }});
								if (listener != null) listener.onSetupFailed(instance);
								// release runs on its own thread and unregisters this caller; with
								// no other users the failed helper is cleared.
								new Thread(new Runnable() {
									public void run() {
										BillingHelper2.release(setupContext);
									}
								}).start();
							}
							else {
								// Der Helfer existiert und ist funktionsbereit:
								if (listener != null)
									listener.onSetupSucceeded(instance);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Without this, waiting callers would be held for the full ten seconds.
					setupLatch.countDown();
				}
			}
			else {
				// Der Helfer existiert schon:
				final Context ctx = context;
				// Taken on the caller's thread, because inside the worker it would never be the
				// main thread.
				final boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
				new Thread(new Runnable() {
					public void run(){
						// After at most ten seconds, or on interruption, it reports whatever state
						// instance has by then.
						try { setupLatch.await(10000, TimeUnit.MILLISECONDS); } catch (InterruptedException ex){}
						if(!onMainThread) {
							if (listener != null) {
								if (instance != null && !instance.disposed)	
									listener.onSetupSucceeded(instance);
								else {
									// oder auch nicht...
									listener.onSetupFailed(instance);
								}
							}
						} else {
							// Main-thread callers are answered on the UI thread, but only when the
							// context is an Activity; otherwise the listener is never called.
							if (ctx!= null && ctx instanceof Activity)
								((Activity)ctx).runOnUiThread(new Runnable(){
									public void run() {
										if (listener != null) {
											if (instance != null && !instance.disposed)	
												listener.onSetupSucceeded(instance);
											else {
												// oder auch nicht...
												listener.onSetupFailed(instance);
											}
										}
									}
								});
						}
					}
				}).start();
			}
			// May return before setup has finished.
			return instance;
		}
	}
	
	public static void release(Context context) {
		// If the latch is still closed after ten milliseconds, nothing happens and the caller
		// stays registered.
		try { if(!setupLatch.await(10, TimeUnit.MILLISECONDS)) return; } catch (InterruptedException ex){}
		if (context != null) {
			synchronized (lock) {
				if (context instanceof Activity)
					activeClients.remove(((Activity)context).getLocalClassName());
				else // nur als allerletzte Maßnahme
					activeClients.remove(PoibaseApp.instance.getPackageName());
	
				if (
						activeClients.isEmpty() && 
						instance != null && 
						!instance.disposed
				) {
					// Nur beim letzten Ausstieg:
					if (instance.pendingOps.get() <= 0) {
						// Teardown needs zero pending operations; unbinding needs a connection, a
						// context and a service together.
						instance.setupComplete = false;
						if(instance.serviceConnection != null)
							if(instance.context != null)
								if(instance.billingService != null)
									instance.context.unbindService(instance.serviceConnection);
						instance.serviceConnection = null;
						
						instance.disposed = true;
						
						instance.context = null;
						instance.billingService = null;
						instance.pendingCheck = null;
						instance.pendingOps.set(0);
					}
					// Cleared even when pending operations kept the helper alive, so the next
					// startSetup builds a new one.
					instance = null;
				}
			}
		}
	}

}
