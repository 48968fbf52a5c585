/*
 * Turns ConfirmDialog's callbacks into this class's Listener and its button choice into the local
 * Buttons enum. The listener field is read only when a button is pressed, so it may be set before
 * or after show().
 */
package shared.core.common.util;

import android.content.Context;

import app.destinations.ConfirmDialog;

/**
 * A yes/no message, shown through the app's ConfirmDialog; the listener hears yes or no.
 */
public class MessageDialog {

    public enum Buttons { oneButton, twoButtons }

    public interface Listener {
        void onYes(Boolean dialogGiveAnswer);

        void onNo(Boolean dialogGiveAnswer);
    }

    public Listener listener;
    public final ConfirmDialog dialog;

    public MessageDialog(Context context, String message, Buttons buttons) {
        dialog = new ConfirmDialog(context, message,
                buttons == Buttons.oneButton ? ConfirmDialog.DialogButtons.oneButton : ConfirmDialog.DialogButtons.twoButtons);
    }

    public void show() {
        // Each show() puts in a new bridging ConfirmListener, which replaces any listener set on
        // dialog directly.
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive(Boolean checked) {
                // With no listener the answer is dropped. The checked value from ConfirmDialog is
                // passed on as it comes.
                if (listener != null)
                    listener.onYes(checked);
            }

            @Override
            public void onNegative(Boolean checked) {
                if (listener != null)
                    listener.onNo(checked);
            }
        };
        dialog.show();
    }
}
