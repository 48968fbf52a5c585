/*
 * Base for a persisted value with a default; value starts as defaultValue and load then replaces
 * it.
 */
package app.settings2;

public abstract class Setting<T> {
    public T defaultValue;

    public T value;

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue() {
        return value;
    }

    public Setting(T defaultValue) {
        this.defaultValue = defaultValue;
        this.value = this.defaultValue;
        // Runs before subclass field initializers and constructor bodies, so load may rely only on
        // defaultValue and value.
        load();
    }

    public abstract void load();


}
