/*
 * Supplies the analytics core with Android device, app, screen, carrier, locale and network data,
 * and builds the platform helpers it asks for (HTTP client, database, location request, deferred
 * call, key-value storage). The constructor does the setup: it starts advertising-ID retrieval,
 * reads package info and display metrics once, and registers activity callbacks that forward
 * resume and pause to whichever AppLifecycleListener is set. Network reachability is cached:
 * fetchNetworkInfo refreshes it and getNetworkReachibilityStatus reads it, both synchronized on
 * this instance. closeResources unregisters the callbacks and clears the Application reference, so
 * methods that use app or getContext must not run after it.
 */
package com.here.sdk.analytics.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.here.sdk.analytics.util.AdvertisingIdRetriever;
import com.here.sdk.analytics.util.DeviceIdGenerator;
import com.here.sdk.analytics.util.DeviceIdRetriever;
import com.here.sdk.analytics.util.StringHelper;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * {@code PlatformCalls} implementation for device, operating system and library identification and
 * others.
 */
public class AndroidPlatformCallsImpl extends PlatformCalls {

  /**
   * Returned by the product getters whenever package info or the specific field is missing.
   */
  public static final String UNKNOWN_FIELD = "unknown";

  public static final String TAG = "APCImpl";
  /**
   * Null when getPackageInfo failed, which is why every product getter checks it first.
   */
  public final PackageInfo mPackageInfo;
  /**
   * Filled once in the constructor, so the screen getters report the display as it was at
   * construction.
   */
  public final DisplayMetrics mDisplayMetrics;
  public final DeviceIdRetriever mDeviceIdRetriever;
  /**
   * Null until setAppLifecycleListener is called; while null, the lifecycle callbacks drop their
   * events.
   */
  public AppLifecycleListener mAppLifecycleListener;
  /**
   * Stays empty until the retriever's onPostExecute delivers an ID, so early calls to
   * getAdvertisingId return "".
   */
  public String mAdvertisingId = "";
  // Last known reachibility status, updated by fetchNetworkInfo().
  public NetworkReachibilityStatus mLastKnownReachibilityStatus = NetworkReachibilityStatus.NOT_REACHABLE;
  /**
   * Cleared by closeResources; every method that dereferences it depends on closeResources not
   * having run.
   */
  public Application app;
  /**
   * Only resume and pause are forwarded, so each activity switch inside the app reports a
   * background event for the paused activity followed by a foreground event for the resumed one.
   */
  public Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
      new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
          if (mAppLifecycleListener != null) {
            mAppLifecycleListener.onEnterForeground();
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          if (mAppLifecycleListener != null) {
            mAppLifecycleListener.onEnterBackground();
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
      };
  /**
   * Created lazily by keyValueStorage() so that one instance is shared.
   */
  public KeyValueStorage mKeyValueStorage;
  /**
   * Null means not fetched yet; after a failed fetch it holds "" and is never fetched again.
   */
  public String mBrowserUserAgent;

  /**
   * app is assigned first because getContext, used below, dereferences it.
   */
  public AndroidPlatformCallsImpl(Application app) {

    this.app = app;
    mDeviceIdRetriever = new DeviceIdRetriever(this);

    // advertisingIdRetriever is already set here although declared further down, because field
    // initializers run before the constructor body; its result arrives later through
    // onPostExecute.
    advertisingIdRetriever.execute(getContext());

    mPackageInfo = getPackageInfo(app);

    mDisplayMetrics = new DisplayMetrics();
    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay()
        .getMetrics(mDisplayMetrics);
    // Must be balanced by closeResources, which unregisters the same callbacks object.
    app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
  }

  /**
   * Returns null both when the permission is missing and when there is no active network;
   * isRoaming treats either case as not roaming.
   */
  private NetworkInfo getNetworkInfo() {

    try {

      return ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
          .getActiveNetworkInfo();

    } catch (SecurityException e) {
      logInfo("No permission to get network info: " + e);
      return null;
    }
  }

  /**
   * Returns null for a null context, a null package name or a package the manager cannot find, so
   * callers need only one null check.
   */
  public static PackageInfo getPackageInfo(Context context) {

    if (context == null) {
      return null;
    }
    String packageName = context.getPackageName();
    if (packageName == null) {
      return null;
    }

    PackageManager packageManager = context.getPackageManager();
    try {

      return packageManager.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      LogHelpers.e(TAG, packageName + " package info not found.");
      return null;
    }
  }

  @Override
  public void closeResources() {

    // Unregistering has to happen before app is cleared, since it is done through app.
    app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);

    app = null;
  }

  @Override
  public DeferredCall createDeferredCall(DeferredCallListener listener, long delay) {

    return new DeferredCallImpl(listener, delay);
  }

  @Override
  public HttpClient createHttpClient(
      String url, HttpClientListener httpClientListener, String userAgent) {

    return new HttpClientImpl(url, httpClientListener, userAgent);
  }

  @Override
  public LocationRequest createLocationRequest(LocationRequestListener listener) {

    // Each call creates a new helper bound to the stored Application.
    return new LocationRequestImpl(app, listener);
  }

  @Override
  public SQLiteDatabaseConnect createSQLiteDatabaseConnect(
      String databaseId, SQLiteDatabaseConnectListener listener) {

    return new SQLiteDatabaseConnectImpl(app, databaseId, listener);
  }

  /**
   * Updates the last known reachibility status from the currently active network.
   */
  @Override
  public synchronized void fetchNetworkInfo() {
    // Only a connected Wi-Fi or mobile network counts as reachable; for example a connected
    // network of any other type, or no active network, ends as NOT_REACHABLE.
    final ConnectivityManager connectivityManager = (ConnectivityManager)
        getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Gets active network interface.
    final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    // Find out network type through NetworkInfo
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
    if (isConnected) {
      final int connectivityType = activeNetwork.getType();
      // Cases return early so the final assignment only runs for types not listed here.
      switch (connectivityType) {
        case ConnectivityManager.TYPE_WIFI:
          mLastKnownReachibilityStatus = NetworkReachibilityStatus.REACHABLE_VIA_WIFI;
          return;
        case ConnectivityManager.TYPE_MOBILE:
          mLastKnownReachibilityStatus = NetworkReachibilityStatus.REACHABLE_VIA_WWAN;
          return;
      }
    }
    // Fall through to default:
    mLastKnownReachibilityStatus = NetworkReachibilityStatus.NOT_REACHABLE;
  }

  @Override
  public String getAdvertisingId() {
    return mAdvertisingId;
  }

  @Override
  public String getAndroidId() {
    // Maps a null from the retriever to "" so callers never receive null.
    return StringHelper.emptyIfNull(mDeviceIdRetriever.getAndroidId());
  }

  @Override
  public AppLifecycleListener getAppLifecycleListener() {
    return mAppLifecycleListener;
  }

  // Not synchronized: a thread holding a lock while it waits for the main thread would block a
  // main thread that calls in, and the runnable would never run.
  @Override
  public String getBrowserUserAgent() {
    // The WebView work runs on the main looper: directly when already on it, otherwise by posting
    // a runnable and blocking on the latch until it finishes.
    if (mBrowserUserAgent == null) {
      final CountDownLatch countDownLatch = new CountDownLatch(1);
      Runnable runnable =
          new Runnable() {
            public void run() {
              try {
                final WebView webview = new WebView(app);
                final WebSettings webSettings = webview.getSettings();
                mBrowserUserAgent = webSettings.getUserAgentString();
                webview.destroy();
              } catch (Throwable throwable) {
                logWarn("Error fetching browser user agent: " + throwable.getMessage());
              }
              // Counted down outside the try so a waiting thread is released even when building
              // the WebView throws.
              countDownLatch.countDown();
            }
          };

      if (Looper.myLooper() == Looper.getMainLooper()) {
        // Running inline avoids posting to the current thread's own queue and then waiting on it,
        // which would never return.
        runnable.run();
      } else {
        new Handler(Looper.getMainLooper()).post(runnable);

        try {
          // If interrupted, waiting stops and the user agent may still be null, which the check
          // below turns into "".
          countDownLatch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      if (mBrowserUserAgent == null) {
        // Caching "" means the next call skips the fetch, since the field is no longer null.
        mBrowserUserAgent = "";
      }
    }

    return mBrowserUserAgent;
  }

  /**
   * Initialized as a field so it exists before the constructor calls execute on it; its
   * onPostExecute publishes the ID into mAdvertisingId.
   */
  public AdvertisingIdRetriever advertisingIdRetriever =
      new AdvertisingIdRetriever() {
        @Override
        public void onPostExecute(String advertisingID) {

          super.onPostExecute(advertisingID);
          mAdvertisingId = advertisingID;
        }
      };

  @Override
  public CarrierInfo getCarrierInfo() {

    // Defaults stay in place for any value not reached because of an exception.
    String carrierId = "";
    String mcc = "";
    String carrierName = "";

    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);

      carrierName = telephonyManager.getNetworkOperatorName();

      String networkCode = telephonyManager.getNetworkOperator();

      // The first three characters become the MCC and the rest the carrier ID, e.g. "12345" gives
      // mcc "123" and carrierId "45"; a one- or two-character code makes substring throw, which
      // the catch absorbs with mcc and carrierId left "".
      if (networkCode != null && networkCode.length() > 0) {
        mcc = networkCode.substring(0, 3);
        carrierId = networkCode.substring(3);
      }
    } catch (Throwable throwable) {
      // Also covers a null TelephonyManager, whose dereference above throws and lands here.
      logError("Error requesting data from Telephony Manager: " + throwable.toString());
    }
    return new CarrierInfo(carrierName, mcc, carrierId);
  }

  public Context getContext() {

    return app.getApplicationContext();
  }

  @Override
  public String getDeviceId() {
    // Builds a new retriever and generator on every call instead of reusing mDeviceIdRetriever.
    final String deviceId = new DeviceIdGenerator(new DeviceIdRetriever(this)).generate();
    return deviceId != null ? deviceId : "";
  }

  @Override
  public String getDeviceManufacturer() {

    return Build.MANUFACTURER;
  }

  @Override
  public String getDeviceName() {
    String deviceName = Build.MODEL;
    return deviceName != null ? deviceName : "";
  }

  @Override
  public String getHardwareMachine() {
    return Build.HARDWARE;
  }

  @Override
  public String getHardwareModel() {
    return Build.MODEL;
  }

  @Override
  public String getIMEI() {
    return StringHelper.emptyIfNull(mDeviceIdRetriever.getIMEI());
  }

  @Override
  public String getIMSI() {
    return StringHelper.emptyIfNull(mDeviceIdRetriever.getIMSI());
  }

  @Override
  public String getLibraryName() {

    return "analyticshere-sdk-android";
  }

  @Override
  public String getLocale() {
    Locale locale = Locale.getDefault();
    return locale != null ? locale.toString() : "";
  }

  @Override
  public String getMEID() {
    return StringHelper.emptyIfNull(mDeviceIdRetriever.getMEID());
  }

  @Override
  public String getMSISDN() {
    return StringHelper.emptyIfNull(mDeviceIdRetriever.getMSISDN());
  }

  @Override
  public synchronized NetworkReachibilityStatus getNetworkReachibilityStatus() {
    return mLastKnownReachibilityStatus;
  }

  @Override
  public String getOSVersion() {

    String osVersion = Build.VERSION.RELEASE;
    return osVersion != null ? osVersion : "";
  }

  @Override
  public String getProductBuild() {

    if (mPackageInfo != null) {
      int versionCode = mPackageInfo.versionCode;
      // A version code of zero or less is reported as unknown rather than as a number.
      if (versionCode > 0) {
        return String.valueOf(versionCode);
      }
    }

    return UNKNOWN_FIELD;
  }

  @Override
  public String getProductName() {
    if (mPackageInfo != null) {
      ApplicationInfo applicationInfo = mPackageInfo.applicationInfo;
      if (applicationInfo != null) {
        // The label is resolved through the package manager, so it may be a localized resource
        // string.
        CharSequence label = applicationInfo.loadLabel(getContext().getPackageManager());
        if (label != null) {
          return label.toString();
        }
      }
    }
    return UNKNOWN_FIELD;
  }

  @Override
  public String getProductNamespace() {

    if (mPackageInfo != null) {
      String packageName = mPackageInfo.packageName;
      if (packageName != null) {
        return packageName;
      }
    }
    return UNKNOWN_FIELD;
  }

  @Override
  public String getProductVersion() {

    if (mPackageInfo != null) {
      String versionName = mPackageInfo.versionName;
      if (versionName != null) {
        return versionName;
      }
    }
    return UNKNOWN_FIELD;
  }

  @Override
  public float getScreenDensity() {

    return mDisplayMetrics.density;
  }

  @Override
  public int getScreenHeight() {

    return mDisplayMetrics.heightPixels;
  }

  @Override
  public int getScreenWidth() {

    return mDisplayMetrics.widthPixels;
  }

  @Override
  public String getSystemName() {

    return "android";
  }

  @Override
  public String getTimezone() {
    return TimeZone.getDefault().getID();
  }

  @Override
  public int getTimezoneOffset() {
    // Converts milliseconds to seconds and includes any daylight-saving shift in effect now; e.g.
    // UTC+05:30 gives 19800000 ms, returned as 19800.
    return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
  }

  @Override
  public String getUUID() {
    // Returns a new random value on each call, so it cannot serve as a stable identifier.
    return UUID.randomUUID().toString();
  }

  @Override
  public boolean isRoaming() {

    NetworkInfo networkInfo = getNetworkInfo();
    // False both when no network info is available and when the network is not roaming.
    return networkInfo != null && networkInfo.isRoaming();
  }

  @Override
  public synchronized KeyValueStorage keyValueStorage() {
    // Synchronized so that concurrent first calls still create only one storage instance.
    if (mKeyValueStorage == null) {
      mKeyValueStorage = new KeyValueStorageImpl(app);
    }
    return mKeyValueStorage;
  }

  @Override
  public SegmentDatabaseMigrator segmentDatabaseMigrator() {
    // A new migrator is built on each call.
    return new SegmentDatabaseMigratorImpl(getContext());
  }

  @Override
  public boolean setAppLifecycleListener(AppLifecycleListener listener) {

    mAppLifecycleListener = listener;
    // The listener is always accepted, and passing null stops lifecycle forwarding.
    return true;
  }

  @Override
  public boolean isSegmentDatabaseMigrationSupported() {
    return true;
  }

  // Logging is disabled on this platform.

  @Override
  public void logDebug(String errorMessage) {}

  @Override
  public void logError(String errorMessage) {}

  @Override
  public void logInfo(String message) {}

  @Override
  public void logWarn(String warningMessage) {}
}
