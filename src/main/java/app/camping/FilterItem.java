/*
 * Serializable state of one filter row: its category and type, label, key and hint, on/off flag,
 * slider range and value, and an optional from/until date pair.
 */
package app.camping;

import java.io.Serializable;
import java.util.Date;

public class FilterItem implements Serializable {

    public CampingFilters.filter_categories category;
    public String label;
    public String key;
    public String hint;
    public boolean enabled;
    public CampingFilters.FilterType filterType;
    public int min;
    public int max;
    public int progress;
    public Date[] dates = null;

}
