/*
 * Builds a tree of category groups from server JSON. parse reads a group's id, its names in six
 * languages, its standard icon, one Permission per listed category and, recursively, any child
 * groups. parseList parses the top-level "list.groups" array. copy makes an independent tree so
 * callers can change names or child lists without touching the original.
 */
package app.poi.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryGroup {

    /**
     * A null readable means the category had no settings object, which is different from an
     * explicit false.
     */
    public static class Permission {
        public Integer categoryId;
        public Boolean readable;

    }

    public String id;
    public String iconUrl;
    public String modified;
    public List <Permission> rights = new ArrayList<> ();
    public Map<String, String> names = new HashMap<> ();
    public ArrayList<CategoryGroup> groups;


    /**
     * Never returns null; a null input gives an empty group. A JSONException stops parsing at that
     * point, so fields set before it stay filled and later ones stay at their defaults. All six
     * language keys are required, and any missing one abandons the icon and categories.
     */
    public static  CategoryGroup parse (JSONObject cat) {
        CategoryGroup group = new CategoryGroup();
        if (cat == null)
            return group;
        try {
            group.id = cat.getString("id");

            JSONObject jname = cat.getJSONObject("name");
            group.names.put ("de", jname.getString("de"));
            group.names.put ("en", jname.getString("en"));
            group.names.put ("fr", jname.getString("fr"));
            group.names.put ("es", jname.getString("es"));
            group.names.put ("it", jname.getString("it"));
            group.names.put ("nl", jname.getString("nl"));

            JSONObject jicons = cat.getJSONObject("icons");
            JSONObject jicon = jicons.getJSONObject("standard");

            group.iconUrl = jicon.getString("url");
            group.modified = jicon.getString("modified");

            JSONArray jcategories = cat.getJSONArray("categories");
            for (int j=0; j < jcategories.length(); j++) {
                JSONObject jcategory  = jcategories.getJSONObject(j);

                Permission right = new Permission ();
                right.categoryId = jcategory.getInt("id");

                // Settings are optional, but when present their nested "pois.rights" objects are
                // required.
                JSONObject jsettings =  jcategory.optJSONObject ("settings");
                if (jsettings != null)
                {
                    JSONObject jpois = jsettings.getJSONObject("pois");
                    JSONObject jrights =  jpois.getJSONObject ("rights");

                    // Only the integer 1 counts as readable; 0 or any other value gives false.
                    right.readable = jrights.getInt("readable") == 1;
                    boolean editable = jrights.getInt("editable") == 1;
                }
                else {
                    right.readable = null;
                }

                group.rights.add(right);
            }

            // Child groups are parsed recursively. groups stays null when the key is absent or the
            // array is empty. Its own catch keeps a failure here from discarding the rights
            // already read.
            if (cat.has("groups")) {

                try {
                    JSONArray jGroups = cat.getJSONArray("groups");

                    if (jGroups != null && jGroups.length() > 0) {
                        ArrayList<CategoryGroup> result = new ArrayList<>(jGroups.length());

                        for (int i = 0; i < jGroups.length(); i++) {
                            JSONObject jGroup = jGroups.getJSONObject(i);
                            CategoryGroup pParsedCat = CategoryGroup.parse(jGroup);
                            result.add(pParsedCat);

                        }

                        group.groups = result;
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            }

        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        return group;
    }

    /**
     * The names map and the child groups are copied in depth, recursively. The rights list is new,
     * but it holds the same Permission objects, so changing one Permission shows up in both trees.
     */
    public CategoryGroup copy () {

        CategoryGroup result = new CategoryGroup();

        result.rights = new ArrayList<>(this.rights);
        result.names.putAll(this.names);
        result.id = this.id;
        result.iconUrl = this.iconUrl;
        result.modified = this.modified;

        if (groups != null) {
            result.groups = new ArrayList<> (groups.size ());
            for (CategoryGroup group : groups) {
                result.groups.add (group.copy());
            }
        }

        return result;
    }




    /**
     * Returns null when "list" or "groups" is missing, when the array is empty, or on any
     * exception, including a missing "total". "total" only sets the initial capacity and does not
     * limit how many groups are added.
     */
    public static ArrayList<CategoryGroup> parseList (JSONObject data)
    {
        ArrayList<CategoryGroup> result = null;

        try {

            JSONObject jlist = data.getJSONObject("list");
            JSONArray jGroups  = jlist.getJSONArray("groups");

            if (jGroups != null && jGroups.length () > 0) {
                result = new ArrayList<> (jlist.getInt("total"));

                for (int i = 0; i < jGroups.length (); i++) {
                    JSONObject jCat = jGroups.getJSONObject(i);
                    CategoryGroup pParsedCat = CategoryGroup.parse (jCat);
                    result.add (pParsedCat);
                }
            }
        } catch(Exception ex) {
            new StringBuilder("### 8273: ").append(ex.toString()).toString();
            result = null;
        }

        return result;
    }

}
