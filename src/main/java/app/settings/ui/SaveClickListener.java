/*
 * Dialog button listener that commits a multi-choice selection. It copies selectedBits into the
 * setting's value, saves it to preferences, then calls the callback's onCancel when a callback was
 * given.
 */
package app.settings.ui;

import android.content.DialogInterface;

public class SaveClickListener implements DialogInterface.OnClickListener {
    public final MultiChoiceSetting setting;
    public final MultiChoiceSetting.EmptyCallback callback;

    public SaveClickListener(MultiChoiceSetting setting, MultiChoiceSetting.EmptyCallback callback) {
        this.setting = setting;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // value has to be set first, because save persists value, not selectedBits.
        setting.value = setting.selectedBits.get();
        setting.save();
        if (callback != null)
            callback.onCancel();
    }
};
