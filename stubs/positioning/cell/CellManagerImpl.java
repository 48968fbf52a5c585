// Stand-in for the map SDK's positioning internals: reports the cells Android's TelephonyManager knows when started. No native engine.
package positioning.cell;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import positioning.api.CellMeasurement;

import java.util.List;

public class CellManagerImpl implements CellManager {

    public final Context context;
    public CellManager.Listener listener;

    public CellManagerImpl(Context context) {
        this.context = context;
    }

    public void start(CellManager.Listener listener) {
        this.listener = listener;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cells = null;
        try {
            cells = telephony == null ? null : telephony.getAllCellInfo();
        } catch (SecurityException ignored) {
        }
        if (cells == null) {
            return;
        }
        for (CellInfo cell : cells) {
            listener.onCellMeasurement(new CellMeasurement(SystemClock.elapsedRealtime(), cell.toString(),
                    cell.isRegistered() ? 1 : 0));
        }
    }

    public void stop() {
        listener = null;
    }
}
