// Stand-in for the map SDK's positioning internals: counters of one positioning usage report. No native engine.
package positioning.client.common.usage;

public class PositioningUsage {
    public int type;
    public long updates;
    public long errorCount;
    public long fallbacks;
    public long estimates;
    public long externals;
    public long buildingAwareCount;
    public long floorAwareCount;
    public long cellBasedCount;
    public long wlanBasedCount;
    public long bleBasedCount;
    public long onlineCount;

    @Override
    public String toString() {
        return "PositioningUsage{type=" + type + ", updates=" + updates + ", errorCount=" + errorCount + "}";
    }
}
