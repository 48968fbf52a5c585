// Stand-in for the map SDK's positioning internals: counters of one radio-map download usage report. No native engine.
package positioning.client.common.usage;

public class DownloadUsage {
    public int type;
    public long errors;
    public long downloadCount;
    public long downloadFileSize;

    @Override
    public String toString() {
        return "DownloadUsage{type=" + type + ", downloadCount=" + downloadCount + ", errors=" + errors + "}";
    }
}
