package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.AppSettings;

import com.android.vending.billing.InAppBillingStandInService;

import de.calrenix.poibase.services.PoiwarnerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import poiserver.PoiServerStandIn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program under Robolectric the way Android would: the Application that the manifest
 * names, then the launcher activity and each screen it opens, and prints what the top screen shows.
 * Not a test: run it with {@code mvn -B test -Pstart}. The system property {@code start.clicks}
 * holds the user's steps, comma-separated (see {@link #click}); after each, once the app is quiet,
 * the screen, the dialogs that show, the latest toast and the notifications posted meanwhile are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The activities started so far, the top one first, as Android's back stack holds them. */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The last fix of the device's GPS. */
    public Location fix;
    private Toast toast;
    private final List<Notification> notified = new ArrayList<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Start device = new Start();
        device.prepareDevice();
        pointServerAtThisMachine();
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        device.await();
        device.print();
        String clicks = System.getProperty("start.clicks", "");
        for (String step : clicks.split(",")) {
            if (!step.trim().isEmpty()) {
                System.out.println("The user " + (step.trim().startsWith("@") ? "drives to " : "taps ") + step.trim());
                device.click(step.trim());
                device.await();
                device.print();
            }
        }
    }

    /**
     * The device as a user has it: the permissions the app declares granted (drawing over other apps
     * too), and a last GPS fix.
     */
    public void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            ShadowSettings.setCanDrawOverlays(true);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "52.52")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lon", "13.40")));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        serve(new Intent(app, PoiwarnerService.class), PoiwarnerService.class);
        serve(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setComponent(new ComponentName(app, InAppBillingStandInService.class)), InAppBillingStandInService.class);
    }

    /** Lets a bindService call with this intent reach the service, as Android binds it. */
    public static void serve(Intent intent, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    /**
     * The POI server: the stand-in of stubs/poiserver on a free loopback port, its certificate
     * installed on the device as a user's, unless start.server (host:port/) names another one. The
     * app finds it through its stored base-URL setting, which it falls back to.
     */
    public static void pointServerAtThisMachine() {
        String server = System.getProperty("start.server");
        try {
            if (server == null) {
                server = "localhost:" + PoiServerStandIn.start(0).installCertificateOnDevice().port() + "/";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppSettings.saveBaseUrl(RuntimeEnvironment.getApplication(), server);
    }

    /** Starts the activity that the intent names, as Android does: create, start, resume, visible. */
    public Activity launch(Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return top();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Runs what is queued, then follows the screens that were opened or closed meanwhile. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        } else if (top().isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
            settle();
        }
    }

    /** Lets the app work, as the user watches, until what shows has not changed for two seconds (30 s at most). */
    public void await() {
        String seen = "";
        for (int i = 0, quiet = 0; i < 600 && quiet < 40; i++) {
            settle();
            String now = screen() + ShadowToast.shownToastCount() + notifications().size();
            quiet = now.equals(seen) ? quiet + 1 : 0;
            seen = now;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * One step of the user, on the dialogs that show and the top screen: {@code id} taps the view of
     * that id name, {@code id=text} types the text into it, {@code @lat/lon/kmh} drives there (see
     * {@link #drive}), any other text taps the button, row or dialog button that shows it.
     */
    public void click(String step) {
        String[] typed = step.split("=", 2);
        if (step.startsWith("@")) {
            String[] place = step.substring(1).split("/");
            drive(Double.parseDouble(place[0]), Double.parseDouble(place[1]), Double.parseDouble(place[2]));
        } else if (typed.length == 2 && find(typed[0]) instanceof TextView) {
            ((TextView) find(typed[0])).setText(typed[1]);
        } else if (find(step) != null) {
            find(step).performClick();
        } else if (windows().stream().noneMatch(window -> tap(window, step))) {
            throw new IllegalArgumentException("Nothing shows " + step + " on " + top().getClass().getSimpleName());
        }
        settle();
    }

    /**
     * The device's GPS reports the next fix one second after the last, at this place and speed,
     * heading from the last fix to it.
     */
    public void drive(double lat, double lon, double kmh) {
        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLatitude(lat);
        next.setLongitude(lon);
        next.setSpeed((float) (kmh / 3.6));
        next.setBearing(fix.distanceTo(next) > 0 ? fix.bearingTo(next) : fix.getBearing());
        next.setAccuracy(5);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        next.setTime(fix.getTime() + 1000);
        next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix = next;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The windows the user sees: the dialogs that show, the latest first, then the top screen. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (owner == top() || !(owner instanceof Activity))) {
                windows.add(0, dialog.getWindow().getDecorView());
            }
        }
        windows.add(top().getWindow().getDecorView());
        return windows;
    }

    /** The view of this id name (the app's or Android's) in the windows, a shown one first, or null. */
    private View find(String idName) {
        for (View window : windows()) {
            for (String type : new String[] {top().getPackageName(), "android"}) {
                int id = top().getResources().getIdentifier(idName, "id", type);
                View view = id == 0 ? null : window.findViewById(id);
                if (view != null) {
                    return shown(window, id) != null ? shown(window, id) : view;
                }
            }
        }
        return null;
    }

    /** The first view with this id that shows, or null. */
    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the innermost clickable view or list row that shows this text; false if none does. */
    private static boolean tap(View view, String text) {
        if (!shows(view, text)) {
            return false;
        }
        List<View> inside = inside(view);
        for (int i = 0; i < inside.size(); i++) {
            if (tap(inside.get(i), text)) {
                return true;
            } else if (view instanceof AdapterView && shows(inside.get(i), text)) {
                AdapterView<?> list = (AdapterView<?>) view;
                int row = list.getFirstVisiblePosition() + i;
                list.performItemClick(inside.get(i), row, list.getItemIdAtPosition(row));
                return true;
            }
        }
        if (view.isClickable()) {
            view.performClick();
            return true;
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        return view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || inside(view).stream().anyMatch(child -> shows(child, text));
    }

    /** A view's children; for a list also the rows it has not laid out yet, as scrolling shows them. */
    private static List<View> inside(View view) {
        List<View> inside = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            inside.add(((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = list.getFirstVisiblePosition() + inside.size(); i < list.getCount(); i++) {
                inside.add(list.getAdapter().getView(i, null, list));
            }
        }
        return inside;
    }

    /** What shows: the top screen, then each dialog on it. */
    public String screen() {
        List<View> windows = windows();
        StringBuilder out = new StringBuilder("Screen: " + top().getClass().getName() + "\n");
        print(windows.remove(windows.size() - 1), "", out);
        for (View dialog : windows) {
            out.append("Dialog:\n");
            print(dialog, "  ", out);
        }
        return out.toString();
    }

    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Prints what shows, the latest toast if new, and the notifications posted since the last print. */
    public void print() {
        System.out.print(screen());
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications()) {
            if (!notified.contains(n)) {
                notified.add(n);
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Writes each visible view: its id name, class, text, and whether it is checked. */
    public static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // ids made in code (no package byte) name no resource
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getId() >>> 24 == 0 ? Integer.toHexString(view.getId()) : view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String checked = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "";
        out.append(indent + (id.isEmpty() ? "" : id + " ") + view.getClass().getSimpleName() + text + checked + "\n");
        for (View child : inside(view)) {
            print(child, indent + "  ", out);
        }
    }
}
