package app.poi.model;

public class NamedValue {

    /**
     * The name.
     */
    public final String name;

    /**
     * The value.
     */
    public final String value;


    /**
     * Creates a new name/value pair.
     *
     * @param name		The pair's name.
     * @param value		The pair's value.
     */
    public NamedValue(String name, String value) {
        // Only the name is required; a null value is accepted and later skipped by post and
        // buildQuery.
        if (name == null) {
            throw new IllegalArgumentException
                    ("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }


}
