/*
 * Declares an empty interface with no members, extended by RadioMapExtended.
 */
package app.radiomap.api;

public interface RadioMapCore {
}
