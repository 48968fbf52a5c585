package app.destinations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import campingplus.poibase.de.R;

public class StyledAlertBuilder extends AlertDialog.Builder
{
    public boolean itemsMode = false;
    /**
     * One userListener is shared, so whichever setter runs last decides where both item clicks and
     * positive-button clicks are forwarded.
     */
    public DialogInterface.OnClickListener userListener, itemClickListener;
    public StyledAlertBuilder(Context context) {
        super(context, R.style.MyAlertDialogStyle);
        // Wraps every click so the item and title are read before the caller's listener runs.
        itemClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /*
                 * Extract the clicked item and the dialog title first. Exceptions while
                 * doing so are ignored; the userListener is called in any case.
                 */
                try
                {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    ListView lv = alertDialog.getListView();
                    // Kept when nothing is selected or checked.
                    Object item = "undefined";
                    // For item clicks, which is the list index. For a button click it is
                    // BUTTON_POSITIVE (-1), so the checked list position is used instead.
                    if (itemsMode && which > -1) {
                        item = lv.getAdapter().getItem(which);
                    } else if (!itemsMode && lv.getCheckedItemPosition() > -1) {
                        item = lv.getAdapter().getItem(lv.getCheckedItemPosition());
                    }
                    /* Get active dialog title. */
                    String title = AppUtils.getDialogTitle(alertDialog);
                    // Throws ClassCastException when the adapter items are not Strings; the catch
                    // below absorbs it.
                    String selectedItem = (String) item;
                }catch (Exception e)
                {
                    // ignored, the user listener is still called below
                }
                finally {
                    //Execute the user listener.
                    if (userListener != null) userListener.onClick(dialog, which);
                }
            }
        };
    }
    /* Route the clicks through itemClickListener, which calls the given listener. */
    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // Stays true for the life of the builder, including for later button clicks.
        itemsMode = true;
        userListener = listener;
        return super.setItems(items, itemClickListener);
    }
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        userListener = listener;
        return super.setPositiveButton(text, itemClickListener);
    }
    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // Resolves the text first so the CharSequence overload installs the wrapper.
        return setPositiveButton(getContext().getText(textId), listener);
    }
}
