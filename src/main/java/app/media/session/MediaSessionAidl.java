/*
 * Connects to a remote media session over Binder. asInterface turns an IBinder into a
 * MediaSessionAidl: the local object if it lives in this process, otherwise a proxy. The proxy's
 * registerCallback sends a callback binder to the session as transaction 3.
 */
package app.media.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MediaSessionAidl extends IInterface {
    abstract class MediaSessionStub extends Binder implements MediaSessionAidl {

        private static final String DESCRIPTOR = "android.support.v4.media.session.IMediaSession";

        /**
         * A null binder gives null. A binder registered locally under the descriptor is returned
         * as is. Any other binder is wrapped in a new proxy on each call.
         */
        public static MediaSessionAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof MediaSessionAidl) {
                    return (MediaSessionAidl) iin;
                }

                return new MediaSessionProxy(obj);
            }
        }

        public static class MediaSessionProxy implements MediaSessionAidl {
            public IBinder mRemote;

            public MediaSessionProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public void registerCallback(MediaControllerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder rather than being rejected here.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Flags 0 make this a blocking two-way call, and readException rethrows any
                    // exception the remote side reported.
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
