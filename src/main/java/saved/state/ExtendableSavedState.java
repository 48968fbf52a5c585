/*
 * Saved view state that carries a map of named Bundles next to the parent state. writeToParcel
 * writes the parent state, the entry count, all keys as a string array and all bundles as a typed
 * array. The private parcel constructor reads them back in exactly that order, so the two must
 * change together.
 */
package saved.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<String, Bundle>();
    }

    @Override
    public String toString() {
        return new StringBuilder("ExtendableSavedState{")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append(" states=").append(states)
                .append("}").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        final int n = states.size();
        parcel.writeInt(n);
        // Keys and bundles are copied into parallel arrays by index, so keys[i] belongs to
        // bundles[i] when writing and again when reading.
        final String[] keys = new String[n];
        final Bundle[] bundles = new Bundle[n];
        for (int i = 0; i < n; ++i) {
            keys[i] = states.keyAt(i);
            bundles[i] = states.valueAt(i);
        }
        parcel.writeStringArray(keys);
        parcel.writeTypedArray(bundles, 0);
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR
            = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override public ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }
        @Override public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
            return new ExtendableSavedState(parcel, loader);
        }
        @Override public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    private ExtendableSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        final int n = parcel.readInt();
        final String[] keys = new String[n];
        parcel.readStringArray(keys);
        final Bundle[] bundles = new Bundle[n];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        // Sized to n so the loop fills the map without it having to grow.
        states = new SimpleArrayMap<String, Bundle>(n);
        for (int i = 0; i < n; ++i) {
            states.put(keys[i], bundles[i]);
        }
    }
}
