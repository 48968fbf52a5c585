package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowSettings;

import poiserver.PoiServerStandIn;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the program under Robolectric the way Android would: the Application that the manifest
 * names, then the launcher activity and each screen it opens, and prints what the top screen shows.
 * Not a test: run it with {@code mvn -B test -Pstart}. The system property {@code start.clicks}
 * names views (by id, comma-separated) that the user taps in turn; the screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The activities started so far, the top one first, as Android's back stack holds them. */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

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
        device.print();
        String clicks = System.getProperty("start.clicks", "");
        for (String id : clicks.split(",")) {
            if (!id.trim().isEmpty()) {
                System.out.println("The user taps " + id.trim());
                device.click(id.trim());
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
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "52.52")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lon", "13.40")));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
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

    /** Taps the view of the top screen that has this id name. */
    public void click(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        settle();
    }

    public void print() {
        System.out.println("Screen: " + top().getClass().getName());
        print(top().getWindow().getDecorView(), "");
    }

    /** Prints each visible view: its id name, class and text. */
    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + (id.isEmpty() ? "" : id + " ") + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
