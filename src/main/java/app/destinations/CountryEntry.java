/*
 * Holds one country's ISO code and display name as a plain pair.
 */
package app.destinations;

public class CountryEntry {
    public String iso;
    public String name;

    public CountryEntry(String iso, String name) {
        this.iso = iso;
        this.name = name;
    }
}
