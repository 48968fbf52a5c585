// Stand-in for the map SDK's positioning internals: one measurement of a serving or neighbour cell. No native engine.
package positioning.api;

public class CellMeasurement {

    public final long timestamp;
    public final String cell;
    public final int level;

    public CellMeasurement(long timestamp, String cell, int level) {
        this.timestamp = timestamp;
        this.cell = cell;
        this.level = level;
    }
}
