/*
 * Setting with a default range and a current range. The current min and max start equal to the
 * defaults, and DialogSetting.getValidValue uses that equality to tell whether a bound was
 * changed.
 */
package app.settings.typed;

import app.settings2.Setting;

public abstract class RangeSetting<T> extends Setting<T> {
    public T defaultMin, defaultMax;

    public T minValue,maxValue;

    public RangeSetting(T defaultValue, T defaultMin, T defaultMax) {
        super(defaultValue);
        this.defaultMin = defaultMin;
        this.defaultMax = defaultMax;
        minValue = defaultMin;
        maxValue = defaultMax;
    }


}
