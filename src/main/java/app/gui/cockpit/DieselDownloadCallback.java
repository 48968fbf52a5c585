/*
 * Confirm listener whose positive answer starts a DieselDownloadThread; the negative answer is
 * ignored.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;

public class DieselDownloadCallback implements ConfirmDialog.ConfirmListener
{
    public final OptionsItemClickListener listener;
    public final BaseActivity activity;

    public DieselDownloadCallback(OptionsItemClickListener listener, BaseActivity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onPositive(Boolean param)
    {
        // A new thread per confirmation keeps the download off the dialog's callback.
        new DieselDownloadThread(this).start();
    }

    @Override
    public void onNegative(Boolean param)
    {
    }
}
