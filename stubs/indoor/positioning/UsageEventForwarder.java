// Stand-in for the map SDK's positioning internals: a usage listener that passes positioning and download usage on. No native engine.
package indoor.positioning;

import app.usage.UsageTrackingApi;

public interface UsageEventForwarder extends UsageTrackingApi.Options {
}
