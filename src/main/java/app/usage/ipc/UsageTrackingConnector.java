/*
 * Manages one binding to the remote usage-tracking service and makes both remote calls through it.
 * bind starts the connection, and the inner connection object stores the service proxy once the
 * binder checks out. getTrackers and reportUsage use that proxy and fall back to empty or error
 * results while none is set. The connection field marks a binding that is in progress or held,
 * while the service field is set only after a successful connect and cleared on disconnect.
 */
package app.usage.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import sdk.services.common.ServiceResult;
import sdk.services.common.tracking.TrackerType;
import sdk.services.client.binding.Connecting;
import sdk.services.client.binding.ServiceUtils;

import java.util.Arrays;
import java.util.EnumSet;

public class UsageTrackingConnector implements Connecting {
    public UsageTrackingService service;
    public UsageServiceConnection connection;
    public final Context context;

    public UsageTrackingConnector(Context context) {
        this.context = context;
    }

    @Override
    public void connect(ConnectionListener callback) {
        bind(callback);
    }

    /**
     * Returns an empty set, never null, when there is no service, when the reply bundle or its
     * tracker entry is missing or null, or when the remote call fails.
     */
    public synchronized EnumSet<TrackerType> getTrackers() {
        UsageTrackingService service = this.service;
        if (service != null) {
            try {
                Bundle data = ((UsageTrackingService.Stub.Proxy) service).getTrackerData();
                if (data == null || !data.containsKey("trackers.list")) {
                    return EnumSet.noneOf(TrackerType.class);
                }
                EnumSet<TrackerType> trackers = (EnumSet) data.getSerializable("trackers.list");
                return trackers != null ? trackers : EnumSet.noneOf(TrackerType.class);
            } catch (RemoteException e) {
            }
        }
        return EnumSet.noneOf(TrackerType.class);
    }

    @Override
    public synchronized void disconnect() {
        try {
            if (this.connection != null) {
                this.context.unbindService(this.connection);
            }
        } catch (Exception e) {
            return;
        } finally {
            // Runs even when unbinding throws, so a later bind starts a new binding.
            this.connection = null;
        }
    }

    public synchronized ServiceResult reportUsage(UsageTrackingListener listener, TrackerType... filter) {
        UsageTrackingService service = this.service;
        if (service != null) {
            try {
                Bundle args = new Bundle();
                // With no filter the bundle stays empty and no tracker list is sent. A filter
                // naming the same type twice collapses into a one-element set.
                if (!(filter == null || filter.length == 0)) {
                    args.putSerializable("trackers.list", EnumSet.copyOf(Arrays.asList(filter)));
                }
                // The service's integer reply is mapped to a ServiceResult; without a service, or
                // on a remote failure, the method gives GeneralError.
                return ServiceResult.fromCode(((UsageTrackingService.Stub.Proxy) service).registerListener(listener, args));
            } catch (RemoteException e) {
            }
        }
        return ServiceResult.GeneralError;
    }

    public final synchronized void clearService(UsageTrackingService service) {
        // Only the service this connector currently holds is cleared, so a disconnect reported for
        // a different service leaves the stored one in place; the binding is released either way.
        if (service != null && service.equals(this.service)) {
            this.service = null;
        }
        disconnect();
    }

    public final synchronized void bind(ConnectionListener callback) {
        if (this.connection == null) {
            try {
                Intent target = ServiceUtils.getServiceInfo(this.context).intent;
                target.setAction("com.here.services.UsageTracking");
                this.connection = new UsageServiceConnection(callback);
                if (!this.context.bindService(target, this.connection, 64)) {
                    throw new RuntimeException();
                }
            } catch (Exception e) {
                // Clearing the field lets a later bind try again.
                this.connection = null;
                callback.onConnectionFailed();
            }
        } else {
            // An existing connection is reported as connected at once, even if its service has not
            // arrived yet, so getTrackers may still return empty afterwards.
            callback.onConnected();
        }
    }

    public final synchronized void setService(UsageTrackingService service) {
        this.service = service;
    }

    public class UsageServiceConnection implements ServiceConnection {
        public UsageTrackingService service;
        public final ConnectionListener callback;

        public UsageServiceConnection(ConnectionListener callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (ServiceUtils.isInvalid(service)) {
                    throw new RemoteException("service is not available");
                }
                // Querying the descriptor makes a dead binder throw RemoteException here, sending
                // control to the unbind path before any proxy is stored.
                service.getInterfaceDescriptor();
                this.service = UsageTrackingService.Stub.asInterface(service);
                UsageTrackingConnector.this.setService(this.service);
                if (this.callback != null) {
                    this.callback.onConnected();
                }
            } catch (RemoteException e) {
                // Takes the connector's lock because bind and disconnect change the connection
                // field under that same lock.
                synchronized (UsageTrackingConnector.this) {
                    if (UsageTrackingConnector.this.connection != null) {
                        UsageTrackingConnector.this.context.unbindService(this);
                        UsageTrackingConnector.this.connection = null;
                    }
                }
                if (this.callback != null) {
                    this.callback.onConnectionFailed();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (this.service != null) {
                UsageTrackingConnector.this.clearService(this.service);
                this.service = null;
                if (this.callback != null) {
                    this.callback.onDisconnected();
                }
            }
        }
    }
}
