// Stand-in for the map SDK's positioning internals: a source of cell measurements. No native engine.
package positioning.cell;

import positioning.api.CellMeasurement;

public interface CellManager {

    interface Listener {
        void onCellMeasurement(CellMeasurement data);
    }
}
