// Stand-in for the map SDK's positioning internals: where the positioning services live (this app's own package) and whether a binder is usable. No native engine.
package sdk.services.client.binding;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ServiceUtils {

    public static class ServiceInfo {
        public final Intent intent;

        public ServiceInfo(Intent intent) {
            this.intent = intent;
        }
    }

    /** A fresh intent aimed at the package that hosts the services. */
    public static ServiceInfo getServiceInfo(Context context) {
        return new ServiceInfo(new Intent().setPackage(context.getPackageName()));
    }

    public static boolean isInvalid(IBinder binder) {
        return binder == null || !binder.isBinderAlive();
    }
}
