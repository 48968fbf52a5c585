/*
 * Receives media controller callbacks sent over Binder. CallbackStub.onTransact checks the
 * interface token on each call and reads that transaction's arguments from the Parcel. It then
 * either calls one of this interface's abstract methods or forwards the values to a
 * MediaControllerCompat.Callback that BinderStub holds through a weak reference. A nullable object
 * is preceded by an int flag, where zero means null and no object follows. Once the held callback
 * has been garbage collected, every forwarded event is silently dropped.
 */
package app.media.session;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * These abstract methods are called from onTransact for codes 2, 4, 5, 6, 7 and 8, and an
 * implementation supplies their behaviour.
 */
public interface MediaControllerCallback extends IInterface {

    void onQueueChanged(List<MediaSessionCompat.QueueItem> queue);

    void onVolumeInfoChanged(ParcelableVolumeInfo info);

    void onMetadataChanged(MediaMetadataCompat metadata);

    void onQueueTitleChanged(CharSequence title);

    void onSessionDestroyed();

    void onExtrasChanged(Bundle extras);

    abstract class CallbackStub extends Binder implements MediaControllerCallback {

        /**
         * This token must equal the one the sender writes with writeInterfaceToken, or
         * enforceInterface throws a SecurityException before any argument is read.
         */
        private static final String DESCRIPTOR = "android.support.v4.media.session.IMediaControllerCallback";

        public CallbackStub() {
            // Registering this object under the descriptor makes queryLocalInterface on this
            // binder return the object itself, so a caller in the same process skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own Binder, so the local object is what gets sent to the remote
            // side.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The sender fixes the transaction codes. Codes 1, 3, 9, 11, 12 and 13 go to the
            // MediaControllerCompat.Callback held by BinderStub, and the others call this interface's methods.
            // Unknown codes fall through to Binder's default handling.
            switch (code) {
                // This is answered without enforceInterface because the caller is only asking
                // which interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    String event = data.readString();
                    Bundle extras;
                    // The flag and the Bundle must be read in the order the sender wrote them,
                    // because skipping the flag would misalign every following read.
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    // Because of this cast, only BinderStub subclasses can
                    // handle these codes; when no callback is held, the event is dropped.
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        callback.onSessionEvent(event, extras);
                    }
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    onSessionDestroyed();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    PlaybackStateCompat state;
                    if (0 != data.readInt()) {
                        state = PlaybackStateCompat.CREATOR.createFromParcel(data);
                    } else {
                        state = null;
                    }
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        // Code 3 carries the playback state.
                        callback.onPlaybackStateChanged(state);
                    }
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    MediaMetadataCompat metadata;
                    if (0 != data.readInt()) {
                        metadata = MediaMetadataCompat.CREATOR.createFromParcel(data);
                    } else {
                        metadata = null;
                    }
                    onMetadataChanged(metadata);
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    // If the sender wrote a null list (a negative length), createTypedArrayList
                    // returns null, so onQueueChanged must accept null.
                    List<MediaSessionCompat.QueueItem> queue = data.createTypedArrayList(MediaSessionCompat.QueueItem.CREATOR);
                    onQueueChanged(queue);
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    CharSequence text;
                    if (0 != data.readInt()) {
                        // CHAR_SEQUENCE_CREATOR restores styled text, so spans written by the
                        // sender survive the call.
                        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    } else {
                        text = null;
                    }
                    onQueueTitleChanged(text);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle extras;
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    onExtrasChanged(extras);
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableVolumeInfo info;
                    if (0 != data.readInt()) {
                        info = ParcelableVolumeInfo.CREATOR.createFromParcel(data);
                    } else {
                        info = null;
                    }
                    onVolumeInfoChanged(info);
                    return true;
                }
                case 11: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true, so 1 and 2 both mean enabled and only 0
                    // means disabled.
                    boolean enabled = true;
                    if (0 == data.readInt()) {
                        enabled = false;
                    }
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        callback.onCaptioningEnabledChanged(enabled);
                    }
                    return true;
                }
                case 12: {
                    data.enforceInterface(DESCRIPTOR);
                    int mode = data.readInt();
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        callback.onShuffleModeChanged(mode);
                    }
                    return true;
                }
                // Case order in the switch does not matter; code 9 is handled the same wherever it
                // is placed.
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    int repeatMode = data.readInt();
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        callback.onRepeatModeChanged(repeatMode);
                    }
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    // The value is read but not dispatched.
                    data.readInt();
                    BinderStub stub = (BinderStub) this;
                    return true;
                }
                case 13: {
                    data.enforceInterface(DESCRIPTOR);
                    MediaControllerCompat.Callback callback = ((BinderStub) this).callback.get();
                    if (callback != null) {
                        callback.onSessionReady();
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Holds the MediaControllerCompat.Callback that the codes 1, 3, 9, 11, 12 and 13 are handed to.
     */
    abstract class BinderStub extends CallbackStub {

        /**
         * A weak reference lets the Callback be collected even while the remote process still
         * holds this binder; after that, get() returns null and codes 1, 3, 9, 11, 12 and 13 do
         * nothing.
         */
        public final WeakReference<MediaControllerCompat.Callback> callback;

        public BinderStub(MediaControllerCompat.Callback callback) {
            // Passing a null callback yields a reference whose get() is always null, so every
            // forwarded code is then ignored.
            this.callback = new WeakReference<MediaControllerCompat.Callback>(callback);
        }
    }
}
