/*
 * Progress dialog that shows either a frame animation or, in spinner mode, a progress bar, with a
 * default please-wait message. The views are bound in onCreate, so the view fields stay null until
 * the dialog is first created. show displays nothing when the owning activity is gone or
 * finishing. dismiss stops the animation and clears spinnerMode.
 */
package app.destinations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Custom progress dialog created in onCreate with layout view_custom_progress_dialog.
 */
public class LoadingDialog extends ProgressDialog {
    public AnimationDrawable animation;
    public ImageView animationView;
    public ProgressBar progressBar;
    public TextView messageView;
    public boolean spinnerMode = false;
    public String message = null;
    /**
     * Held weakly so the dialog does not keep its activity alive. It is null for a non-activity
     * context, which means show never displays the dialog.
     */
    public WeakReference<Activity> activityRef;

    public LoadingDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) context);
        } else {
            if (activityRef != null) {
                activityRef.clear();
            }
            activityRef = null;
        }
    }

    @Override
    public void dismiss() {
        // Any exception thrown while dismissing is swallowed, so callers never see it.
        try {
            super.dismiss();
            if (!spinnerMode && animation != null) {
                animation.stop();
            }
            // Reset here, so the next show uses the animation unless the caller sets spinnerMode
            // again.
            spinnerMode = false;
        } catch (final Exception e) {
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_progress_dialog);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        animationView = (ImageView)findViewById(R.id.animation);
        animationView.setBackgroundResource(R.drawable.custom_progress_dialog_animation);
        animation = (AnimationDrawable)animationView.getBackground();
        messageView = (TextView)findViewById(R.id.message);
        // A message assigned before creation is kept. Otherwise the text is built from the
        // please-wait string resource with a ".." suffix.
        if (message == null) {
            StringBuilder builder = new StringBuilder();
            message = DebugLog.appendResource(PoibaseApp.instance, R.string.please_wait, builder, "..");
        }
        messageView.setText(message);
        // In spinner mode the progress bar replaces the animation. Otherwise the layout's own
        // visibilities apply.
        if (spinnerMode) {
            progressBar.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        WeakReference<Activity> activityRef = this.activityRef;
        boolean isFinishing = true; // Only shown for a live activity that is neither finishing nor destroyed.
        if (activityRef != null && activityRef.get() != null) {
            int version = Build.VERSION.SDK_INT;
            boolean isDestroyed = this.activityRef.get().isDestroyed();
            if (!this.activityRef.get().isFinishing() && !isDestroyed) {
                isFinishing = false;
            }
            String msg = "isFinishing: " + isFinishing;
        }
        if (!isFinishing) {
            super.show();
            // The animation starts only after super.show, which runs onCreate the first time and
            // so fills the animation field; in spinner mode it stays stopped.
            if (!spinnerMode) {
                AnimationDrawable animation = this.animation;
                if (animation != null) {
                    animation.start();
                }
            }
        }
    }
}
