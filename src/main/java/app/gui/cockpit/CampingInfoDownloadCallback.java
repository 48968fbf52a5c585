/*
 * Confirm listener that, on a positive answer, starts the camping info download on a background
 * thread; a negative answer does nothing.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;

public class CampingInfoDownloadCallback implements ConfirmDialog.ConfirmListener
{
    public final OptionsItemClickListener listener;
    public final BaseActivity activity;

    public CampingInfoDownloadCallback(OptionsItemClickListener listener, BaseActivity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onPositive(Boolean param)
    {
        // Runs on a new thread so the dialog callback returns at once.
        new CampingInfoDownloadThread(this).start();
    }

    @Override
    public void onNegative(Boolean param)
    {
    }
}
