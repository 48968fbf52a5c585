// Stand-in for the map SDK's positioning internals: hands one cell measurement to the engine. No native engine.
package positioning.engine;

import positioning.api.CellMeasurement;

public class CellMeasurementTask implements Runnable {

    public final PositioningEngine engine;
    public final CellMeasurement cell;

    public CellMeasurementTask(PositioningEngine engine, CellMeasurement cell) {
        this.engine = engine;
        this.cell = cell;
    }

    @Override
    public void run() {
        engine.onCellMeasurement(cell);
    }
}
