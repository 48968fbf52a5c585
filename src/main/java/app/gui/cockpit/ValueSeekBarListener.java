/*
 * Keeps a POI's directions list in step with two seek bars, one for the start value and one for
 * the end value, and then redraws the POI's marker radius. Only changes made by the user take
 * effect. Progress 0 means no value and higher positions store progress minus one. A value is
 * inserted or replaced depending on whether the other bar also holds one.
 */
package app.gui.cockpit;

import android.widget.SeekBar;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PoiInfoFragment;

import app.marker.InfoBubble;
import poi.cache.CacheManager;

/**
 * handles changes of the direction seek bars of a POI
 */
public class ValueSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final PoiInfoFragment fragment;
    /**
     * 0 selects the start value at index 0; any other number selects the end value at the last
     * index.
     */
    public final int isStart;
    public final int idOffset;

    public ValueSeekBarListener(PoiInfoFragment fragment, int isStart, int idOffset) {
        this.fragment = fragment;
        this.isStart = isStart;
        this.idOffset = idOffset;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made from code are ignored, so setting bars from code does not change the list.
        if (fromUser) {
            // add or update value
            progress--; // -1 = no value

            // Position 0 removes the value this bar owns.
            if (progress == -1) {
                if (isStart == 0) {
                    // remove start value
                    fragment.poi.directions.remove(0);
                } else {
                    // remove end value
                    fragment.poi.directions.remove(fragment.poi.directions.size() - 1);
                }

            } else {
                // id of the seek bar to check
                int progressId = idOffset;
                // The other bar is looked up by id: idOffset + 1 for the start bar, idOffset for
                // the end bar.
                if (isStart == 0)
                    progressId = idOffset + 1;

                // number of seek bars with a value
                int activeSeekBars = 1;

                SeekBar currentSeekBar = fragment.rootView.findViewById(progressId);

                // If the other bar is also set, two values are expected in the list.
                if (currentSeekBar.getProgress() > 0) {
                    activeSeekBars = 2;
                }

                // add value
                if (activeSeekBars > fragment.poi.directions.size()) {
                    // Example: with an empty list and the other bar at 0, one value is expected
                    // and 1 > 0, so the value is inserted; once the list holds it, later moves
                    // replace it.
                    if (isStart == 0) {
                        fragment.poi.directions.add(0, progress);
                    } else {
                        fragment.poi.directions.add(progress);
                    }
                } else {
                    // replace value
                    if (isStart == 0) {
                        String setToLog = "setto: " + progress;
                        // The start bar always writes index 0.
                        fragment.poi.directions.set(0, progress);
                    } else {
                        fragment.poi.directions.set(fragment.poi.directions.size() - 1, progress);
                    }
                }
            }

            // update the marker
            InfoBubble id = CacheManager.mapLayerCache.getLayer(fragment.poi.poiId);
            // Redraws the marker radius so the map shows the changed directions.
            CacheManager.mapLayerCache.updateRadius(PoibaseApp.instance.getPoiUpdater()
                    .getMapState(), id, 0, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do here
    }
}
