package com.here.sdk.analytics.util;

/**
 * Represents a class used to validate method arguments.
 */
public final class MethodArgValidator {

    /**
     * Verifies that the value is not {@code null}.
     *
     * @param argName   argument name
     * @param argValue  argument value
     * @throws IllegalArgumentException if {@code argValue} is {@code null}.
     */
    public static void notNull(final String argName, final Object argValue) {
        if (argValue == null) {
            // argName only feeds the message; a null name prints as "null" and a null value still
            // throws.
            throw new IllegalArgumentException("Argument '" + argName + "' must not be null");
        }
    }

}
