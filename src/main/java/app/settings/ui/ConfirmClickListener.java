/*
 * Dialog button listener that calls the callback's onConfirm when a callback was given.
 */
package app.settings.ui;

import android.content.DialogInterface;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MultiChoiceSetting.EmptyCallback callback;

    public ConfirmClickListener(MultiChoiceSetting setting, MultiChoiceSetting.EmptyCallback callback) {

        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a null callback the click does nothing.
        if (callback != null)
            callback.onConfirm();
    }
};
