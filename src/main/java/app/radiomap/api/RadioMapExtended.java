/*
 * Declares an interface extending RadioMapCore while adding no members of its own.
 */
package app.radiomap.api;

public interface RadioMapExtended extends RadioMapCore {
}
