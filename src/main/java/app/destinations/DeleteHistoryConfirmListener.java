/*
 * Deletes one history entry after the user confirms. It removes the matching last_destinations
 * rows, then drops the entry from both lists held by HistoryItemLongClick and refreshes the
 * adapter; cancelling changes nothing.
 */
package app.destinations;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class DeleteHistoryConfirmListener implements ConfirmDialog.ConfirmListener{
    public final HistoryItemLongClick parent;
    public final int position;

    public  DeleteHistoryConfirmListener(HistoryItemLongClick parent, int position){
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onPositive(Boolean result) {
        SQLiteOpenHelper openHelper = parent.destinationDb;
        // The same position indexes both destinations and displayItems, so the two lists must stay
        // in the same order.
        DestinationDbHelper.Destination item = (DestinationDbHelper.Destination) parent.destinations.get(position);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        SQLiteStatement st = db.compileStatement(
                "DELETE FROM last_destinations WHERE gps_x = ? AND gps_y = ? AND address = ?");
        new StringBuilder("Update: ").append("DELETE FROM last_destinations WHERE gps_x = ? AND gps_y = ? AND address = ?").toString();
        st.bindDouble(1, item.gpsX);
        st.bindDouble(2, item.gpsY);
        st.bindString(3, item.address);
        // Every row with the same coordinates and address is removed, so duplicate history rows
        // disappear together.
        st.executeUpdateDelete();
        st.clearBindings();
        // Both lists lose the same index so they stay aligned. The adapter refresh must come after
        // both removals.
        parent.displayItems.remove(position);
        parent.destinations.remove(position);
        parent.adapter.notifyDataSetChanged();
    }

    @Override
    public void onNegative(Boolean result) {

    }
}
