/*
 * Opens a confirm dialog when a history list item is long-clicked. DeleteHistoryConfirmListener
 * performs the deletion and reads the database helper, both lists and the adapter from this
 * object's fields.
 */
package app.destinations;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import campingplus.poibase.de.R;

import java.util.ArrayList;

public class HistoryItemLongClick implements android.widget.AdapterView.OnItemLongClickListener {
    public final AddressSearchClickListener parent;
    public final DestinationDbHelper destinationDb;
    /**
     * Destination records parallel to displayItems: index i in one list belongs to index i in the
     * other.
     */
    public final ArrayList destinations;
    public final ArrayList displayItems;
    public final ArrayAdapter adapter;

    public HistoryItemLongClick(AddressSearchClickListener parentListener, DestinationDbHelper dbHelper, ArrayList destinationList, ArrayList items, ArrayAdapter arrayAdapter){
       parent = parentListener;
        destinationDb = dbHelper;
        destinations = destinationList;
        displayItems = items;
        adapter = arrayAdapter;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // this.parent is needed because the method parameter of the same name shadows the field.
        ConfirmDialog dlg = new ConfirmDialog(this.parent.activity, this.parent.activity.getString( R.string.delete_entry_sure),  ConfirmDialog.DialogButtons.twoButtons);
        // The clicked position is captured now, but the lists are only changed once the user
        // confirms.
        dlg.listener = new DeleteHistoryConfirmListener(this, position);
        dlg.show();
        return true;
    }
}
