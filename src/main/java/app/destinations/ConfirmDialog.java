/*
 * Builds and shows a confirmation dialog from a custom layout, with Yes and No or Yes alone, and
 * an optional "don't show again" checkbox, then reports the choice to a ConfirmListener. The
 * constructor fills the default button and checkbox texts from string resources, and
 * setDontShowText turns the checkbox on. show() picks a context to attach to, sets an overlay
 * window type when overlay drawing is permitted, fills the inflated views, sizes the window to the
 * screen and wires the buttons. Each button dismisses the dialog and then calls the listener with
 * the checkbox state.
 */
package app.destinations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.OverlayWidget;

import app.util.DebugLog;


public class ConfirmDialog  {

    public String message;
    public String positiveText;
    public String negativeText;
    public String dontShowText;
    public Context context=null;
    /**
     * This flag means the checkbox is shown and read, and only setDontShowText sets it; whether
     * the user ticked the box is read from the CheckBox when a button is clicked.
     */
    public boolean dontShowChecked=false;

    /**
     * With oneButton, negativeText stays null, and show() uses that null to hide the No button.
     */
    public enum DialogButtons { oneButton, twoButtons }

    public ConfirmListener listener;

    public DialogButtons buttons;

    public interface ConfirmListener {
        /**
         * The Boolean is the checkbox state, and it is false whenever the checkbox was not
         * enabled.
         */
        abstract void onPositive(Boolean dontShowChecked);
        abstract void onNegative(Boolean dontShowChecked);
    }

    public ConfirmDialog (Context context, String message, DialogButtons buttons) {
        this.context = context;
        this.message = message;
        this.buttons = buttons;
        positiveText = this.context.getString(R.string.str_yes);
        // Left null for oneButton; show() then hides No and widens Yes.
        if (buttons != DialogButtons.oneButton)
            negativeText = this.context.getString(R.string.str_no);
        dontShowText = this.context.getString(R.string.str_dontshowanymore);
    }

    /**
     * Replaces the checkbox label and enables the checkbox; it returns this so it can be chained
     * before show().
     */
    public ConfirmDialog setDontShowText (String dontShowText) {
        this.dontShowText = dontShowText;
        this.dontShowChecked = true;
        return this;
    }

    /**
     * Returns the shown dialog, or null when no Activity is available for a dialog without overlay
     * permission, or when the chosen Activity is finishing. It creates and shows views, so it must
     * run on the UI thread.
     */
    public AlertDialog show () {

        DebugLog.builder("to show: ").append(message).toString();

        // When searching is allowed and the app is in the background, OverlayWidget is asked to
        // ensure overlay permission so the dialog can appear over other apps.
        if (AccessRules.isSearchAllowed()) {
            ForegroundTracker tracker =
                    ForegroundTracker.getInstance();
            if (!tracker.inForeground) {
                OverlayWidget.ensureOverlayPermission();
            }
        }

        if (Build.VERSION.SDK_INT>=23) {

            // without overlay permission the dialog needs an activity to attach to
            if (!Settings.canDrawOverlays(PoibaseApp.instance) &&
                    (!(this.context instanceof Activity))) {
                // Falls back to the activity held by BaseActivity.currentActivity; if there is
                // none, a dialog without overlay permission has no window to attach to, so null is
                // returned.
                if (null == BaseActivity.currentActivity ||
                        null == BaseActivity.currentActivity.get()) {
                    return null;
                } else {
                    this.context = BaseActivity.currentActivity.get();
                    if (context instanceof Activity) {
                    } else {
                        return null;
                    }
                }
            };

        }

        View popupView = View.inflate(context, R.layout.background_mode_confirm, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.
                setView(popupView);

        final AlertDialog dialog = dialogBuilder.create();
        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY. On API 23 to 25,
        // TYPE_SYSTEM_ALERT is set only when permission is granted. Below 23 it is set without a
        // check, because Settings.canDrawOverlays exists only from API 23.
        if (Build.VERSION.SDK_INT>=26) {
            if (Settings.canDrawOverlays(PoibaseApp.instance)) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        } else {
            if (Build.VERSION.SDK_INT>=23) {
                DebugLog.builder("Build-Version_Code: ").append(Build.VERSION.SDK_INT).toString();
                if (Settings.canDrawOverlays(PoibaseApp.instance))
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

        }

        // This check comes before show(), because showing a dialog on a finishing Activity throws
        // a bad-token error.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            DebugLog.builder("ERROR: DISMISSING SHOWMSG!! isfinishing! Dialog-Txt: ").append(message).toString();
            return null;
        }

        dialog.show();

        // The views are looked up only after show(), because the dialog installs its content view
        // when it is first shown.
        Button buttonYes = dialog.getWindow().findViewById(R.id.button_yes);
        Button buttonNo = dialog.getWindow().findViewById(R.id.button_no);
        CheckBox checkBox = dialog.getWindow().findViewById(R.id.checkbox);
        TextView textMsg = dialog.getWindow().findViewById(R.id.msg);

        buttonYes.setText(positiveText);

        if (negativeText!=null) {
            buttonNo.setText(negativeText);
        } else {
            // In the single-button case, No is hidden and Yes gets MATCH_PARENT width, weight 0.5
            // and no margins.
            buttonNo.setVisibility(View.GONE);

            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.5f
            );
            parameters.setMargins(0, 0, 0, 0);
            buttonYes.setLayoutParams(parameters);
        }

        // The checkbox appears only when setDontShowText was called and the layout contains one.
        if (checkBox!=null && dontShowChecked) {
            checkBox.setText(dontShowText);
            checkBox.setVisibility(View.VISIBLE);
        }

        // The message is parsed as HTML, so tags are rendered and a literal < or & must be
        // escaped.
        textMsg.setText(Html.fromHtml(message));

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Portrait uses the full display width and landscape uses 90%; for example, a landscape
        // display 1920 px wide gives a 1728 px dialog.
        if(displayMetrics.heightPixels > displayMetrics.widthPixels) {
            layoutParams.width = (int)(display.getWidth()*1.0);

        } else {
            layoutParams.width = (int)(display.getWidth()*0.9);
        }

        dialog.getWindow().setAttributes(layoutParams);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // checked stays false unless the checkbox is enabled, so a hidden box never
                // reports a tick.
                Boolean checked = false;

                if (dontShowChecked && checkBox!=null) {
                    checked = checkBox.isChecked();
                }

                final Boolean sticky = (dontShowChecked && checked);

                if (sticky) {
                    String stickyOption = positiveText + " / " +
                            PoibaseApp.instance.getString(R.string.str_dontshowanymore);
                } else {
                    // When the choice is not sticky, the app's shutdown hooks are cleared.
                    PoibaseApp.clearShutdownHooks();
                }

                // The dialog is dismissed before the listener is called.
                dialog.dismiss();
                if (listener!=null) {
                    listener.onPositive(checked);
                }


            }
        });

        // Mirrors the Yes handler but reports through onNegative.
        if (buttonNo!=null) {
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Boolean checked = false;

                    if (dontShowChecked && checkBox!=null) {
                        checked = checkBox.isChecked();
                    }

                    final Boolean sticky = (dontShowChecked && checked);

                    if (sticky) {
                        String stickyOption = negativeText + " / " +
                                PoibaseApp.instance.getString(R.string.str_dontshowanymore);
                    } else {
                        PoibaseApp.clearShutdownHooks();
                    }

                    dialog.dismiss();
                    if (listener!=null) {
                        listener.onNegative(checked);
                    }

                }
            });
        }

        return dialog;


    }


}
