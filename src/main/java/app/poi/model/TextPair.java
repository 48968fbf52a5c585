/*
 * A mutable holder for two strings, with no constructor logic.
 */
package app.poi.model;

public class TextPair {

    public String first;

    public String second;

}
