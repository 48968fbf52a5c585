package app.gui.cockpit;

/**
 * Applies changed guidance options to a running navigation. The options themselves are read from
 * AppSettings whenever an instruction is announced.
 */
public class GuidanceState {

    public static void refresh() {
        // No running navigation: nothing to apply; announcements read AppSettings anyway.
        if (GpsStatus.navigationManager != null) {
            GpsStatus.applyGuidanceSettings();
        }
    }
}
