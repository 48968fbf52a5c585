/*
 * Dialog click handler that launches navigation to a fixed latitude and longitude in whichever app
 * the user picked. The picked index selects a ResolveInfo from apps, and its package name decides
 * how that app is started. Some packages get a dedicated AppUtils helper,
 * com.google.android.apps.maps gets an explicit google.navigation intent, and anything else gets
 * AppUtils.startNavigationWith with the resolved activity.
 */
package app.destinations;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/** Starts navigation to the position with the app chosen from the list */
public final class NavigationAppPicker implements DialogInterface.OnClickListener {

    /**
     * ResolveInfo entries in the same order as the dialog items, so which indexes into this list
     * directly.
     */
    public final List apps;
    public final Context context;
    /**
     * Target latitude and longitude, handed unchanged to every launch path.
     */
    public final float lat;
    public final float lon;

    public NavigationAppPicker(List apps, Context context, float lat, float lon) {
        this.apps = apps;
        this.context = context;
        this.lat = lat;
        this.lon = lon;
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String nm = ((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName;
        // The package checks run in order and the first match wins. The android.locus check
        // matches anywhere in the package name rather than only as a prefix.
        if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.navigon")) {
            AppUtils.startNavigon(context, "POIbase POI", lat, lon);
        } else {
            if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.tomtom")) {
                // Several prefix branches below make the same startNavigationWith call as the
                // final fallback.
                AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
            } else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.sygic")) {
                AppUtils.startSygicNavigation(context, "drive", lat, lon);
            } else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("net.osmand")) {
                AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
            } else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.mapfactor")) {
                AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
            } else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.contains("android.locus")) {
                AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
            } else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.alk.copilot")) {
                AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
            }
            else if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.navfree")) {

                AppUtils.startOsmNavigation(context, lat, lon);
            }
            else {
                if (((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName.startsWith("com.google.android.apps.maps")) {
                    // Float concatenation yields, for example, google.navigation:q=48.137,11.575.
                    // Setting both the component and the package sends the intent to exactly the
                    // picked activity.
                    Intent navintent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + lat + "," + lon));
                    navintent.setComponent(new ComponentName(((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName, ((ResolveInfo) apps.get(which)).activityInfo.name));
                    navintent.setPackage(((ResolveInfo) apps.get(which)).activityInfo.applicationInfo.packageName);
                    context.startActivity(navintent);
                } else {
                    AppUtils.startNavigationWith(context, ((ResolveInfo) apps.get(which)).activityInfo, lat, lon);
                }
            }
        }
    }
}
