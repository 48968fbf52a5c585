/*
 * Manages one process-wide connection to a positioning client, gated by license checks:
 * getInstance returns null unless some feature is granted and two native libraries load. connect
 * builds credentials, options and an API map from the granted features, starts the client and
 * moves state to Connecting. The client reports back through onConnected, onDisconnected or
 * onConnectFailed. Those callbacks update state and notify weakly held listeners through
 * ListenerVisitor objects. setMode applies indoor modes as feature flags on the shared GPS
 * provider, and while connecting it queues the change in pendingAction for onConnected to replay.
 * Once connected, configureCollectors registers a listener that turns usage reports into analytics
 * events and forwards them to outputListener.
 */
package indoor.positioning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.here.android.mpa.common.LocationDataSourceHERE;
import com.nokia.maps.ApplicationContextImpl;
import com.nokia.maps.MapsEngine;
import com.nokia.maps.Version;
import com.nokia.maps.annotation.Internal;
import com.nokia.maps.n;
import com.nokia.maps.r;

import sdk.common.nativelib.ResourceHelper;
import app.util.DebugLog;
import positioning.client.common.FeatureFlags;
import positioning.client.common.usage.DownloadUsage;
import positioning.client.common.usage.PositioningUsage;
import positioning.client.api.Api;
import positioning.client.api.PositioningClient;
import positioning.client.api.PositioningClient.ClientCredentials;
import positioning.client.api.PositioningClient.ClientOptions;
import positioning.client.api.PositioningClient.SdkOptions;
import positioning.client.api.collector.CollectorApi;
import positioning.client.api.hd.HdApi;
import app.usage.UsageTrackingApi;
import app.usage.UsageTrackingModule;
import app.usage.UsageTrackingProvider;
import app.usage.ipc.UsageTrackingConnector;
import location.LocationServices;
import sdk.services.common.ServiceResult;
import sdk.services.common.tracking.TrackerType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for indoor positioning management.
 */
@Internal
public class IndoorPositionManager implements PositioningClient.ClientCallbacks, MapsEngine.n {
    /**
     * Holder of values for indoor position connection state.
     */
    public enum ConnectionState {
        /**
         * Disconnected.
         */
        NotConnected,

        /**
         * Connection is in progress.
         */
        Connecting,

        /**
         * Connected.
         */
        Connected
    }

    /**
     * Interface for listeners on position manager's service connection event.
     */
    public interface ConnectionListener {
        /**
         * Delivered through notifyListeners only when state actually changes to Connected, so a
         * repeated connect callback while already Connected delivers nothing.
         */
        void onConnected();
        /**
         * Delivered when a failure moves state out of Connecting or Connected into NotConnected; a
         * failure while already NotConnected is not reported to listeners.
         */
        void onConnectionFailed(PositioningClient.ConnectionError connectionError);
        /**
         * Delivered only on a change into NotConnected from onDisconnected; pendingAction and
         * serviceClient are already cleared when it runs.
         */
        void onDisconnected();
    }

    /**
     * Created lazily by getInstance under the class lock; it stays null while no feature is
     * granted or library loading fails, so a later call tries again.
     */
    public static volatile IndoorPositionManager instance;

    /**
     * Set by connect and cleared by onDisconnected and onConnectFailed, so readers must expect
     * null.
     */
    public PositioningClient serviceClient;
    /**
     * Holds at most one deferred action, stored by setMode while connecting. A later call replaces
     * the earlier one, onConnected runs it once, and onDisconnected drops it.
     */
    public Runnable pendingAction;

    public final Context context;
    /**
     * Receives each usage report after it is logged; the usage listener casts it to
     * UsageEventForwarder, so any other implementation stored here throws ClassCastException
     * there.
     */
    public UsageTrackingApi.Options outputListener;

    /**
     * Changed through setState, which notifies only on a real change, except in connect, which
     * assigns Connecting directly.
     */
    public ConnectionState state = ConnectionState.NotConnected;

    /**
     * Weak references, so registering a listener does not keep it alive; entries whose referent
     * was collected are pruned by removeListener and notifyListeners.
     */
    public final List<WeakReference<ConnectionListener>> listeners = new ArrayList<>();

    /**
     * Flags removed from the computed feature mask, but only when Version.b() is true.
     */
    @Internal
    public static volatile long blockedFeatures = FeatureFlags.None.value;
    /**
     * Flags forced into the feature mask after blockedFeatures is removed, so a flag in both ends
     * up set; also applied only when Version.b() is true.
     */
    @Internal
    public static volatile long allowedFeatures = FeatureFlags.None.value;

    /**
     * Interface for connection options provider.
     */
    public interface ConnectionOptions {
        /**
         * Application identifier.
         *
         * @return Application identifier.
         */
        String getAppIdOverride();

        /**
         * Whether SD crowdsourcing should be disabled.
         *
         * @return SD crowdsourcing disabled.
         */
        boolean isSdCrowdsourcingDisabled();

        /**
         * Whether HD crowdsourcing should be disabled.
         *
         * @return HD crowdsourcing disabled.
         */
        boolean isHdCrowdsourcingDisabled();
    }

    public IndoorPositionManager(Context context) {
        // A null context is rejected here because connect and setMode's draft check read this
        // field.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        checkDraftAccess(this.context);
    }

    @Override
    public void onApiUpdate(Api<? extends Api.Spec> apis) {
        Object[] objectArray = new Object[1];
        objectArray[0] = apis;
    }

    /**
     * A static method to obtain an instance of this class.
     *
     * @param context
     *          Android context.
     * @return
     *          Instance of this class, or null if no positioning feature is licensed.
     */
    public static synchronized IndoorPositionManager getInstance(Context context) {
        // Runs on every call, even after instance exists, so the method returns null again
        // whenever the feature mask becomes empty; callers must handle null.
        if (computeFeatureMask() == FeatureFlags.None.value) {
            return null;
        }

        if (instance == null) {
            boolean loaded = true;
            // Both libraries must load. Any exception leaves loaded false, so no instance is
            // stored and the next call retries the load.
            try {
                ResourceHelper.loadLibrary(context, "GiPStech");
                ResourceHelper.loadLibrary(context, "posclient");
            } catch (Exception e) {
                Object[] objectArray = new Object[1];
                objectArray[0] = e;
                loaded = false;
            }

            // if library loaded create object
            if (loaded) {
                instance = new IndoorPositionManager(context);
            }
        }

        return instance;
    }

    /**
     * Add a listener for connection events.
     * Should be called to listen for service connection.
     */
    @Internal
    public synchronized void addListener(ConnectionListener listener) {
        // Null is ignored rather than stored.
        if (listener == null) {
            return;
        }

        // Removing first keeps at most one entry per listener (by equals), so adding the same
        // listener twice still notifies it only once.
        removeListener(listener);
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes given listener for connection completion event.
     */
    @Internal
    public synchronized boolean removeListener(ConnectionListener listener) {
        boolean removed = false;
        // Walks until the first match and prunes cleared references it passes; cleared entries
        // after the match stay until a later pass.
        Iterator<WeakReference<ConnectionListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ConnectionListener current = iterator.next().get();
            if (current == null) {
                iterator.remove();
            } else if (current.equals(listener)) {
                iterator.remove();
                removed = true;
                break;
            }
        }

        // True only if a live entry equal to listener was found and removed.
        return removed;
    }

    /**
     * Whether the given manager is connected or connecting and the HD service is available.
     *
     * @return If the HD service is available.
     */
    public static boolean isReady(IndoorPositionManager manager) {
        // Same test as hasHdService. It is already true while Connecting, before the client has
        // finished connecting.
        return manager.isConnectedOrConnecting() && HdApi.service != null;
    }

    /**
     * Whether the given manager is connected or connecting and the location service is available.
     *
     * @return If the location service is available.
     */
    public static boolean isRadioMapReady(IndoorPositionManager manager) {
        // Delegates to hasRadioMapService, which also requires LocationServices.gpsProvider to be
        // set.
        return manager.hasRadioMapService();
    }

    public static long computeFeatureMask() {
        // Starts empty and ORs in one flag group per granted feature id. Several grants share
        // flags such as RadioMapDownloadApi, and OR keeps each of them set only once.
        long featureMask = FeatureFlags.None.value;

        // A fresh FeatureChecker per query, because its granted field keeps the last answer it
        // received.
        if (new FeatureChecker().isFeatureGranted(35)) {
            featureMask |= FeatureFlags.Online.value + FeatureFlags.Cache.value;
        }

        if (new FeatureChecker().isFeatureGranted(37)) {
            featureMask |= FeatureFlags.Offline.value + FeatureFlags.RadioMapDownload.value + FeatureFlags.RadioMapDownloadApi.value;
        }

        if (new FeatureChecker().isFeatureGranted(38)) {
            featureMask |= FeatureFlags.HighAccuracy.value + FeatureFlags.RadioMapDownload.value + FeatureFlags.RadioMapDownloadApi.value + FeatureFlags.Online.value + FeatureFlags.Cache.value + FeatureFlags.SensorFusion.value;
        }

        if (new FeatureChecker().isFeatureGranted(39)) {
            featureMask |= FeatureFlags.HighAccuracyCustom.value + FeatureFlags.RadioMapDownload.value + FeatureFlags.RadioMapDownloadApi.value + FeatureFlags.Online.value + FeatureFlags.Cache.value + FeatureFlags.SensorFusion.value;
        }

        if (new FeatureChecker().isFeatureGranted(40)) {
            featureMask |= FeatureFlags.Collector.value;
        }

        if (new FeatureChecker().isFeatureGranted(36)) {
            featureMask |= FeatureFlags.RadioMapDownloadApi.value;
        }

        if (new FeatureChecker().isFeatureGranted(60)) {
            featureMask |= FeatureFlags.RadioMapDownloadApi.value;
        }

        // Blocked flags are removed first and allowed flags added second; for example,
        // Online|Cache with Cache blocked and Collector allowed becomes Online|Collector.
        if (Version.b()) {
            featureMask &= ~blockedFeatures;
            featureMask |= allowedFeatures;
        }

        return featureMask;
    }

    public static boolean hasActiveMode() {
        // Active mode means something beyond collection: an empty mask or a mask of exactly
        // Collector gives false, while Collector together with any other flag gives true.
        boolean hasActiveMode = true;

        long featureMask = computeFeatureMask();
        if ((featureMask == FeatureFlags.None.value) || (featureMask == FeatureFlags.Collector.value)) {
            hasActiveMode = false;
        }

        return hasActiveMode;
    }

    public final boolean isConnectedOrConnecting() {
        // Connecting counts here, so code gated on this can run before the client has actually
        // connected.
        return isServiceReady() || isConnecting();
    }

    @Internal
    public boolean isConnectedState() {
        // Unlike isConnectedOrConnecting, this reads only the state field and does not ask the
        // client connection.
        return state == ConnectionState.Connected || isConnecting();
    }

    public final boolean hasRadioMapService() {
        return isConnectedOrConnecting() && LocationServices.gpsProvider != null;
    }

    public final boolean hasHdService() {
        return isConnectedOrConnecting() && HdApi.service != null;
    }

    @Internal
    public boolean isConnecting() {
        return state == ConnectionState.Connecting;
    }

    public final boolean isServiceReady() {
        // Reads the field once, so the null check and isConnected use the same client even if a
        // callback clears the field meanwhile.
        PositioningClient client = serviceClient;
        return client != null && client.connection.isConnected();
    }

    /**
     * Whether advanced positioning properties are licensed.
     *
     * @return If advanced positioning properties are licensed.
     */
    public static boolean isAutomaticLicensed() {
        // Automatic mode needs either the private or the community feature.
        return hasPrivateFeature() || hasCommunityFeature();
    }

    /**
     * Whether has offline positioning feature.
     *
     * @return If has offline positioning feature.
     */
    public static boolean hasOfflineFeature() {
        // Each feature query builds a new FeatureChecker, so results are not cached and reflect
        // the license at call time.
        return new FeatureChecker().isFeatureGranted(37);
    }

    /**
     * Whether has online positioning feature.
     *
     * @return If has online positioning feature.
     */
    public static boolean hasOnlineFeature() {
        return new FeatureChecker().isFeatureGranted(35);
    }

    /**
     * Whether has private indoor feature.
     *
     * @return If has private indoor feature.
     */
    public static boolean hasPrivateFeature() {
        return new FeatureChecker().isFeatureGranted(39);
    }


    /**
     * Whether has open community feature.
     *
     * @return If has open community feature.
     */
    public static boolean hasCommunityFeature() {
        return new FeatureChecker().isFeatureGranted(38);
    }

    /**
     * Whether has indoor radio map feature.
     *
     * @return If has indoor radio map feature.
     */
    public static boolean hasRadioMapFeature() {
        return new FeatureChecker().isFeatureGranted(36);
    }

    /**
     * Whether has indoor radio map API feature.
     *
     * @return If has indoor radio map API feature.
     */
    public static boolean hasRadioMapApiFeature() {
        return new FeatureChecker().isFeatureGranted(60);
    }

    // connects the positioning client with the licensed features and the given options
    public void connect(final ConnectionOptions options) {
        // Returns early only when the client reports connected. While merely Connecting, a new
        // call builds and starts another client in place of the current one.
        if (isServiceReady()) return;

        // The calling thread gets a Looper prepared if it has none, before the client is created
        // on it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Starts from default SdkOptions; the crowdsourcing options below only set flags on it.
        SdkOptions sdkOptions = new SdkOptions();
        Map<Api<? >, Object> apiMap = new HashMap<>();

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // add credentials
        ClientCredentials clientCredentials = new ClientCredentials(null);

        // create configuration
        ClientOptions clientOptions = new ClientOptions(computeFeatureMask());

        // register the required apis
        if (LocationServices.serviceFactory == null) {
            // Each required API factory must already be set in its static field; a null one aborts
            // connect with IllegalArgumentException before any client or state change.
            throw new IllegalArgumentException("api is null");
        }
        apiMap.put(LocationServices.serviceFactory, null);

        if (UsageTrackingModule.trackerFactory == null) {
            throw new IllegalArgumentException("api is null");
        }
        apiMap.put(UsageTrackingModule.trackerFactory, null);

        // The HD API is registered only when the offline, radio map or radio map API feature is
        // granted.
        if (hasOfflineFeature() || hasRadioMapFeature() || hasRadioMapApiFeature()) {
            if (HdApi.api == null) {
                throw new IllegalArgumentException("api is null");
            }
            apiMap.put(HdApi.api, null);
        }

        // collector
        if (CollectorApi.api == null) {
            throw new IllegalArgumentException("api is null");
        }
        apiMap.put(CollectorApi.api, null);

        // With the private feature, the app id override is set unless the manifest flag read below
        // says true. That flag is only read when the community feature is also granted.
        if (hasPrivateFeature()) {
            final Context context = this.context;
            boolean useLicenseIdForPublicRm = false;
            if (hasCommunityFeature()) {
                try {
                    // If the package is not found, the exception is swallowed and
                    // useLicenseIdForPublicRm stays false.
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (info != null && info.metaData != null) {
                        // A String value goes through Boolean.parseBoolean, so only "true" in any
                        // letter case counts. A Boolean is used as is, and a missing key or any
                        // other type leaves false.
                        Object resourceId = info.metaData.get("com.here.location.force_public_rm");
                        if (resourceId instanceof String) {
                            useLicenseIdForPublicRm = Boolean.parseBoolean((String) resourceId);
                        } else if (resourceId instanceof Boolean) {
                            useLicenseIdForPublicRm = (Boolean) resourceId;
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if (!useLicenseIdForPublicRm) {
                // An override from options wins; otherwise the app id from ApplicationContextImpl
                // becomes the override.
                String appId = options.getAppIdOverride();
                if (appId != null) {
                    clientCredentials.appIdOverride = appId;
                    Object[] objectArray = new Object[1];
                    objectArray[0] = clientCredentials.appIdOverride;
                } else {
                    clientCredentials.appIdOverride = ApplicationContextImpl.getAppId();
                    Object[] objectArray = new Object[1];
                    objectArray[0] = clientCredentials.appIdOverride;
                }
            }
        }

        // Disabling either kind of crowdsourcing only sets a flag on sdkOptions, which reaches the
        // client through the option list.
        if (options.isSdCrowdsourcingDisabled()) {
            sdkOptions = new SdkOptions();
            Object[] objectArray = new Object[1];
            objectArray[0] = options.isSdCrowdsourcingDisabled();
            sdkOptions.sdCrowdsourcingDisabled = true;
        }

        if (options.isHdCrowdsourcingDisabled()) {
            Object[] objectArray = new Object[1];
            objectArray[0] = options.isHdCrowdsourcingDisabled();
            sdkOptions.hdCrowdsourcingDisabled = true;
        }

        // The app id and token are always set, whatever appIdOverride holds.
        clientCredentials.appId = ApplicationContextImpl.getAppId();
        clientCredentials.appToken = ApplicationContextImpl.getAppToken();

        // The option list is credentials, SDK options, then client options; client options are
        // appended last, after the checks below may have changed them.
        List<Object> list = new ArrayList<>();
        list.add(clientCredentials);
        list.add(sdkOptions);

        // Whether the license mask asks for SD (Collector) or HD (HDWifiCollector) crowdsourcing.
        // If that conflicts with a disabled collection flag in sdkOptions, connect throws
        // IllegalArgumentException instead of starting.
        final boolean sdCrowdsourcing = (clientOptions.featureMask & FeatureFlags.Collector.value) != 0;
        final boolean hdCrowdsourcing = (clientOptions.featureMask & FeatureFlags.HDWifiCollector.value) != 0;

        if (sdkOptions.sdCollectionDisabled && sdCrowdsourcing) {
            throw new IllegalArgumentException("SD crowdsourcing is disabled by Options, but enabled by SdkOptions");
        } else if (sdkOptions.hdCollectionDisabled && hdCrowdsourcing) {
            throw new IllegalArgumentException("HD crowdsourcing is disabled by Options, but enabled by SdkOptions");
        } else {
            // With no conflict, disabled collection is applied to clientOptions through both the
            // setter and the field.
            if (sdkOptions.sdCollectionDisabled) {
                clientOptions.setSDEnabled(false);
                clientOptions.sdEnabled = false;
            }
            if (sdkOptions.hdCollectionDisabled) {
                clientOptions.setHDEnabled(false);
                clientOptions.hdEnabled = false;
            }
        }

        list.add(clientOptions);

        // The manager itself is passed as the callbacks object, so this client reports to
        // onConnected, onDisconnected and onConnectFailed here.
        serviceClient = new PositioningClient(context, list, this, apiMap, null);
        // Assigned directly, so listeners get no event for Connecting. It is set before start, so
        // a callback fired during start is not overwritten afterwards.
        state = ConnectionState.Connecting;
        serviceClient.connection.start();
    }

    /**
     * Passes the inverted flag as tracking-disabled option to the underlying client.
     */
    @Override
    public void a(boolean trackEnabled) {
        // invert trackingEnabled flag
        boolean trackDisabled = !trackEnabled;
        Object[] objectArray = new Object[1];
        objectArray[0] = trackDisabled;
        // Applied only to a connected client; a change made while not connected is dropped and not
        // replayed on a later connect.
        if (isServiceReady()) {
            PositioningClient client = serviceClient;
            // A fresh SdkOptions carrying only the tracking flag is sent as an update.
            SdkOptions sdkOptions = new SdkOptions();
            sdkOptions.setTrackingDisabled(trackDisabled);
            client.connection.updateOptions(sdkOptions);
        }
    }

    @Override
    public synchronized void onConnected() {
        // Collectors are configured before state changes, while it is still Connecting, so
        // configureCollectors' connected-or-connecting check passes.
        configureCollectors();

        // call onConnected methods when connection is complete
        setState(ConnectionState.Connected, new ConnectedNotifier());

        // The pending action runs only after state is Connected, so a queued setMode sees
        // isConnecting false and applies the mode instead of queuing itself again. The field is
        // cleared before running so the action runs once.
        Runnable oldRequest = pendingAction;
        if (oldRequest != null) {
            pendingAction = null;
            oldRequest.run();
        }
    }

    @Override
    public synchronized void onDisconnected() {
        // The queued mode change and the client are dropped first, so isServiceReady is already
        // false when listeners hear of the disconnect.
        pendingAction = null;
        serviceClient = null;
        setState(ConnectionState.NotConnected, new DisconnectedNotifier());
    }

    @Override
    public void onConnectFailed(PositioningClient.ConnectionError connectionError) {
        Object[] objectArray = new Object[1];
        objectArray[0] = connectionError;

        // pendingAction is kept here, so a later successful connect still runs it.
        serviceClient = null;
        setState(ConnectionState.NotConnected, new FailedNotifier(connectionError));
    }

    public final void configureCollectors() {
        // Needs the manager connected or connecting and a shared tracker; otherwise no usage
        // listener is registered.
        if (!(isConnectedOrConnecting() && UsageTrackingModule.sharedTracker != null)) {
            return;
        }

        // check if there is any tracker for this client
        UsageTrackingConnector trackerConnector = ((UsageTrackingProvider) UsageTrackingModule.sharedTracker).getConnector(serviceClient);
        // Nothing is registered when this client has no connector or no tracked types.
        if (trackerConnector == null) {
            return;
        }
        EnumSet<TrackerType> trackedTypes = trackerConnector.getTrackers();
        if (trackedTypes.isEmpty()) {
            return;
        }

        // Anonymous listener that turns each usage report into an analytics event sent through
        // n.a(), then hands the raw report to outputListener.
        UsageTrackingApi.Options usageListener = new UsageTrackingApi.Options() {
            @Override
            public void onPositioningUsage(PositioningUsage val) {
                IndoorPositionManager.getTag();
                Object[] objectArray = new Object[1];
                objectArray[0] = val.toString();

                r analyticsRouter = n.a();

                // Positioning event names start with "positioning" and a dash. Each known type
                // passes two more name parts to DebugLog.append with callId, for example "offline"
                // and "common_indoor" for type 132, and the builder's text becomes source.
                StringBuilder callId = new StringBuilder("positioning");
                String source = null;

                // event name
                callId.append("-");
                switch(val.type) {
                    case 111:
                        DebugLog.append(callId, "online", "-", "outdoor");
                        source = callId.toString();
                        break;

                    case 131:
                        DebugLog.append(callId, "offline", "-", "outdoor");
                        source = callId.toString();
                        break;

                    case 132:
                        DebugLog.append(callId, "offline", "-", "common_indoor");
                        source = callId.toString();
                        break;

                    case 133:
                        DebugLog.append(callId, "offline", "-", "private_indoor");
                        source = callId.toString();
                        break;

                    case 134:
                        DebugLog.append(callId, "offline", "-", "hybrid_indoor");
                        source = callId.toString();
                        break;

                    case 121:
                        DebugLog.append(callId, "hybrid", "-", "outdoor");
                        source = callId.toString();
                        break;

                    // An unknown type leaves source null, and the event is still sent with that
                    // null name.
                    default:
                        Object[] objectArray1 = new Object[1];
                        objectArray1[0] = val.type;
                        break;
                }

                // event parameters
                Bundle param = new Bundle();

                // Only positive counters become event parameters, so zero counts are left out
                // rather than sent as 0.
                if (val.updates > 0) {
                    param.putLong("updates", val.updates);
                }
                if (val.errorCount > 0) {
                    param.putLong("errorCount", val.errorCount);
                }
                if (val.fallbacks > 0) {
                    param.putLong("fallbacks", val.fallbacks);
                }
                if (val.estimates > 0) {
                    param.putLong("estimates", val.estimates);
                }
                if (val.externals > 0) {
                    param.putLong("externals", val.externals);
                }
                if (val.buildingAwareCount > 0) {
                    param.putLong("buildingAwareCount", val.buildingAwareCount);
                }
                if (val.floorAwareCount > 0) {
                    param.putLong("floorAwareCount", val.floorAwareCount);
                }
                if (val.cellBasedCount > 0) {
                    param.putLong("cellBasedCount", val.cellBasedCount);
                }
                if (val.wlanBasedCount > 0) {
                    param.putLong("wlanBasedCount", val.wlanBasedCount);
                }
                if (val.bleBasedCount > 0) {
                    param.putLong("bleBasedCount", val.bleBasedCount);
                }
                if (val.onlineCount > 0) {
                    param.putLong("onlineCount", val.onlineCount);
                }

                // send event to log
                analyticsRouter.a(source, param);

                // Forwarded only when a listener is set, and only after the analytics event has
                // been sent.
                UsageTrackingApi.Options listener = IndoorPositionManager.this.outputListener;
                if (listener != null) {
                    ((UsageEventForwarder) listener).onPositioningUsage(val);
                }
            }

            @Override
            public void onDownloadUsage(DownloadUsage val) {
                IndoorPositionManager.getTag();
                Object[] objectArray = new Object[1];
                objectArray[0] = val.toString();

                r analyticsRouter = n.a();

                // Download event names have no prefix; the builder starts empty.
                StringBuilder callId = new StringBuilder();
                String source = null;

                // event name
                switch(val.type) {
                    case 211:
                        DebugLog.append(callId, "odnp_rm_demand", "-", "outdoor");
                        source = callId.toString();
                        break;

                    case 212:
                        DebugLog.append(callId, "odnp_rm_demand", "-", "common_indoor");
                        source = callId.toString();
                        break;

                    case 213:
                        DebugLog.append(callId, "odnp_rm_demand", "-", "private_indoor");
                        source = callId.toString();
                        break;

                    case 221:
                        DebugLog.append(callId, "odnp_rm_manual", "-", "outdoor");
                        source = callId.toString();
                        break;

                    case 222:
                        DebugLog.append(callId, "odnp_rm_manual", "-", "common_indoor");
                        source = callId.toString();
                        break;

                    case 223:
                        DebugLog.append(callId, "odnp_rm_manual", "-", "private_indoor");
                        source = callId.toString();
                        break;

                    // As above, an unknown type sends the event with a null name.
                    default:
                        Object[] objectArray1 = new Object[1];
                        objectArray1[0] = val.type;
                        break;
                }

                // event parameters
                Bundle param = new Bundle();

                // The same rule applies here: only positive counts are included.
                if (val.errors > 0) {
                    param.putLong("errors", val.errors);
                }
                if (val.downloadCount > 0) {
                    param.putLong("downloadCount", val.downloadCount);
                }
                if (val.downloadFileSize > 0) {
                    param.putLong("downloadFileSize", val.downloadFileSize);
                }

                // send event to log
                analyticsRouter.a(source, param);

                UsageTrackingApi.Options listener = IndoorPositionManager.this.outputListener;
                if (listener != null) {
                    ((UsageEventForwarder) listener).onDownloadUsage(val);
                }
            }
        };

        // configure sender to use given listener
        ServiceResult usageResult = ServiceResult.GeneralError;
        // The tracked types from the first connector lookup are reused, but the connector is
        // fetched again; if that second lookup returns null, usageResult keeps GeneralError.
        TrackerType[] usageTypes = trackedTypes.toArray(new TrackerType[0]);
        UsageTrackingConnector connector = ((UsageTrackingProvider) UsageTrackingModule.sharedTracker).getConnector(serviceClient);
        if (connector != null) {
            usageResult = connector.reportUsage(new UsageTrackingProvider.TrackerListener(usageListener),
                    usageTypes);
        }

        // A result other than Ok is not retried or reported to listeners.
        if (usageResult != ServiceResult.Ok) {
            Object[] objectArray = new Object[1];
            objectArray[0] = usageResult.toString();
        }

    }

    public final void setState(ConnectionState newState, ListenerVisitor visitor) {
        // Only a real change is applied and broadcast. Setting the current state again neither
        // updates nor notifies, and a null visitor changes state silently.
        if (state != newState) {
            state = newState;
            if (visitor != null) {
                notifyListeners(visitor);
            }
        }
    }

    public final void notifyListeners(ListenerVisitor visitor) {
        // Copies the list under the lock and calls listeners outside this method's own
        // synchronized blocks, so a listener may add or remove listeners during its callback
        // without breaking iteration.
        List<WeakReference<ConnectionListener>> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }

        // Cleared references are collected during the pass and removed afterwards; removeAll
        // matches those same WeakReference objects.
        List<WeakReference<ConnectionListener>> stale = new ArrayList<>();
        for (WeakReference<ConnectionListener> current : copy) {
            ConnectionListener listener = current.get();
            if (listener == null) {
                stale.add(current);
            } else {
                visitor.accept(listener);
            }
        }

        synchronized (this) {
            listeners.removeAll(stale);
        }
    }

    // checks whether this device's Android id is listed in the draft access meta-data resource
    public static boolean checkDraftAccess(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // The meta-data holds a string-array resource id, and -1 marks a missing entry.
                int resourceId = info.metaData.getInt("com.here.location.indoor_draft_access", -1);
                if (resourceId != -1) {
                    String[] allowedDeviceIds = context.getResources().getStringArray(resourceId);

                    // A null array or a list longer than 10 ids is refused outright.
                    if (allowedDeviceIds == null || allowedDeviceIds.length > 10) {
                        return false;
                    }

                    // The list is compared against this device's ANDROID_ID setting; a null id or
                    // no exact match gives false.
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId == null) {
                        return false;
                    }

                    for (String id : allowedDeviceIds) {
                        if (androidId.equals(id)) {
                            return true;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Adapter for ApplicationContextImpl's check callback: b() marks the feature granted and a()
     * marks it denied.
     */
    public static class FeatureChecker implements ApplicationContextImpl.c_2 {
        public boolean granted;

        /**
         * Returns granted as it stands when check returns, so the answer reflects only a callback
         * made during check; with none, a new checker reports false.
         */
        public boolean isFeatureGranted(int feature) {
            ApplicationContextImpl.getInstance().check(feature, this);
            return granted;
        }

        @Override
        public void b() {
            this.granted = true;
        }

        @Override
        public void a() {
            this.granted = false;
        }
    }

    /**
     * Interface for a generic listener visitor.
     */
    public interface ListenerVisitor {
        /**
         * Called once per live listener by notifyListeners.
         */
        void accept(ConnectionListener listener);
    }

    /**
     * Set the new positioning mode.
     *
     * @param mode
     *          Selected indoor positioning mode.
     * @return operation result
     */
    public LocationDataSourceHERE.IndoorPositioningModeSetResult setMode(
            final LocationDataSourceHERE.IndoorPositioningMode mode) {
        // Nothing can change without a connected or connecting manager and a GPS provider, so the
        // result is INTERNAL_ERROR.
        if (!hasRadioMapService()) {
            return LocationDataSourceHERE.IndoorPositioningModeSetResult.INTERNAL_ERROR;
        }

        // check if licensing and rights allow requested mode
        switch (mode) {
            // COMMUNITY needs the community feature, PRIVATE the private one, and AUTOMATIC either
            // of them.
            case COMMUNITY:
                if (!hasCommunityFeature()) {
                    return LocationDataSourceHERE.IndoorPositioningModeSetResult.FEATURE_NOT_LICENSED;
                }
                break;
            case PRIVATE:
                if (!hasPrivateFeature()) {
                    return LocationDataSourceHERE.IndoorPositioningModeSetResult.FEATURE_NOT_LICENSED;
                }
                break;
            case AUTOMATIC:
                if (!isAutomaticLicensed()) {
                    return LocationDataSourceHERE.IndoorPositioningModeSetResult.FEATURE_NOT_LICENSED;
                }
                break;
            // DRAFT also needs this device listed by checkDraftAccess, and a refusal is reported
            // as MODE_NOT_ALLOWED rather than FEATURE_NOT_LICENSED.
            case DRAFT:
                if (!isAutomaticLicensed() || !checkDraftAccess(context)) {
                    return LocationDataSourceHERE.IndoorPositioningModeSetResult.MODE_NOT_ALLOWED;
                }
                break;
            // NONE and any other mode cannot be set.
            default:
                return LocationDataSourceHERE.IndoorPositioningModeSetResult.MODE_NOT_ALLOWED;
        }

        // check if service is in connected state
        if (isConnecting()) {
            // Checked again under the lock because onConnected is synchronized: either the action
            // is stored before onConnected reads it, or state is already Connected and the mode is
            // applied now.
            synchronized (this) {
                if (isConnecting()) {
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            IndoorPositionManager.this.setMode(mode);
                        }
                    };
                    // PENDING means the stored action calls setMode again from onConnected, and
                    // that later result is not returned to anyone.
                    return LocationDataSourceHERE.IndoorPositioningModeSetResult.PENDING;
                }

                // else go on and change the mode now
            }
        }

        // No flags are touched when the provider already reports the requested mode.
        if (getMode() == mode) {
            Object[] objectArray = new Object[1];
            objectArray[0] = mode;
            return LocationDataSourceHERE.IndoorPositioningModeSetResult.OK;
        }

        // For each mode, competing flags are cleared before the chosen one is set.
        switch (mode) {
            case COMMUNITY:
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyDraft, false);
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyCustom, false);
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracy, true);
                break;
            case PRIVATE:
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyDraft, false);
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracy, false);
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyCustom, true);
                break;
            case AUTOMATIC:
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyDraft, false);
                // AUTOMATIC enables each flag only as licensed; with only the private feature
                // granted, getMode afterwards reports PRIVATE, not AUTOMATIC.
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyCustom, hasPrivateFeature());
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracy, hasCommunityFeature());
                break;
            case DRAFT:
                // DRAFT only adds its own flag and leaves the others alone; getMode checks the
                // draft flag first, so it still reports DRAFT.
                LocationServices.gpsProvider.setFeature(serviceClient, FeatureFlags.HighAccuracyDraft, true);
                break;
            default:
                break; // ignored
        }

        return LocationDataSourceHERE.IndoorPositioningModeSetResult.OK;
    }

    /**
     * Get current indoor positioning mode.
     *
     * @return
     *          Current indoor positioning mode.
     */
    public LocationDataSourceHERE.IndoorPositioningMode getMode() {
        // Without a radio map service the result is NONE, the same as when no high-accuracy flag
        // is set.
        if (!hasRadioMapService()) {
            return LocationDataSourceHERE.IndoorPositioningMode.NONE;
        }

        final int mask = LocationServices.gpsProvider.getFeatures(serviceClient);
        Object[] objectArray = new Object[1];
        objectArray[0] = mask;

        // The draft flag wins over all other flags.
        if (FeatureFlags.isSet(mask, FeatureFlags.HighAccuracyDraft)) {
            return LocationDataSourceHERE.IndoorPositioningMode.DRAFT;
        }
        // The two remaining flags decide the mode: both set gives AUTOMATIC, only
        // HighAccuracyCustom gives PRIVATE, only HighAccuracy gives COMMUNITY, and neither gives
        // NONE.
        final boolean hasPrivateFeature = FeatureFlags.isSet(mask, FeatureFlags.HighAccuracyCustom);
        final boolean hasCommunityFeature = FeatureFlags.isSet(mask, FeatureFlags.HighAccuracy);
        if (hasPrivateFeature) {
            if (hasCommunityFeature) {
                return LocationDataSourceHERE.IndoorPositioningMode.AUTOMATIC;
            } else {
                return LocationDataSourceHERE.IndoorPositioningMode.PRIVATE;
            }
        } else {
            if (hasCommunityFeature) {
                return LocationDataSourceHERE.IndoorPositioningMode.COMMUNITY;
            } else {
                return LocationDataSourceHERE.IndoorPositioningMode.NONE;
            }
        }
    }

    public static String getTag() {
        return "a";
    }
}
