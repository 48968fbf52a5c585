// Stand-in for the map SDK's positioning internals: why a location request failed, parcelable. No native engine.
package sdk.positioning.services.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationError implements Parcelable {

    public final int code;
    public final String message;

    public LocationError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(message);
    }

    @Override
    public String toString() {
        return "LocationError{" + code + ", " + message + "}";
    }

    public static final Parcelable.Creator<LocationError> CREATOR = new Parcelable.Creator<LocationError>() {
        @Override
        public LocationError createFromParcel(Parcel in) {
            return new LocationError(in.readInt(), in.readString());
        }

        @Override
        public LocationError[] newArray(int size) {
            return new LocationError[size];
        }
    };
}
