package app.gui.cockpit;

import poi.filter.CategoryFilter;

/**
 * {@link Runnable} that saves the category filter under "ovFilter"
 */
public class FilterRunnable implements Runnable {
    public final CategoryFilter view;

    public FilterRunnable(final MapController owner, final CategoryFilter view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The filter is always saved under the fixed key "ovFilter"; the owner passed to the
        // constructor is not kept.
        view.save("ovFilter");
    }
}
