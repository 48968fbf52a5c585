/*
 * Draws a floating speed-limit widget in a system overlay window above other apps. initWidget
 * inflates a horizontal or vertical layout and wires up its buttons. createLayoutParams builds the
 * window params that updateLayout, resetLayout, updateLayoutPosition and onTouch pass to the
 * WindowManager, using the position stored in AppSettings.overlayWidget, which onTouch rewrites
 * while dragging. Most view-updating methods first call ensureOverlayPermission, which posts a
 * notification and returns false when drawing over other apps is not allowed. Visibility changes
 * pause or resume the MapEngine and register or unregister powerReceiver, which refreshes the
 * keep-screen-on flag when charging starts or stops.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.MapEngine;

import app.destinations.AppUtils;
import app.destinations.ForegroundTracker;
import app.destinations.NotificationChannels;
import app.destinations.StyledAlertBuilder;
import app.poi.model.OfflinePois;
import app.settings.AppSettings;
import app.settings.AutoStartReceiver;
import app.settings.WarningManager;
import app.settings.online.OnlineOfflineSettings;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.RoundProgress;
import de.calrenix.poibase.gui.CockpitActivity;
import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.ReportActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;

public class OverlayWidget extends LinearLayout implements View.OnTouchListener {

    /**
     * Static, so ensureOverlayPermission queues the spoken permission warning at most once per
     * process; nothing here resets it.
     */
    public static boolean warningShown;

    /**
     * Id of the POI currently offered for voting, which the vote threads send to the server.
     * Integer.MIN_VALUE makes the first setPoiId with a real id differ, so the vote buttons
     * appear.
     */
    public int poiId = Integer.MIN_VALUE;
    /**
     * Drag zone along x in view coordinates, computed lazily in onTouch; 0 and Integer.MAX_VALUE
     * mean not yet computed.
     */
    public int minTouchX = 0, maxTouchX = Integer.MAX_VALUE;
    /**
     * Same drag zone along y, used only by the vertical layout.
     */
    public int minTouchY = 0, maxTouchY = Integer.MAX_VALUE;
    public boolean vertical = false;
    /**
     * Time of the previous ACTION_UP in milliseconds; it starts at 0 so the first tap never counts
     * as a double tap.
     */
    public long lastTapTime = 0;

    /**
     * Builds overlay window params for a top-left anchored, non-focusable window at the given
     * position. The screen is kept on unless screenOnWhileCharging is enabled and the device is not
     * charging.
     */
    public WindowManager.LayoutParams createLayoutParams(Context context, int xpos, int ypos) {
        // Keep-screen-on is dropped only when screenOnWhileCharging is on and no charger is
        // connected. With the setting enabled and plugged in, the flag is set; with the setting
        // disabled, it is always set.
        int flags = (AppSettings.screenOnWhileCharging.isEnabled() && !AppUtils.isPluggedIn(context)) ? 0
                : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // From Android 8.0, app overlays must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Not focusable and not touch modal, so key input and touches outside the widget go to the
        // app underneath, while FLAG_WATCH_OUTSIDE_TOUCH still reports outside touches to this
        // view.
        WindowManager.LayoutParams ret = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                xpos, ypos,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | flags,
                PixelFormat.TRANSPARENT);
        // Top-left gravity makes xpos and ypos offsets from the screen's top-left corner, matching
        // the raw coordinates that onTouch turns into a position.
        ret.gravity = Gravity.TOP | Gravity.LEFT;

        return ret;
    }

    /**
     * Reapplies window params from the stored position so the keep-screen-on flag follows the
     * current charging state. Exceptions from updateViewLayout, such as when the view is not
     * attached to the window manager, are swallowed.
     */
    public final void updateLayout() {
        Point position = AppSettings.overlayWidget.get(getContext());
        WindowManager.LayoutParams params = createLayoutParams(getContext(), position.x, position.y);
        WindowManager wm = (WindowManager) PoibaseApp.instance.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.updateViewLayout(this, params);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same steps as updateLayout: rebuilds params from the stored position and pushes them,
     * ignoring any exception. powerReceiver calls it when a charger is connected.
     */
    public final void resetLayout() {
        Point position = AppSettings.overlayWidget.get(getContext());
        WindowManager.LayoutParams params = createLayoutParams(getContext(), position.x, position.y);
        WindowManager wm = (WindowManager) PoibaseApp.instance.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.updateViewLayout(this, params);
        } catch (Exception ignore) {
        }
    }

    /**
     * Re-evaluates FLAG_KEEP_SCREEN_ON when charging state changes, since createLayoutParams
     * includes it only while charging when screenOnWhileCharging is enabled.
     */
    public BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches matter only with screenOnWhileCharging enabled, because otherwise
            // createLayoutParams does not depend on charging.
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                if (AppSettings.screenOnWhileCharging.isEnabled())
                    resetLayout();
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (AppSettings.screenOnWhileCharging.isEnabled())
                    updateLayout();
            }
        }

    };

    /**
     * Turns the background agent off. When autostartMode is 1 it first broadcasts SET_ON_OFF 0 to
     * AutoStartReceiver with the on/off action, then it always stops the background service.
     */
    public final void stopPoiAgent() {
        if (AppSettings.autostartMode == 1) {
            Intent notifyIntent = new Intent(PoibaseApp.instance.getApplicationContext(), AutoStartReceiver.class);
            notifyIntent.putExtra("SET_ON_OFF", 0);
            notifyIntent.setAction("POIbaseAgent_onoff");
            getContext().sendBroadcast(notifyIntent);
        }
        PoibaseApp.instance.stopBackgroundService();
    }

    /**
     * Before Android 6.0 the overlay permission is granted at install, so only later versions ask
     * Settings.canDrawOverlays.
     */
    static public boolean hasOverlayPermission() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.canDrawOverlays(PoibaseApp.instance);
    }

    /**
     * Returns true when overlays are allowed. Otherwise it posts a notification that opens the
     * main activity with showApp set, and returns false, and callers then skip their view work.
     * The spoken warning is queued only once per process and only while the app is in the
     * background.
     */
    static public boolean ensureOverlayPermission() {
        if (!hasOverlayPermission()) {
            if (!warningShown && !ForegroundTracker.getInstance().inForeground) {
                warningShown = true;
                WarningManager warner = new WarningManager();
                warner.queueSpeech(R.raw.poibase_notification,
                        PoibaseApp.instance.getString(R.string.action_needed_in_poibase));
            }
            // TaskStackBuilder gives a tap on the notification a back stack through the activity's
            // parent. FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending
            // intent.
            Intent dialogintent = new Intent(PoibaseApp.instance, POIbaseMainActivity.class);
            dialogintent.putExtra("showApp", true);
            PendingIntent pending = TaskStackBuilder.create(PoibaseApp.instance)
                    .addNextIntentWithParentStack(dialogintent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // mId allows you to update the notification later on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 notifications need a channel, which the NotificationChannels
                // background builder supplies; older versions use NotificationCompat with an
                // explicit channel id string.
                NotificationChannels nc = NotificationChannels.getInstance();
                // Both branches use the same fixed id, so repeated calls replace one notification
                // instead of stacking new ones.
                final int mId = 45345345;
                Notification.Builder builder = nc.buildBackgroundNotification(PoibaseApp.instance.getString(R.string.warning_action_needed),
                        PoibaseApp.instance.getString(R.string.right_for_systemalert_missing), pending);
                builder.setAutoCancel(true);
                nc.getNotificationManager().notify(mId, builder.build());
            } else {
                final int mId = 45345345;
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(PoibaseApp.instance, "de.calrenix.poibase.InfoWarning")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(PoibaseApp.instance.getString(R.string.warning_action_needed))
                                .setContentText(PoibaseApp.instance.getString(R.string.right_for_systemalert_missing))
                                .setAutoCancel(true)
                                .setContentIntent(pending);
                ((NotificationManager) PoibaseApp.instance.getSystemService(Context.NOTIFICATION_SERVICE)).
                        notify(mId, mBuilder.build());
            }
            return false;
        }
        return true;
    }

    /**
     * Starts CockpitActivity from the application context, which needs FLAG_ACTIVITY_NEW_TASK
     * because there is no calling activity.
     */
    static public void openCockpit() {
        Intent intent = new Intent(PoibaseApp.instance, CockpitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showApp", true);
        PoibaseApp.instance.startActivity(intent);
    }

    /**
     * Must run before any method that looks up child views, because it inflates the chosen layout
     * into this view. The result of the permission check is ignored here, so inflation happens
     * even without overlay permission and only the notification is posted.
     */
    public void initWidget(Context context, boolean vertical) {
        this.vertical = vertical;
        ensureOverlayPermission();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vertical)
            inflater.inflate(R.layout.overlay_widget_vertical, this, true);
        else
            inflater.inflate(R.layout.overlay_widget, this, true);
        Point position = AppSettings.overlayWidget.get(context);
        WindowManager.LayoutParams params = createLayoutParams(context, position.x, position.y);
        // setWarningMode(false) shows the no-warning layout, tints it and sizes the widget from
        // the screen, so it must follow the inflate.
        setWarningMode(false);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(params);
        setOnTouchListener(this);
        // The null check lets a layout without a close button work; the vote and plus buttons
        // below are looked up without one.
        Button close = (Button) this.findViewById(R.id.close_widget);
        if (close != null) {
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder b = new StyledAlertBuilder(new ContextThemeWrapper(view.getContext(), android.R.style.Theme_Holo_Light_Dialog));
                    // The entry index decides the action below: 0 closes, 1 opens the cockpit, and
                    // a third entry exists only when offline POI data is stored for the user, with
                    // its label chosen from isPoisEnabled.
                    final ArrayList<String> items = new ArrayList<String>() {{
                        add(PoibaseApp.instance.getString(R.string.close_and_exit));
                        add(PoibaseApp.instance.getString(R.string.back_to_poibase));
                    }};
                    if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER)) {
                        if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled())
                            items.add(PoibaseApp.instance.getString(R.string.to_online_mode));
                        else
                            items.add(PoibaseApp.instance.getString(R.string.to_offline_mode));
                    }
                    b.setTitle(R.string.quickmenu).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == 0) {
                                stopPoiAgent();
                                GpsStatus.stopNavigation(false);
                            } else if (which == 1) { //cockpit
                                openCockpit();
                            } else if (which == 2) {
                                // Re-checks for offline data at click time and passes the inverse
                                // of isPoisEnabled to applyOnlineState as the new state.
                                if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER)) {
                                    boolean toOnline = !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled();
                                    MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), toOnline, toOnline, true);
                                }
                            }

                        }
                    });

                    AlertDialog dialog = b.create();
                    // The dialog is shown from an overlay view rather than an activity, so it
                    // needs a system window type: TYPE_APPLICATION_OVERLAY from Android 8.0 and
                    // TYPE_SYSTEM_ALERT before. From 6.0 on, the type is set only when overlays
                    // are permitted.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (Settings.canDrawOverlays(PoibaseApp.instance))
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String debug = "Build-Version_Code: " + Build.VERSION.SDK_INT;
                        if (Settings.canDrawOverlays(PoibaseApp.instance))
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    } else
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            });
        }
        Button cancelbtn = (Button) findViewById(R.id.vote_cancel);
        cancelbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hides the vote buttons first, then sends the down-vote on a new thread so the
                // server call stays off the UI thread; poiId is read when the thread runs.
                setVoteMode(false);
                new Thread() {
                    public void run() {
                        PoibaseApp.instance.getServerClient().downVotePoi(poiId);
                    }
                }.start();
            }
        });
        Button votebtn = (Button) findViewById(R.id.vote_btn);
        votebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same pattern as the cancel button, but sends a confirmation for poiId.
                setVoteMode(false);
                new Thread() {
                    public void run() {
                        PoibaseApp.instance.getServerClient().confirmPoi(poiId, true);
                    }
                }.start();
            }
        });
        Button plusbtn = (Button) findViewById(R.id.plus_btn);
        plusbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the warner service enabled, the last fix is copied so the report gets its
                // own Location; a null location is passed through unchanged. The agent is stopped
                // only when startReportFromLocation returns true.
                Location currentLocation = PoiwarnerService.lastLocation;
                if (PoiwarnerService.enabled && currentLocation != null)
                    currentLocation = new Location(currentLocation);
                if (ReportActivity.startReportFromLocation(PoibaseApp.instance, currentLocation, true))
                {
                    stopPoiAgent();
                }
            }
        });
        // The null check allows a layout without this unit label.
        TextView kmhunit = (TextView) findViewById(R.id.kmh);
        if (kmhunit != null) {
            if (AppSettings.useMph.isEnabled())
                kmhunit.setText(R.string.str_mph);
            else
                kmhunit.setText(R.string.str_kmh);
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Without overlay permission nothing else runs, so neither the MapEngine nor the power
        // receiver changes state.
        if (!ensureOverlayPermission())
            return;
        // With screenOnWhileCharging on, the params are rebuilt in both charging states so the
        // keep-screen-on flag matches the current one.
        if (AppSettings.screenOnWhileCharging.isEnabled()) {
            if (AppUtils.isPluggedIn(changedView.getContext()))
                resetLayout();
            else
                resetLayout();
        } else
            updateLayout();
        // Showing the widget resumes the MapEngine and listens for charger connect and disconnect
        // so powerReceiver can refresh the window flags.
        if (visibility == View.VISIBLE) {
            MapEngine.getInstance().onResume();
            String DebugRefenrenceCounter = "reference counter " + "MapEngine" + ": " + MapEngine.getInstance().getResourceReferenceCount();
            IntentFilter powerIntentFilter = new IntentFilter();
            powerIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            powerIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            getContext().registerReceiver(powerReceiver, powerIntentFilter);
        } else {
            // onPause is called only while the engine reports a positive resource reference count.
            int count = MapEngine.getInstance().getResourceReferenceCount();
            if (count > 0) {
                MapEngine.getInstance().onPause();
                String DebugRefenrenceCounter = "reference counter " + "MapEngine" + ": " + count;
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when the widget is hidden twice; that case is ignored.
            try {
                if (getContext() != null)
                    getContext().unregisterReceiver(powerReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the widget from its window also drops the power receiver, with the same
        // handling of an unregistered receiver.
        super.onDetachedFromWindow();
        try {
            if (getContext() != null)
                getContext().unregisterReceiver(powerReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false without overlay permission leaves the event unhandled.
        if (!ensureOverlayPermission())
            return false;
        // DOWN and MOVE drag the widget, UP saves the position and detects a double tap, and other
        // actions are not consumed.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            // only touches between the buttons drag the widget
            if (vertical) {
                int y = (int) (event.getY() - view.getY());
                // Bounds are computed once from the close button, or from the vote-cancel button
                // if the close button is hidden, plus a 25-pixel margin, and mirrored at the far
                // edge. Example: a close button at y 10 with height 40 and a view height of 400
                // give minTouchY 75 and maxTouchY 325. If neither button is visible, minTouchY
                // stays 0 and this runs again on the next event.
                if (minTouchY == 0 || maxTouchY == Integer.MAX_VALUE) {
                    Button closebtn = (Button) findViewById(R.id.close_widget);
                    Button cancelbtn = (Button) findViewById(R.id.vote_cancel);
                    if (closebtn.getVisibility() == View.VISIBLE)
                        minTouchY = (int) (closebtn.getY() + closebtn.getHeight()) + 25;
                    else if (cancelbtn.getVisibility() == View.VISIBLE)
                        minTouchY = (int) (cancelbtn.getY() + cancelbtn.getHeight()) + 25;
                    maxTouchY = view.getHeight() - minTouchY;
                    String debug = "min/max click: (y) " + minTouchY + "/" + maxTouchY;
                }
                // Touches outside the drag zone are consumed without moving the widget.
                if (y < minTouchY || y > maxTouchY)
                    return true;
            } else {
                int x = (int) (event.getX() - view.getX());
                // The horizontal layout applies the same rule along x, using the buttons' x and
                // width.
                if (minTouchX == 0 || maxTouchX == Integer.MAX_VALUE) {
                    Button closebtn = (Button) findViewById(R.id.close_widget);
                    Button cancelbtn = (Button) findViewById(R.id.vote_cancel);
                    if (closebtn.getVisibility() == View.VISIBLE)
                        minTouchX = (int) (closebtn.getX() + closebtn.getWidth()) + 25;
                    else if (cancelbtn.getVisibility() == View.VISIBLE)
                        minTouchX = (int) (cancelbtn.getX() + cancelbtn.getWidth()) + 25;
                    maxTouchX = view.getWidth() - minTouchX;
                    String debug = "min/max click: " + minTouchX + "/" + maxTouchX;
                }
                if (x < minTouchX || x > maxTouchX)
                    return true;
            }

            // The widget is centred under the finger: half the view size is subtracted from the
            // raw screen coordinates, and y is raised by a further 25 dp. Example: width 300,
            // height 200, rawX 500, rawY 800 and density 2 give newX 350 and newY 800 - 100 - 50 =
            // 650.
            int x = view.getWidth() / 2;
            int y = view.getHeight() / 2;

            int newX = (int) event.getRawX() - x;

            int offsetHeight = 25;
            double offsetHeightFactor = Math.ceil(offsetHeight * PoibaseApp.instance.getResources().getDisplayMetrics().density);
            int newY = (int) event.getRawY() - y - (int) offsetHeightFactor;

            // The position is stored on every move so later layout refreshes reuse it;
            // saveOverlayWidgetPosition persists it on ACTION_UP.
            AppSettings.overlayWidget.set(getContext(), new Point(newX, newY));

            WindowManager.LayoutParams params = createLayoutParams(getContext(), newX, newY);

            WindowManager wm = (WindowManager) PoibaseApp.instance.getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(this, params);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Two ACTION_UP events less than 300 ms apart open the cockpit; for example, ups at
            // 1000 and 1250 ms give a deltaTime of 250. lastTapTime is updated on every up, so a
            // third quick tap opens it again.
            AppSettings.saveOverlayWidgetPosition(PoibaseApp.instance);
            long time = System.currentTimeMillis();
            long deltaTime = time - lastTapTime;
            if (deltaTime < 300) {
                openCockpit();
            }
            lastTapTime = time;
            return true;
        }
        return false;
    }

    public OverlayWidget(Context context) {
        super(context);
        // Orientation comes from the verticalOverlay setting.
        initWidget(context, AppSettings.verticalOverlay.isEnabled());
    }

    public OverlayWidget(Context context, boolean vertical) {
        super(context);
        initWidget(context, vertical);
    }

    /**
     * Swaps the no-warning and warning layouts and tints the visible one grey with alpha
     * overlayTransparency, then sizes the wrapper from the shorter screen side. overlaySize is a
     * percentage of that side, and the other dimension is divided by 2.1: a 1080 px side with
     * overlaySize 40 gives 432 by 206 horizontally and 206 by 432 vertically. A layout pass is
     * requested only when the size changes.
     */
    @SuppressWarnings("deprecation")
    public void setWarningMode(boolean active) {
        if (!ensureOverlayPermission())
            return;
        LinearLayout nowarninglayout = (LinearLayout) findViewById(R.id.layout_nowarning);
        LinearLayout warninglayout = (LinearLayout) findViewById(R.id.layout_warning);
        if (active) {
            nowarninglayout.setVisibility(GONE);
            warninglayout.setBackgroundColor(Color.argb(AppSettings.overlayTransparency, 0x88, 0x88, 0x88));
            warninglayout.setVisibility(VISIBLE);
        } else {
            nowarninglayout.setBackgroundColor(Color.argb(AppSettings.overlayTransparency, 0x88, 0x88, 0x88));
            nowarninglayout.setVisibility(VISIBLE);
            warninglayout.setVisibility(GONE);
        }
        Display display = ((WindowManager) PoibaseApp.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Using the shorter side keeps the widget the same size in portrait and landscape.
        if (height < width)
            width = height;
        FrameLayout wrapper = (FrameLayout) findViewById(R.id.overlaywidget);
        LayoutParams lparam = (LayoutParams) wrapper.getLayoutParams();
        if (vertical) {
            int size2 = (int) Math.round(AppSettings.overlaySize / 100.0 * width);
            if (lparam.height != size2) {
                lparam.height = size2;
                lparam.width = (int) Math.round(lparam.height / 2.1);
                wrapper.setLayoutParams(lparam);
                wrapper.requestLayout();
                requestLayout();
            }
        } else {
            int size2 = (int) Math.round(AppSettings.overlaySize / 100.0 * width);
            if (lparam.width != size2) {
                lparam.width = size2;
                lparam.height = (int) Math.round(lparam.width / 2.1);
                wrapper.setLayoutParams(lparam);
                wrapper.requestLayout();
                requestLayout();
            }
        }
    }

    /**
     * Pushes params from the stored position after the permission check.
     */
    public void updateLayoutPosition(Context context) {
        if (!ensureOverlayPermission())
            return;
        Point position = AppSettings.overlayWidget.get(context);
        WindowManager.LayoutParams params = createLayoutParams(context, position.x, position.y);
        WindowManager wm = (WindowManager) PoibaseApp.instance.getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(this, params);
    }

    public void setPoiId(int poiId) {
        // Vote buttons are shown only when the id changes, and this check must come before the new
        // id is stored.
        if (poiId != this.poiId)
            setVoteMode(true);
        this.poiId = poiId;
    }

    public void setVoteMode(boolean vote) {
        if (!ensureOverlayPermission())
            return;
        Button cancelbtn = (Button) findViewById(R.id.vote_cancel);
        Button votebtn = (Button) findViewById(R.id.vote_btn);
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        cancelbtn.setVisibility(vote ? View.VISIBLE : View.INVISIBLE);
        votebtn.setVisibility(vote ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Previews a transparency value: resets to the no-warning layout and applies alpha val (0 to
     * 255 for Color.argb) directly, instead of overlayTransparency.
     */
    public void setTestTransparency(int val) {
        if (!ensureOverlayPermission())
            return;
        setWarningMode(false);
        LinearLayout nowarninglayout = (LinearLayout) findViewById(R.id.layout_nowarning);
        nowarninglayout.setBackgroundColor(Color.argb(val, 0x88, 0x88, 0x88));
    }

    public void updateMaxSpeedAnnounce(int wanted, int distTotal, int distRemaining) {
        if (!ensureOverlayPermission())
            return;
        TextView textview = (TextView) findViewById(R.id.maxspeed_kmh_announce);
        RoundProgress progressCircle = (RoundProgress) findViewById(R.id.maxspeed_announce_progress);
        // A non-positive distTotal hides the announcement, which also keeps the division below
        // from dividing by zero.
        if (distTotal <= 0) {
            progressCircle.setVisibility(View.INVISIBLE);
            textview.setVisibility(View.GONE);
        } else {
            // The text is rewritten only when the value changes, and three-digit limits are
            // narrowed to 0.9 horizontal scale.
            if (textview.getText().toString().compareTo(Integer.toString(wanted)) != 0) {
                textview.setText(Integer.toString(wanted));
                if (wanted > 99)
                    textview.setTextScaleX(0.9f);
                else
                    textview.setTextScaleX(1.0f);
            }
            // Progress is the share of the distance already covered, in percent: distTotal 500 and
            // distRemaining 200 give 60.
            float arc = (float) (distTotal - distRemaining) / (float) distTotal * 100;
            String test = "sweepAngle: " + arc;
            progressCircle.setProgress((int) arc);
            textview.setVisibility(View.VISIBLE);
            progressCircle.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Hides the limit when there is none. Otherwise it shows the limit, converting to mph when
     * useMph is enabled. With overlayWidgetShow 2 the whole widget is visible only while
     * warning.
     */
    public void updateSpeedDisplay(boolean hasSpeedLimit, int speedKmh, boolean warningActive) {
        TextView kmh = (TextView) findViewById(R.id.maxspeed_kmh);
        if (!ensureOverlayPermission() || kmh == null)
            return;
        ImageView tacho = (ImageView) findViewById(R.id.image_speedtacho);
        ImageView tacho_warning = (ImageView) findViewById(R.id.image_speedtacho_warning);
        // Views are hidden only while the limit is currently shown, so repeated calls without a
        // limit change nothing.
        if (!hasSpeedLimit && kmh.getVisibility() == View.VISIBLE) {
            kmh.setVisibility(View.GONE);
            tacho_warning.setVisibility(View.GONE);
            tacho.setVisibility(View.VISIBLE);
        } else if (hasSpeedLimit) {
            if (AppSettings.useMph.isEnabled()) {
                // Converts to mph and rounds to the nearest 10: 100 km/h is about 62.1 mph and
                // shows 60, and 130 km/h is about 80.8 mph and shows 80.
                speedKmh = (int) (10 * Math.round((((double) (speedKmh) / 1.609344) / 10)));
            }
            kmh.setText(Integer.toString(speedKmh));
            if (speedKmh > 99)
                kmh.setTextScaleX(0.9f);
            else
                kmh.setTextScaleX(1.f);
            if (warningActive) {
                tacho.setVisibility(View.GONE);
                tacho_warning.setVisibility(View.VISIBLE);
                if (AppSettings.overlayWidgetShow == 2)
                    this.setVisibility(View.VISIBLE);
            } else {
                tacho_warning.setVisibility(View.GONE);
                tacho.setVisibility(View.VISIBLE);
                if (AppSettings.overlayWidgetShow == 2)
                    this.setVisibility(View.INVISIBLE);
            }
            kmh.setVisibility(View.VISIBLE);

        }
    }
}
