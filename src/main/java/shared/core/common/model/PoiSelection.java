package shared.core.common.model;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import java.io.Serializable;

/**
 * One choice on the report pager: the type flags of the speed camera (128 mobile, 64 fixed,
 * 1 section control; 0x20 variable, 2 red light, 4 distance, 8 traffic control, 0x10 truck) and
 * the speed in km/h, -1 for none. Passed on to the confirm screen as the extra "selection".
 */
public class PoiSelection implements Serializable {
    /**
     * Kept fixed so that a selection passed as the "selection" extra still reads back after the
     * class changes.
     */
    private static final long serialVersionUID = 1L;

    public int speed;
    public int flags;

    public PoiSelection(int speed, int flags) {
        this.speed = speed;
        this.flags = flags;
    }

    /**
     * Two lines: the kind of control, then the speed or the sub type.
     */
    public String getLabel() {
        PoibaseApp app = PoibaseApp.instance;
        String kind;
        // The order sets the priority: mobile beats fixed. Anything with neither flag, flags 0
        // included, is labelled as section control.
        if ((flags & 128) != 0) {
            kind = app.getString(R.string.report_sel_mobile);
        } else if ((flags & 64) != 0) {
            kind = app.getString(R.string.report_sel_fixed);
        } else {
            kind = app.getString(R.string.report_sel_section);
        }

        String detail;
        // Variable beats every other sub type. Only red light adds the speed, e.g. flags 66 with
        // speed 50 gives fixed, then red light plus " 50 km/h".
        if ((flags & 0x20) != 0) {
            detail = app.getString(R.string.report_sel_variable);
        } else if ((flags & 2) != 0) {
            detail = app.getString(R.string.report_sel_red_light);
            if (speed != -1) {
                detail = detail + " " + speed + " km/h";
            }
        } else if ((flags & 4) != 0) {
            detail = app.getString(R.string.report_sel_distance);
        } else if ((flags & 8) != 0) {
            detail = app.getString(R.string.report_sel_traffic_control);
        } else if ((flags & 0x10) != 0) {
            detail = app.getString(R.string.report_sel_truck);
        } else {
            // With no sub type, the second line is just the speed, or empty when speed is -1.
            detail = speed != -1 ? speed + " km/h" : "";
        }
        return kind + "\n" + detail;
    }

    public String getTitle() {
        return getLabel();
    }

    public Drawable getIcon() {
        return ContextCompat.getDrawable(PoibaseApp.instance, R.drawable.ic_speedcam);
    }
}
