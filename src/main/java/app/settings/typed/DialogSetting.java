/*
 * Adds slider-dialog support to a range setting: converting values to and from the slider's int,
 * formatting them through a Formatter pattern, title and summary from string resources, and an
 * optional "don't show" flag. Subclasses supply toInt, boxValue, compareTo and save. Their
 * compareTo compares the current value, not this object, with the argument. getValidValue clamps
 * only against a bound that was moved away from its default.
 */
package app.settings.typed;

import android.app.Activity;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.ui.SettingsSliderDialog;

import java.util.Formatter;

public abstract class DialogSetting<T> extends RangeSetting<T> implements Comparable<T> {
    public String hintTitle = null, hintText = null;

    public int titleResId = 0;
    public int summaryResId = 0;

    public String formatPattern = "";

    /**
     * Null means no flag has been loaded or set; getDontShowFlag decides how that null is
     * reported.
     */
    public Boolean dontShowValue;

    /**
     * Bounds the slider stops at; they start at the full range.
     */
    public T minFreeRange, maxFreeRange;

    public String dontShowText = "nicht mehr zeigen";

    public DialogSetting(T defaultValue, T defaultMin, T defaultMax) {
        super(defaultValue, defaultMin, defaultMax);
        // These assignments run after Setting's constructor has already called load.
        minFreeRange = defaultMin;
        maxFreeRange = defaultMax;
    }


    public void configure(String hintTitle, String hintText, String suffix, int titleResId,int summaryResId, String formatPattern) {
        this.hintTitle = hintTitle;
        this.hintText = hintText;

        this.titleResId = titleResId;
        this.summaryResId = summaryResId;

        this.formatPattern = formatPattern;
    }

    public String getKey() {
        return getClass().getName();
    }

    public abstract int toInt(T val);

    public abstract T boxValue(int val);

    /**
     * Defaults to toInt; a subclass can override it to put values on a different slider scale.
     */
    public int toProgress(T val) {
        return toInt(val);
    }

    public T normalize(T val) {
        return val;
    }

    public abstract void save();

    public String getSummary() {
        if (summaryResId != 0)
            return PoibaseApp.instance.getString(summaryResId);
        else
            return "";
    }

    public String getTitle() {
        if (titleResId != 0)
            return PoibaseApp.instance.getString(titleResId);
        else
            return "";
    }

    public T getValidValue() {
        // A bound still equal to defaultMin or defaultMax is skipped. Example: defaultMin 0,
        // minValue 5, value 3 gives 5, while with minValue still 0 the value 3 stays. The result
        // is also stored in value.
        if(!minValue.equals(defaultMin))
            if (this.compareTo(minValue) < 0 )
                value = minValue;
            if(!maxValue.equals(defaultMax))
            if (this.compareTo(maxValue) > 0)
                value = maxValue;
        return value;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public String formatValue(T val) {

        // val is the only argument: pattern "%d km" with 12 gives "12 km", and the default empty
        // pattern gives an empty string.
        Formatter formatter = new Formatter();
        formatter.format(formatPattern, val);
        return formatter.toString();
    }

    public void showDialog(final Activity act, final SettingsSliderDialog.OkListener listener) {

        SettingsSliderDialog dlg = new SettingsSliderDialog(this, getTitle());
        // The wrapper forwards to listener only when it is non-null, so callers may pass null.
        dlg.show(act, new SettingsSliderDialog.OkListener() {
            @Override
            public void onOk() {
                if (listener != null) {
                    listener.onOk();

                }
            }
        });
    }


    public Boolean getDontShowFlag(boolean defaultValue) {
            // true turns a null flag into false; false returns the raw field, which can be null,
            // so callers must check it before unboxing.
            if(defaultValue)
                return dontShowValue == null ? false : dontShowValue;
            else
                return dontShowValue;

    }

}
