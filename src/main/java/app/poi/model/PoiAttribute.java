/*
 * Holder for one POI attribute; its settings object is created with the attribute, so it starts
 * non-null.
 */
package app.poi.model;

public class PoiAttribute
{
    public String name;
    public String poiNode;
    public int id;

    public class AttributeSettings
    {
        public String type;
        public boolean wordWrapSupported;
        public boolean inputRequired;
    }

    public AttributeSettings settings = new AttributeSettings();




}
