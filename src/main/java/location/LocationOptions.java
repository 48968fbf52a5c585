/*
 * Snapshot of which features and request types were asked for, and which of them remain active
 * once a second query's masks are taken away.
 */
package location;

import sdk.positioning.core.PoiQuery;
import sdk.positioning.services.model.FeatureType;
import sdk.positioning.services.model.RequestType;

import java.util.EnumSet;

public class LocationOptions {

    public final EnumSet<FeatureType> requestedFeatures;
    public final EnumSet<FeatureType> activeFeatures;
    public final EnumSet<RequestType> requestedTypes;
    public final EnumSet<RequestType> activeTypes;

    /**
     * Both queries are read directly, so neither may be null, and a query without a mask
     * contributes featureSet(0L) or typeSet(0L). Each active set is a clone of the requested set
     * minus the removed one, e.g. requested {A, B} with removed {B} leaves active {A}.
     */
    public LocationOptions(PoiQuery options, PoiQuery extraRemoved) {
        requestedFeatures = options.hasFeatureMask ? PoiQuery.featureSet(options.featureMask) : PoiQuery.featureSet(0L);
        activeFeatures = requestedFeatures.clone();
        activeFeatures.removeAll(extraRemoved.hasFeatureMask ? PoiQuery.featureSet(extraRemoved.featureMask) : PoiQuery.featureSet(0L));
        requestedTypes = options.hasTypeMask ? PoiQuery.typeSet(options.typeMask) :  PoiQuery.typeSet(0L);
        activeTypes = requestedTypes.clone();
        activeTypes.removeAll(extraRemoved.hasTypeMask ? PoiQuery.typeSet(extraRemoved.typeMask) : PoiQuery.typeSet(0L));
    }

}
