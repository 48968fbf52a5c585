/*
 * Binder callback interface through which location results, failures and option changes arrive
 * from another process. Stub receives each transaction, checks the interface token, rebuilds the
 * arguments from the parcel and calls the matching abstract method on this object.
 */
package location.internal;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sdk.positioning.core.PoiQuery;
import sdk.positioning.services.model.LocationError;

public interface PositionListener extends IInterface {

    void onLocationChanged(Location location) throws RemoteException;

    void onLocationRequestFailed(LocationError error) throws RemoteException;

    void dispatchOptionsChanged(PoiQuery options, PoiQuery extraRemoved) throws RemoteException;

    abstract class Stub extends Binder implements PositionListener {
        public Stub() {
            // Attaching under the descriptor makes queryLocalInterface with that string return
            // this object within the same process.
            this.attachInterface(this, "com.here.services.location.internal.PositionListener");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard interface query with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.here.services.location.internal.PositionListener");
                    return true;
                case 1:
                    // enforceInterface throws a SecurityException when the caller's token differs
                    // from the descriptor.
                    data.enforceInterface("com.here.services.location.internal.PositionListener");
                    Location location;
                    // A leading int marks presence: zero means the sender wrote null and no
                    // Location follows.
                    if (data.readInt() != 0) {
                        location = Location.CREATOR.createFromParcel(data);
                    } else {
                        location = null;
                    }
                    this.onLocationChanged(location);
                    return true;
                case 2:
                    data.enforceInterface("com.here.services.location.internal.PositionListener");
                    LocationError locationError;
                    if (data.readInt() != 0) {
                        locationError = LocationError.CREATOR.createFromParcel(data);
                    } else {
                        locationError = null;
                    }
                    this.onLocationRequestFailed(locationError);
                    return true;
                case 3:
                    data.enforceInterface("com.here.services.location.internal.PositionListener");
                    PoiQuery poiQuery;
                    if (data.readInt() != 0) {
                        poiQuery = PoiQuery.CREATOR.createFromParcel(data);
                    } else {
                        poiQuery = null;
                    }
                    PoiQuery poiQuery2;
                    // The two queries are read in write order, each with its own presence flag, so
                    // the sender must write options before extraRemoved.
                    if (data.readInt() != 0) {
                        poiQuery2 = PoiQuery.CREATOR.createFromParcel(data);
                    } else {
                        poiQuery2 = null;
                    }
                    this.dispatchOptionsChanged(poiQuery, poiQuery2);
                    return true;
                // Other codes, including Binder's built-in ones, go to Binder.onTransact.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
