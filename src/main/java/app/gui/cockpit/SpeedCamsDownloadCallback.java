/*
 * Confirm listener that starts the speed camera download on its own thread when the user agrees;
 * declining does nothing.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;

public class SpeedCamsDownloadCallback implements ConfirmDialog.ConfirmListener
{
    public final OptionsItemClickListener listener;
    public final BaseActivity activity;

    public SpeedCamsDownloadCallback(OptionsItemClickListener listener, BaseActivity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onPositive(Boolean param)
    {
        // Starting a thread keeps the long download out of the dialog callback.
        new SpeedCamsDownloadThread(this).start();
    }

    @Override
    public void onNegative(Boolean param)
    {
    }
}
