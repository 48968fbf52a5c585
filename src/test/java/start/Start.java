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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.settings.AppSettings;

import com.android.vending.billing.InAppBillingStandInService;

import de.calrenix.poibase.services.PoiwarnerService;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import poiserver.PoiServerStandIn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the program under Robolectric the way Android would: the Application that the manifest
 * names, then the launcher activity and each screen it opens, and prints what the top screen shows.
 * Not a test: run it with {@code mvn -B test -Pstart}. The system property {@code start.clicks}
 * holds the user's steps, comma-separated (a comma written {@code \,} stays in its step; see
 * {@link #click}); after each, once the app is quiet, the screen, the dialogs that show, the latest
 * toast and the notifications posted meanwhile are printed. {@code start.lang} (e.g. {@code de})
 * is the device's language, from the Application's creation on.
 */
@RunWith(Start.Device.class)
public class Start {

    /** Runs the start on a device whose language is start.lang (a resource qualifier), if given. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> type) throws InitializationError {
            // An unset start.lang gives empty qualifiers, which means the default device.
            super(type, defaultInjector().bind(GlobalConfigProvider.class,
                    () -> new Config.Builder().setQualifiers(System.getProperty("start.lang", "")).build()).build());
        }
    }

    /** The activities started so far, the top one first, as Android's back stack holds them. */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The last fix of the device's GPS. */
    public Location fix;
    /** The intent of each screen started for a result, as its caller sent it; the screen below it is its caller. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    /** True after HOME: the top screen is stopped until the user's next step brings the app back. */
    private boolean home;
    /**
     * The last toast printed, compared by identity, so each toast is printed only once.
     */
    private Toast toast;
    /**
     * The notifications already printed.
     */
    private final List<Notification> notified = new ArrayList<>();

    public static void main(String[] args) {
        // The exit code is 0 only when the start ran without failure.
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
        // This splits at each comma not preceded by a backslash. For example, "a\,b,c" gives
        // "a\,b" and "c", and the replace turns the first into "a,b". An unset property gives one
        // empty step, which is skipped.
        for (String written : clicks.split("(?<!\\\\),")) {
            String step = written.trim().replace("\\,", ",");
            if (!step.isEmpty()) {
                System.out.println("The user " + (step.startsWith("@") ? "drives to " : step.matches("BACK|HOME|SWIPE") ? "presses " : "taps ") + step);
                device.click(step);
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
            // Every permission the manifest requests is granted.
            shadowOf(app).grantPermissions(info.requestedPermissions);
            ShadowSettings.setCanDrawOverlays(true);
        } catch (PackageManager.NameNotFoundException e) {
            // The package of the running app is always found; the checked exception is only
            // wrapped.
            throw new IllegalStateException(e);
        }
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "52.52")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lon", "13.40")));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Both services are created before the app starts, so its bindService calls reach them.
        serve(new Intent(app, PoiwarnerService.class), PoiwarnerService.class);
        serve(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setComponent(new ComponentName(app, InAppBillingStandInService.class)), InAppBillingStandInService.class);
    }

    /** Lets a bindService call with this intent reach the service, as Android binds it. */
    public static void serve(Intent intent, Class<? extends Service> type) {
        // The service is only created, never started. Its onBind result is the binder that every
        // bind with this intent gets.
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
                // Port 0 lets the system pick a free port.
                server = "localhost:" + PoiServerStandIn.start(0).installCertificateOnDevice().port() + "/";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppSettings.saveBaseUrl(RuntimeEnvironment.getApplication(), server);
    }

    /** Starts the activity that the intent names, as Android does: create, start, resume, visible. */
    public Activity launch(Intent intent) {
        // -1 means the screen is not started for a result.
        return launch(intent, -1);
    }

    /**
     * Starts the activity that the intent names, as Android does; for a result (a request code of 0 or
     * more), with the top screen as its caller. Where the activity is in the stack and is singleTask,
     * or the intent clears the top to it, the screens above it close first; a singleTask one then gets
     * the intent in onNewIntent instead of a new copy opening.
     */
    public Activity launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> named = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            type = named;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // a screen that finishes is not brought back (the cockpit restarts itself so)
        ActivityController<? extends Activity> open = stack.stream().filter(screen -> screen.get().getClass() == type && !screen.get().isFinishing()).findFirst().orElse(null);
        boolean singleTask = launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK;
        Activity caller = stack.isEmpty() ? null : top();
        // After HOME the top screen is already stopped, so it is not paused and stopped a second
        // time.
        if (caller != null && !home) {
            stack.peek().pause().stop();
        }
        // a screen that opens brings the app back
        home = false;
        if (open != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            ActivityController<? extends Activity> above = null;
            // Every screen above the open one is destroyed. above ends as the one just over it,
            // the screen whose result would go to it.
            while (stack.peek() != open) {
                above = stack.pop().destroy();
            }
            // A singleTask screen stays as it is: it comes back and gets the intent, and no new
            // copy is built.
            if (singleTask) {
                comeBack(above, passed(intent));
                settle();
                return top();
            }
            // With FLAG_ACTIVITY_CLEAR_TOP alone, the old copy closes too and a new one opens on
            // the screen below it.
            stack.pop().destroy();
            caller = stack.isEmpty() ? null : top();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, passed(intent));
        // A result needs a caller, so a request on an empty stack opens a plain screen.
        if (requestCode >= 0 && caller != null) {
            shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
            requests.put(screen.get(), intent);
        }
        // setup runs create, start, postCreate, resume and makes the window visible.
        stack.push(screen.setup());
        settle();
        return top();
    }

    /** The intent as the other screen gets it: through a parcel, as Android hands it on, so its extras are copies. */
    private static Intent passed(Intent intent) {
        // A screen that set no result intent passes null on unchanged.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The copy read back from the parcel shares no extras objects with the intent that was
            // sent.
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static int launchMode(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // A class the package manager does not know is launched as a standard screen.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * The top screen comes back, as Android brings back a caller: restarted, then the result of the
     * closed screen above it if it was started for one (to the fragment that asked for it, if one
     * did), then the new intent if any, then resumed.
     */
    private void comeBack(ActivityController<? extends Activity> closed, Intent newIntent) {
        stack.peek().restart();
        // The request is removed as it is read, so each result is delivered only once.
        Intent request = closed == null ? null : requests.remove(closed.get());
        if (request != null) {
            ShadowActivity result = shadowOf(closed.get());
            // The closed screen's result intent goes through a parcel, like any intent passed on.
            shadowOf(top()).receiveResult(request, result.getResultCode(), passed(result.getResultIntent()));
        }
        if (newIntent != null) {
            stack.peek().newIntent(newIntent);
        }
        // Resume comes last, after the result and the new intent, as with a caller coming back.
        stack.peek().resume();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /**
     * Runs what is queued, then follows the screens that were opened or closed meanwhile, and prints
     * each intent that went to another app.
     */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) {
            return;
        }
        // Plain startActivity calls show up here too, with request code -1, and launch treats
        // those as not for a result.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            // the list of started intents without request codes is kept alike
            shadowOf(top()).getNextStartedActivity();
        }
        // An intent without a component goes to another app. A chooser's target is unwrapped from
        // EXTRA_INTENT before it is printed.
        if (next != null && next.intent.getComponent() != null) {
            launch(next.intent, next.requestCode);
        } else if (next != null) {
            Intent other = next.intent.hasExtra(Intent.EXTRA_INTENT) ? next.intent.getParcelableExtra(Intent.EXTRA_INTENT) : next.intent;
            System.out.println("Intent to another app: " + other.getAction() + (other.getData() == null ? "" : " " + other.getData())
                    + (other.hasExtra(Intent.EXTRA_SUBJECT) ? ", subject \"" + other.getStringExtra(Intent.EXTRA_SUBJECT) + "\"" : "")
                    + (other.hasExtra(Intent.EXTRA_TEXT) ? ", text \"" + other.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
            // Further intents may be queued, so each one is handled in turn.
            settle();
        } else if (top().isFinishing()) {
            // The top screen finished while the queue ran. It is closed, and the screen below
            // comes back with its result.
            ActivityController<? extends Activity> closed = stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                comeBack(closed, null);
                settle();
            }
        }
    }

    /** Lets the app work, as the user watches, until what shows has not changed for two seconds (30 s at most). */
    public void await() {
        String seen = "";
        // At most 600 rounds of 50 ms, which is 30 s. It stops once 40 rounds in a row, 2 s, show
        // the same screen, toast count and notification count.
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
     * that id name, {@code id=text} types the text into it (after a tap that gives it the focus),
     * {@code =text} into the one text field of the dialog that shows (else of the screen),
     * {@code id=number} drags that slider to the value, {@code @lat/lon/kmh} drives there (see
     * {@link #drive}), {@code BACK} and {@code HOME} press those keys, {@code SWIPE} swipes the pager
     * that shows to its next page, any other text taps the button, row or dialog button that shows it
     * (a spinner's row: that row is selected, as the user's pick in its list does).
     */
    public void click(String step) {
        if (stack.isEmpty()) {
            throw new IllegalStateException("The app has closed");
        } else if (home) {
            // the user comes back to the app
            home = false;
            // Coming back from HOME restarts and resumes the top screen before the step is
            // applied.
            stack.peek().restart().resume();
        }
        // A limit of 2 keeps any further '=' in the text. For example, "note=a=b" types "a=b" into
        // note.
        String[] typed = step.split("=", 2);
        // windows() lists the latest dialog first, so an empty id means that dialog's text field,
        // or the screen's when no dialog shows.
        View field = typed.length < 2 ? null : typed[0].isEmpty() ? shown(windows().get(0), view -> view instanceof EditText) : find(typed[0]);
        if (step.equals("BACK")) {
            top().onBackPressed();
        } else if (step.equals("HOME")) {
            // the app's screens stop; the app hears of it a second later
            stack.peek().pause().stop();
            home = true;
            // This advances the clock by a second, the delay with which the app hears of the stop.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        } else if (step.equals("SWIPE")) {
            ViewPager pager = (ViewPager) windows().stream().map(window -> shown(window, view -> view instanceof ViewPager))
                    .filter(view -> view != null).findFirst().orElseThrow(() -> new IllegalArgumentException("No pages show"));
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.startsWith("@")) {
            String[] place = step.substring(1).split("/");
            // Speed is given in km/h; the place comes from lat and lon.
            drive(Double.parseDouble(place[0]), Double.parseDouble(place[1]), Double.parseDouble(place[2]));
        } else if (field instanceof TextView) {
            field.requestFocus();
            ((TextView) field).setText(typed[1]);
        } else if (field instanceof SeekBar || field instanceof DiscreteSeekBar) {
            slide(field, Integer.parseInt(typed[1]));
        } else if (find(step) != null) {
            // A view whose id matches the step takes priority over one that shows the step as its
            // text.
            find(step).performClick();
        } else if (windows().stream().noneMatch(window -> tap(window, step))) {
            throw new IllegalArgumentException("Nothing shows " + step + " on " + top().getClass().getSimpleName());
        }
        settle();
    }

    /**
     * Drags the slider's thumb to the value as a finger does: down and up at its place on the track,
     * so that the slider's listener hears the drag and the change from the user.
     */
    private static void slide(View bar, int value) {
        float x;
        if (bar instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) bar;
            int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
            // For example, a width of 100 with padding 10 on each side gives a track of 80. With
            // min 0, max 100 and value 25, x is 10 + 80 × 25 / 100 = 30.
            x = bar.getPaddingLeft() + track * (value - seekBar.getMin()) / (float) (seekBar.getMax() - seekBar.getMin());
        } else {
            // DiscreteSeekBar's own position for a value, reached through reflection.
            x = ReflectionHelpers.callInstanceMethod(bar, "xOf", ClassParameter.from(int.class, value));
        }
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events land at the same x, halfway down the bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    /**
     * The device's GPS reports the next fix one second after the last, at this place and speed,
     * heading from the last fix to it.
     */
    public void drive(double lat, double lon, double kmh) {
        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLatitude(lat);
        next.setLongitude(lon);
        // km/h to m/s: for example, 72 km/h becomes 20 m/s.
        next.setSpeed((float) (kmh / 3.6));
        // A fix at the same place has no direction from the last one, so it keeps the last
        // bearing.
        next.setBearing(fix.distanceTo(next) > 0 ? fix.bearingTo(next) : fix.getBearing());
        next.setAccuracy(5);
        // The clock is advanced before the fix is stamped, so its elapsed-realtime time is one
        // second after the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Exactly one second after the last fix's time, whatever the wall clock says.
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
            // This unwraps theme and other context wrappers down to the activity that owns the
            // dialog.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // A dialog of a screen below the top one does not show. A dialog owned by a
            // non-activity context counts as showing.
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
            // The app's own ids are tried first, then Android's.
            for (String type : new String[] {top().getPackageName(), "android"}) {
                // getIdentifier returns 0 when there is no such id, and that case is skipped.
                int id = top().getResources().getIdentifier(idName, "id", type);
                View view = id == 0 ? null : window.findViewById(id);
                if (view != null) {
                    // The same id can occur more than once, for example in list rows, so a visible
                    // one is preferred.
                    View shown = shown(window, each -> each.getId() == id);
                    return shown != null ? shown : view;
                }
            }
        }
        return null;
    }

    /** The first view that shows and is the one sought, or null. */
    private static View shown(View view, Predicate<View> sought) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (sought.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), sought);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the innermost clickable view or list row (a spinner's: selects it) that shows this text; false if none does. */
    private static boolean tap(View view, String text) {
        // Branches that do not show the text are pruned before anything is tapped.
        if (!shows(view, text)) {
            return false;
        }
        List<View> inside = inside(view);
        for (int i = 0; i < inside.size(); i++) {
            // Children are tried before the view itself, so the innermost match gets the tap.
            if (tap(inside.get(i), text)) {
                return true;
            } else if (view instanceof AdapterView && shows(inside.get(i), text)) {
                AdapterView<?> list = (AdapterView<?>) view;
                // The children come first, then the rows not yet laid out, so index i is adapter
                // position firstVisible + i.
                int row = list.getFirstVisiblePosition() + i;
                if (list instanceof AbsSpinner) {
                    // its list's rows, from the first
                    list.setSelection(i);
                } else {
                    list.performItemClick(inside.get(i), row, list.getItemIdAtPosition(row));
                }
                return true;
            }
        }
        // This is reached only when no child took the tap and the view itself shows the text.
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
        // The text must match exactly after trimming; a partial match does not count.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())
                || inside(view).stream().anyMatch(child -> shows(child, text));
    }

    /**
     * A view's children; for a list also the rows it has not laid out yet, as scrolling shows them;
     * for a spinner the rows of its list, from the first.
     */
    private static List<View> inside(View view) {
        List<View> inside = new ArrayList<>();
        // A spinner's own children are skipped, because its rows come from its adapter below.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof AbsSpinner) && i < ((ViewGroup) view).getChildCount(); i++) {
            inside.add(((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Adapter rows are added from just after the laid-out ones. A spinner's rows start at
            // 0 instead, because its children were skipped. Each row is a new view, built with no
            // recycled view.
            for (int i = list instanceof AbsSpinner ? 0 : list.getFirstVisiblePosition() + inside.size(); i < list.getCount(); i++) {
                inside.add(list.getAdapter().getView(i, null, list));
            }
        }
        return inside;
    }

    /** What shows: the top screen, then each dialog on it. */
    public String screen() {
        if (stack.isEmpty()) {
            return "The app has closed: its last screen finished.\n";
        }
        List<View> windows = windows();
        StringBuilder out = new StringBuilder("Screen: " + top().getClass().getName() + "\n");
        // The top screen is last in windows(), so it is printed first and the dialogs after it.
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

    /** Writes each visible view: its id name, class, text (a spinner's selected row), and whether it is checked. */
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
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof AbsSpinner ? " \"" + ((AbsSpinner) view).getSelectedItem() + "\"" : "";
        if (view instanceof WebView) {
            // the content the WebView was given, else the URL of the page it loaded
            ShadowWebView.LoadData content = shadowOf((WebView) view).getLastLoadData();
            // Either the HTML the view was given, or the URL it loaded when it was given none.
            text = " " + (content != null ? content.data : ((WebView) view).getUrl());
        }
        String checked = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "";
        out.append(indent + (id.isEmpty() ? "" : id + " ") + view.getClass().getSimpleName() + text + checked + "\n");
        for (View child : inside(view)) {
            print(child, indent + "  ", out);
        }
    }
}
