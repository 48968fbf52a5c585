/*
 * Drives MediaControllerCallback.BinderStub through a raw Binder transaction and checks that a
 * session event reaches the MediaControllerCompat.Callback the stub was built with. The parcel is
 * written by hand in the order the stub reads it: interface token, event name, then the extras
 * flag.
 */
package app.media.session;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerCallbackTest {

    @Test
    public void aSessionEventReachesTheHeldCallback() throws RemoteException {
        final List<String> events = new ArrayList<>();
        MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
            @Override
            public void onSessionEvent(String event, Bundle extras) {
                events.add(event);
            }
        };
        // The other callbacks get empty bodies; only a session event is sent here.
        MediaControllerCallback.BinderStub stub = new MediaControllerCallback.BinderStub(callback) {
            @Override public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {}
            @Override public void onVolumeInfoChanged(ParcelableVolumeInfo info) {}
            @Override public void onMetadataChanged(MediaMetadataCompat metadata) {}
            @Override public void onQueueTitleChanged(CharSequence title) {}
            @Override public void onSessionDestroyed() {}
            @Override public void onExtrasChanged(Bundle extras) {}
        };

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
        data.writeString("ping");
        // 0 marks the extras Bundle as absent, so onSessionEvent receives null extras.
        data.writeInt(0);
        // Rewinds the parcel so the stub starts reading at the token written first.
        data.setDataPosition(0);
        // Transaction code 1 is the one the stub dispatches to onSessionEvent; a local Binder runs
        // it on this thread, so events can be checked right after.
        stub.transact(1, data, reply, 0);
        data.recycle();
        reply.recycle();

        assertEquals(1, events.size());
        assertEquals("ping", events.get(0));
    }
}
