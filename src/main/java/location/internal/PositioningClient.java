/*
 * Client side of a Binder interface for the remote positioning service. asInterface picks either a
 * direct object or a Proxy. Each Proxy call writes the interface token and its arguments into a
 * fresh Parcel, sends a numbered transaction and decodes the reply. When transact reports the call
 * as unhandled and a defaultImpl exists, the call is redirected there. Every obtained Parcel is
 * recycled in a finally block.
 */
package location.internal;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PositioningClient extends IInterface {

    abstract class Stub extends Binder implements PositioningClient {

        public Stub() {
        }

        public static PositioningClient asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.here.services.location.internal.IPositioningClient");
                // Within the same process, queryLocalInterface returns the implementing object,
                // which is used directly; otherwise each call to asInterface creates a new Proxy.
                return localInterface != null && localInterface instanceof PositioningClient ? (PositioningClient) localInterface : new PositioningClient.Stub.Proxy(binder);
            }
        }

        public static PositioningClient getDefaultImpl() {
            return PositioningClient.Stub.Proxy.defaultImpl;
        }

        public static class Proxy implements PositioningClient {

            public IBinder remote;
            /**
             * Fallback shared by all proxies and consulted only when transact returns false; it
             * starts as null.
             */
            public static PositioningClient defaultImpl;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Returns the Location the remote wrote into the reply, or null when it sent none.
             */
            public Location getLastLocation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Location location;

                try {
                    data.writeInterfaceToken("com.here.services.location.internal.IPositioningClient");
                    // The transaction codes are a contract with the remote side: 7 here, and 2, 6,
                    // 9 and 11 below, must match the service's numbering.
                    boolean handled = this.remote.transact(7, data, reply, 0);
                    if (!handled && PositioningClient.Stub.getDefaultImpl() != null) {
                        return ((Proxy) defaultImpl).getLastLocation();
                    }

                    // readException rethrows any exception the remote side wrote into the reply,
                    // before any result is read.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        location = Location.CREATOR.createFromParcel(reply);
                        return location;
                    }

                    location = null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return location;
            }

            /**
             * Returns whether the remote accepted the request, or throws if the remote reported an
             * exception.
             */
            public boolean requestLocationUpdates(Bundle extras, PositionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.here.services.location.internal.IPositioningClient");
                    // The Bundle is written as a presence flag followed by its contents, mirroring
                    // how PositionListener.Stub reads its parcelables.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    // The listener travels as a strong binder so the remote side can call it back;
                    // null is written when there is no listener.
                    data.writeStrongBinder(listenerBinder);
                    boolean handled = this.remote.transact(2, data, reply, 0);
                    if (!handled && PositioningClient.Stub.getDefaultImpl() != null) {
                        return ((Proxy) defaultImpl).requestLocationUpdates(extras, listener);
                    }

                    reply.readException();
                    // Any nonzero int counts as success.
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void removeLocationUpdates(PositionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.here.services.location.internal.IPositioningClient");
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Flag 1 is FLAG_ONEWAY: the call returns without waiting, so no reply parcel
                    // is obtained or read.
                    boolean handled = this.remote.transact(6, data, (Parcel) null, 1);
                    if (handled || PositioningClient.Stub.getDefaultImpl() == null) {
                        return;
                    }

                    ((Proxy) defaultImpl).removeLocationUpdates(listener);
                } finally {
                    data.recycle();
                }

            }

            /**
             * Sends a provider name and a flag, and waits for the reply only to surface a remote
             * exception.
             */
            public void setProviderEnabled(String provider, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.here.services.location.internal.IPositioningClient");
                    data.writeString(provider);
                    // The boolean is sent as 1 or 0.
                    data.writeInt(enabled ? 1 : 0);
                    boolean handled = this.remote.transact(9, data, reply, 0);
                    if (!handled && PositioningClient.Stub.getDefaultImpl() != null) {
                        ((Proxy) defaultImpl).setProviderEnabled(provider, enabled);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.here.services.location.internal.IPositioningClient");
                    boolean handled = this.remote.transact(11, data, reply, 0);
                    if (!handled && PositioningClient.Stub.getDefaultImpl() != null) {
                        return ((Proxy) defaultImpl).getStatus();
                    }

                    reply.readException();
                    // The status is returned unchanged, as a raw int.
                    int status = reply.readInt();
                    return status;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
