/*
 * Builds PoiDetails and its attribute list from JSON, returning null for a null object or any
 * parse failure.
 */
package app.poi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiDetails
{
   public String name;

   public List<PoiAttribute> attributes;

   public static PoiDetails fromJson(JSONObject jsonData)
   {
       if(jsonData == null)
           return null;

       PoiDetails details = new PoiDetails();

       try
       {
           // required fields, values unused
           jsonData.getInt("id");
           jsonData.getString("id_name");
           details.name = jsonData.getString("name");
           // A name equal to "null" in any letter case becomes an empty string; attribute names
           // get the same treatment below.
           if(details.name .compareToIgnoreCase("null") == 0)
               details.name = "";

           JSONArray attributes = jsonData.getJSONArray("attributes");
           if(attributes == null)
               return  null;

           // Sized to the JSON array length; any skipped entry leaves the list shorter than the
           // array.
           details.attributes = new ArrayList<PoiAttribute>(attributes.length());
           for(int i = 0; i < attributes.length(); i++)
           {
               PoiAttribute attribute = new PoiAttribute();
               JSONObject jsonAttrib = attributes.getJSONObject(i);
               if(jsonAttrib == null)
                   continue;

               attribute.id = jsonAttrib.getInt("id");
               // id_name and description are read but discarded; if either is missing the read
               // throws and the whole result becomes null.
               jsonAttrib.getString("id_name");
               attribute.poiNode = jsonAttrib.getString("poi_node");
               jsonAttrib.getString("description");
               attribute.name = jsonAttrib.getString("name");
               if(attribute.name .compareToIgnoreCase("null") == 0)
                   attribute.name = "";


               JSONObject settings = jsonAttrib.getJSONObject("settings");
               if(settings != null)
               {
                  attribute.settings.type = settings.getString("type");
                  // Only an int value of exactly 1 gives true; 0 or any other number gives false,
                  // and the same holds for input_required.
                  attribute.settings.wordWrapSupported = settings.getInt("word_wrap_supported") == 1;
                  attribute.settings.inputRequired = settings.getInt("input_required") == 1;
               }


               details.attributes.add(attribute);
           }


       }
       catch(Exception e)
       {
           // Any failure, including one in a single attribute, discards everything parsed so far
           // and yields null.
           return  null;
       }
       return details;
    }
}
