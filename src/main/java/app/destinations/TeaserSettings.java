package app.destinations;

/**
 * Whether a Pro hint opens the full-screen teaser (TeaserActivity) instead of the confirm dialog.
 */
public class TeaserSettings {

    /**
     * The instance is created once, on the first getInstance call.
     */
    public static final class TeaserSettingsHolder {
        public static final TeaserSettings instance = new TeaserSettings();
    }

    public static TeaserSettings getInstance() {
        return TeaserSettingsHolder.instance;
    }

    /**
     * Defaults to the full-screen teaser.
     */
    public boolean enabled = true;
}
