/*
 * Declares an empty interface; RadioMapLoaderImpl casts its instance to ManagerHolder.
 */
package app.radiomap.api;

public interface RadioMapApi {
}
