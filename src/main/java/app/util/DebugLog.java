/*
 * Each method is a static wrapper around either new StringBuilder or the + operator, and several
 * groups have the same body, so any member of a group gives the same result. Methods returning
 * StringBuilder hand back a mutable builder for the caller to keep appending to. Methods returning
 * String hand back finished text. The Context and Fragment variants append a string resource onto
 * a builder the caller supplies, then return that builder's whole content.
 */
package app.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * String and StringBuilder helpers left where the code once built log and text messages.
 * They only join text; nothing is written to a log.
 */
public final class DebugLog {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private DebugLog() {}

    /**
     * This method and the other one-argument builder methods below pass the text to new
     * StringBuilder(String), which throws NullPointerException when text is null.
     */
    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder concat(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder createBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder debug(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder log(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder message(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newMessage(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * A null suffix is appended as the four letters "null", for example ("a", null) gives "anull".
     */
    public static StringBuilder builderWith(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    public static StringBuilder createBuilderWith(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    public static StringBuilder appendToBuilder(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    /**
     * The count is appended as decimal digits, so ("Found ", 3, " POIs") gives "Found 3 POIs".
     */
    public static StringBuilder beginWithCount(String text, int count, String suffix) {
        return new StringBuilder(text).append(count).append(suffix);
    }

    public static StringBuilder newBuilderWithInt(String text, int value, String suffix) {
        return new StringBuilder(text).append(value).append(suffix);
    }

    /**
     * Appends to the builder passed in and returns that same builder, so the caller's builder
     * changes too.
     */
    public static StringBuilder append(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c);
    }

    /**
     * Unlike the one-argument concat, this overload returns a String, and a null value becomes
     * "null": ("x=", null) gives "x=null".
     */
    public static String concat(String text, Object value) {
        return text + value;
    }

    public static String appendSeparated(String text, String separator) {
        return text + separator;
    }

    public static String appendSuffix(String text, String suffix) {
        return text + suffix;
    }

    public static String withIndex(String text, int index) {
        return text + index;
    }

    /**
     * No separator is added: ("base/", "path") gives "base/path", so one side must already carry
     * the slash.
     */
    public static String joinUrl(String base, String path) {
        return base + path;
    }

    public static String joinUrlWithSuffix(String base, String path, String suffix) {
        return base + path + suffix;
    }

    /**
     * Mutates the passed builder, then returns its full content rather than only the added line.
     */
    public static String joinLines(StringBuilder builder, String line, String separator) {
        return builder.append(line).append(separator).toString();
    }

    /**
     * resId must name a string resource, or getString throws Resources.NotFoundException.
     */
    public static String appendResource(Context context, int resId, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    public static String appendResource(Context context, int resId, StringBuilder builder, String suffix) {
        return builder.append(context.getString(resId)).append(suffix).toString();
    }

    /**
     * Fragment.getString needs the fragment attached to a context; otherwise it throws
     * IllegalStateException.
     */
    public static String appendResourceString(Fragment fragment, int resId, StringBuilder builder) {
        return builder.append(fragment.getString(resId)).toString();
    }

    public static String resourceWithBuilder(Context context, int resId, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    public static String resourceWithBuilderAndSuffix(Context context, int resId, StringBuilder builder, String suffix) {
        return builder.append(context.getString(resId)).append(suffix).toString();
    }

    public static String formatStringWith(Context context, int resId, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    /**
     * Unlike log(String), this overload returns a finished String rather than a builder.
     */
    public static String log(String text, Object value) {
        return text + value;
    }

    /**
     * Same result as concat(String, Object) for an int, for example ("n", 5) gives "n5".
     */
    public static String logInt(String text, int value) {
        return text + value;
    }

    public static String logValue(String text, int value) {
        return text + value;
    }

    public static String logWithValue(String text, int value) {
        return text + value;
    }

    public static String logMessage(String text, String value) {
        return text + value;
    }

    public static String logString(String text, String value) {
        return text + value;
    }
}
