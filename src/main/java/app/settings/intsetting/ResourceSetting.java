/*
 * Base for choice settings built on entries, a SparseArray from integer values to display labels,
 * with title and summary string resources. allowedValues is an optional list of values that the
 * choice dialogs treat as locked, and it stays null until the first addValue.
 */
package app.settings.intsetting;

import android.util.SparseArray;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings2.Setting;

import java.util.ArrayList;

public abstract class ResourceSetting<T> extends Setting<T> {
    public SparseArray<String> entries;

    public ArrayList<Integer> allowedValues;

    public int titleResId = 0;
    public int summaryResId = 0;

    public ResourceSetting(T defaultValue, SparseArray<String> entries, int titleResId, int summaryResId) {
        super(defaultValue);
        this.entries = entries;
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
    }

    public boolean containsValue(int val) {
        // Returns false while nothing has been added, since the list is only created on the first
        // addValue.
        return allowedValues != null ? allowedValues.contains(val): false;
    }

    public void addValue(int val) {
        if (allowedValues == null)
            allowedValues = new ArrayList<>();
        // Duplicates are ignored, so each value appears once.
        if (!allowedValues.contains(val))
            allowedValues.add(val);
    }

    /**
     * Every instance of one class gets the same key, so two settings of the same class read and
     * write one preference.
     */
    public String getKey() {
        return getClass().getName();
    }

    public String getSummary() {
        // A resource id of 0 means none was given and yields an empty string.
        if (summaryResId != 0)
            return PoibaseApp.instance.getString(summaryResId);
        else
            return  "";
    }

    public String getTitle() {
        if (titleResId != 0)
        return PoibaseApp.instance.getString(titleResId);
        else
            return "";
    }

}
