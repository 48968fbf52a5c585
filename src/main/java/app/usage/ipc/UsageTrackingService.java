/*
 * Client-side binder interface for the remote usage-tracking service, offering two calls: fetching
 * tracker data as a bundle, and registering a listener with optional settings. asInterface uses a
 * same-process implementation when the binder has one. Otherwise it wraps the binder in a Proxy
 * that marshals each call into a parcel transaction.
 */
package app.usage.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UsageTrackingService extends IInterface {

    abstract class Stub extends Binder implements UsageTrackingService {
        private static final String DESCRIPTOR = "com.here.services.positioning.analytics.internal.IUsageTrackingClient";
        static final int TRANSACTION_getTrackerData = 1;
        static final int TRANSACTION_registerListener = 2;

        public static UsageTrackingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process implementation registered under the descriptor is used directly, with
            // no parcel marshalling.
            if (iin != null && iin instanceof UsageTrackingService) {
                return (UsageTrackingService) iin;
            }
            return new Proxy(obj);
        }

        public static UsageTrackingService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static class Proxy implements UsageTrackingService {
            public static UsageTrackingService sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public Bundle getTrackerData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // When the transaction is not handled and a default implementation has been
                    // set, the call is delegated to it instead of reading a reply.
                    if (!this.remote.transact(TRANSACTION_getTrackerData, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return ((Proxy) sDefaultImpl).getTrackerData();
                    }
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public int registerListener(UsageTrackingListener listener, Bundle settings) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder is sent so the service can call back into it; a null
                    // listener is written as a null binder.
                    IBinder iBinder = listener != null ? listener.asBinder() : null;
                    _data.writeStrongBinder(iBinder);
                    // A leading 1 or 0 tells the receiver whether a settings bundle follows, the
                    // same convention the listener stub reads for events.
                    if (settings != null) {
                        _data.writeInt(1);
                        settings.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(TRANSACTION_registerListener, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return ((Proxy) sDefaultImpl).registerListener(listener, settings);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels are recycled in the finally block, whether the call returns or
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
