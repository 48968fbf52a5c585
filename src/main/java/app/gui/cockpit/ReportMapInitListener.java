/*
 * Completes the report screen's map setup once the HERE engine reports success. It stores the
 * fragment's map on the activity, starts GPS/network positioning and zooms to level 17. If a
 * location is set, it centres there and places a marker. It then copies an existing POI's
 * directions into the two seek bars and redraws both cones. On an error or a null map, no setup is
 * done.
 */
package app.gui.cockpit;

import android.widget.SeekBar;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;

import de.calrenix.poibase.gui.ReportConfirmActivity;

public class ReportMapInitListener implements OnEngineInitListener {
  public final ReportConfirmActivity activity;

  public ReportMapInitListener(ReportConfirmActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onEngineInitializationCompleted(Error error) {
    if (error == Error.NONE) {
      activity.map = activity.mapFragment.getMap();
      if (activity.map != null) {
        PositioningManager.getInstance().start(PositioningManager.LocationMethod.GPS_NETWORK);
        activity.mapFragment.getPositionIndicator().setVisible(true);
        activity.mapFragment.getPositionIndicator().setAccuracyIndicatorVisible(false);
        activity.map.setZoomLevel(17);
        if (activity.location != null) {
          activity.map.setCenter(
              new GeoCoordinate(activity.location.getLatitude(), activity.location.getLongitude()),
              Map.Animation.NONE);
          GeoCoordinate reportMarkerPosition =
              new GeoCoordinate(
                  activity.location.getLatitude(),
                  activity.location.getLongitude()); // set aimer position
          // The marker lives in a static field of ReportConfirmActivity, so it is shared across
          // instances. The z-index of 100 draws it above map objects with lower indexes.
          ReportConfirmActivity.marker =
              new MapMarker(reportMarkerPosition, activity.getSelectionImage());
          ReportConfirmActivity.marker.setZIndex(100);
          activity.map.addMapObject(ReportConfirmActivity.marker);
        }
        // Update seek bar with position from existing POI
        if (activity.poi != null) {
          SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mySeekBar);
          SeekBar seekBar2nd = (SeekBar) activity.findViewById(R.id.mySeekBar_2nd);

          // Progress 0 means "no direction". A stored direction index d is shown as d + 1, so
          // index 0 becomes progress 1. Only the first two directions are used, and the second bar
          // stays at 0 when there is just one.
          if (activity.poi.hasNoDirections()) {
            seekBar.setProgress(0);
            seekBar2nd.setProgress(0);
          } else {
            int beamIdx0 = activity.poi.directions.get(0);
            seekBar.setProgress(beamIdx0 + 1);
            if (activity.poi.directions.size() > 1) {
              int beamIdx1 = activity.poi.directions.get(1);
              seekBar2nd.setProgress(beamIdx1 + 1);
            } else {
              seekBar2nd.setProgress(0);
            }
          }
        }
        // Both cones are refreshed even when no POI or location was present.
        activity.updateCone(0);
        activity.updateCone(1);
      }
    } else {
      error.name();
      System.out.println("ERROR: Cannot initialize Map Fragment");
    }
  }
}
