// Stand-in for the map SDK's positioning internals: the options of one location request (masks, intervals, priority), parcelable and convertible to a Bundle. No native engine.
package sdk.positioning.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import sdk.positioning.services.model.FeatureType;
import sdk.positioning.services.model.RequestType;

import java.util.EnumSet;

public class PoiQuery implements Parcelable {

    public boolean batched;
    public long extraFlags;
    public boolean hasExtraFlags;
    public long featureMask;
    public boolean hasFeatureMask;
    public long typeMask;
    public boolean hasTypeMask;
    public long maxAge;
    public long fastestInterval;
    public long priority;
    public long rate;
    public long mode;

    public PoiQuery() {
    }

    public void addFeatures(long features) {
        featureMask |= features;
        hasFeatureMask = true;
    }

    public void removeFeatures(long features) {
        featureMask &= ~features;
        hasFeatureMask = true;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public void setRate(long rate) {
        this.rate = rate;
    }

    public void setMode(long mode) {
        this.mode = mode;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("batched", batched);
        if (hasExtraFlags) {
            bundle.putLong("extraFlags", extraFlags);
        }
        if (hasFeatureMask) {
            bundle.putLong("featureMask", featureMask);
        }
        if (hasTypeMask) {
            bundle.putLong("typeMask", typeMask);
        }
        bundle.putLong("maxAge", maxAge);
        bundle.putLong("fastestInterval", fastestInterval);
        bundle.putLong("priority", priority);
        bundle.putLong("rate", rate);
        bundle.putLong("mode", mode);
        return bundle;
    }

    public static EnumSet<FeatureType> featureSet(long mask) {
        EnumSet<FeatureType> set = EnumSet.noneOf(FeatureType.class);
        for (FeatureType type : FeatureType.values()) {
            if ((mask & type.value) != 0) {
                set.add(type);
            }
        }
        return set;
    }

    public static EnumSet<RequestType> typeSet(long mask) {
        EnumSet<RequestType> set = EnumSet.noneOf(RequestType.class);
        for (RequestType type : RequestType.values()) {
            if ((mask & type.value) != 0) {
                set.add(type);
            }
        }
        return set;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(batched ? 1 : 0);
        out.writeLong(extraFlags);
        out.writeInt(hasExtraFlags ? 1 : 0);
        out.writeLong(featureMask);
        out.writeInt(hasFeatureMask ? 1 : 0);
        out.writeLong(typeMask);
        out.writeInt(hasTypeMask ? 1 : 0);
        out.writeLong(maxAge);
        out.writeLong(fastestInterval);
        out.writeLong(priority);
        out.writeLong(rate);
        out.writeLong(mode);
    }

    public static final Parcelable.Creator<PoiQuery> CREATOR = new Parcelable.Creator<PoiQuery>() {
        @Override
        public PoiQuery createFromParcel(Parcel in) {
            PoiQuery query = new PoiQuery();
            query.batched = in.readInt() != 0;
            query.extraFlags = in.readLong();
            query.hasExtraFlags = in.readInt() != 0;
            query.featureMask = in.readLong();
            query.hasFeatureMask = in.readInt() != 0;
            query.typeMask = in.readLong();
            query.hasTypeMask = in.readInt() != 0;
            query.maxAge = in.readLong();
            query.fastestInterval = in.readLong();
            query.priority = in.readLong();
            query.rate = in.readLong();
            query.mode = in.readLong();
            return query;
        }

        @Override
        public PoiQuery[] newArray(int size) {
            return new PoiQuery[size];
        }
    };
}
