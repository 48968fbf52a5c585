/*
 * Defines the binder callback through which the remote service pushes usage events into this
 * process. The stub decodes each incoming event bundle and hands it to the tracker held by the
 * provider's listener subclass. It wraps the data as a plain or counted event according to its
 * numeric id.
 */
package app.usage.ipc;

import app.core.services.tracking.TrackerApi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sdk.services.common.tracking.CountedEvent;
import sdk.services.common.tracking.PlainEvent;
import app.usage.UsageTrackingProvider;

public interface UsageTrackingListener extends IInterface {

    abstract class Stub extends Binder implements UsageTrackingListener {
        private static final String DESCRIPTOR = "com.here.services.positioning.analytics.internal.UsageTrackingListener";
        static final int TRANSACTION_handleEvent = 1;

        public Stub() {
            // Registering the descriptor lets a same-process caller get this object back directly
            // from queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_handleEvent) {
                data.enforceInterface(DESCRIPTOR);
                // The bundle is preceded by a presence flag, and zero means no bundle was sent.
                Bundle event = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // The stub must be a TrackerListener for this cast to succeed.
                UsageTrackingProvider.TrackerListener trackerCallback = (UsageTrackingProvider.TrackerListener) this;
                // Events are dropped without error when there is no tracker, no bundle, or either
                // key is missing, and the call still reports success.
                if (!(trackerCallback.tracker == null || event == null)) {
                    if (event.containsKey("tracker.counters") && event.containsKey("tracker.event")) {
                        int eventId = event.getInt("tracker.event");
                        long[] counters = event.getLongArray("tracker.counters");
                        // For example, id 132 becomes a PlainEvent and id 222 a CountedEvent, each
                        // carrying the counter array as sent.
                        switch (eventId) {
                            case 111:
                            case 121:
                            case 131:
                            case 132:
                            case 133:
                            case 134:
                                ((TrackerApi.Tracker) trackerCallback.tracker).track(new PlainEvent(eventId, counters));
                                break;
                            case 211:
                            case 212:
                            case 213:
                            case 221:
                            case 222:
                            case 223:
                                ((TrackerApi.Tracker) trackerCallback.tracker).track(new CountedEvent(eventId, counters));
                                break;
                            default:
                                // unknown event ids are ignored
                                (new Object[1])[0] = eventId;
                                break;
                        }
                    }
                }
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // For this code the stub answers with its descriptor string instead of dispatching
                // an event.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
