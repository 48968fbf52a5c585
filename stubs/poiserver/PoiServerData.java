/*
 * What the POI server stand-in (PoiServerStandIn) holds: category groups, categories, POIs, votes
 * and revisions, in memory, from data.json on. It answers the category and POI queries, stores the
 * cameras reported and edited, the deletions and the votes, works out the revisions, and builds
 * the offline export databases (a zip with one SQLite file, in the tables the app reads).
 */
package poiserver;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PoiServerData {

    final JSONArray groups;
    final Map<Integer, JSONObject> categories = new TreeMap<>();
    final Map<Integer, JSONObject> pois = new TreeMap<>();
    /** Last change of each POI and category, in ms. */
    final Map<Integer, Long> poiModified = new HashMap<>();
    final Map<Integer, Long> categoryModified = new HashMap<>();
    final Set<Integer> deleted = new HashSet<>();
    /** Each vote: poi, value (+1 seen, -1 not seen), user (or none), created (ms). */
    final List<JSONObject> votes = new ArrayList<>();
    /** Each change a user made: poi, user, action (created, edited, deleted), created (ms), reason. */
    final List<JSONObject> revisions = new ArrayList<>();
    /** Counts the changes stored; the version of the export databases. */
    int changes;

    PoiServerData(JSONObject start) throws JSONException {
        long now = System.currentTimeMillis();
        groups = start.getJSONArray("groups");
        JSONArray list = start.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            categories.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
            categoryModified.put(list.getJSONObject(i).getInt("id"), now);
        }
        list = start.getJSONArray("pois");
        for (int i = 0; i < list.length(); i++) {
            JSONObject poi = list.getJSONObject(i);
            pois.put(poi.getInt("id"), poi);
            poiModified.put(poi.getInt("id"), now);
            if (poi.has("petrol")) {
                poi.getJSONObject("petrol").put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            }
        }
        list = start.getJSONArray("votes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            votes.add(new JSONObject().put("poi", v.getInt("poi")).put("value", v.getInt("value"))
                    .put("created", now - v.getLong("minutes_ago") * 60000));
        }
    }

    /** The colour of the placeholder icon of a category (by id) or group. */
    String colour(String key) throws JSONException {
        if (key.matches("\\d+") && categories.containsKey(Integer.valueOf(key))) {
            return categories.get(Integer.valueOf(key)).optString("colour", null);
        }
        return colour(groups, key);
    }

    static String colour(JSONArray groups, String id) throws JSONException {
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String found = group.getString("id").equals(id) ? group.getString("colour") : colour(group.optJSONArray("groups"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    JSONObject groups(String root) throws JSONException {
        JSONArray tree = groupTree(groups, root);
        return PoiServerStandIn.list("groups", tree, tree.length(), tree.length(), 0, null);
    }

    JSONArray groupTree(JSONArray list, String root) throws JSONException {
        JSONArray tree = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject group = list.getJSONObject(i);
            JSONArray ids = group.getJSONArray("categories");
            JSONArray rights = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                JSONObject pois = categories.get(ids.getInt(j)).getJSONObject("settings").getJSONObject("pois");
                rights.put(new JSONObject().put("id", ids.getInt(j))
                        .put("settings", new JSONObject().put("pois", new JSONObject().put("rights", pois.getJSONObject("rights")))));
            }
            JSONObject served = new JSONObject().put("id", group.getString("id")).put("name", group.getJSONObject("name"))
                    .put("icons", new JSONObject().put("standard", icon(root, group.getString("id"), 0)))
                    .put("categories", rights);
            if (group.has("groups")) {
                served.put("groups", groupTree(group.getJSONArray("groups"), root));
            }
            tree.put(served);
        }
        return tree;
    }

    JSONObject icon(String root, String key, long modified) throws JSONException {
        return new JSONObject().put("url", root + "icons/" + key + ".png").put("modified", PoiServerStandIn.iso(modified));
    }

    /** The category ids of the groups of these ids and their subgroups. */
    static void collect(JSONArray list, Set<Integer> wanted, boolean inside, Set<Integer> ids) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject group = list.getJSONObject(i);
            boolean in = inside || wanted.contains(group.getInt("id"));
            for (int j = 0; in && j < group.getJSONArray("categories").length(); j++) {
                ids.add(group.getJSONArray("categories").getInt(j));
            }
            if (group.has("groups")) {
                collect(group.getJSONArray("groups"), wanted, in, ids);
            }
        }
    }

    /** Categories by ids (catid), group (groupid), name (search[value]), external id source, since. */
    JSONObject categories(Map<String, String> p, String root) throws JSONException {
        Set<Integer> inGroup = null;
        if (p.containsKey("groupid")) {
            inGroup = new HashSet<>();
            collect(groups, ranges(p.get("groupid")), false, inGroup);
        }
        Set<Integer> ids = p.containsKey("catid") ? ranges(p.get("catid")) : null;
        long since = time(p.get("since"));
        String name = p.getOrDefault("search[value]", "").toLowerCase(Locale.ROOT);
        String source = p.get("external_id[source]");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject category : categories.values()) {
            int id = category.getInt("id");
            if ((inGroup == null || inGroup.contains(id)) && (ids == null || ids.contains(id))
                    && categoryModified.get(id) >= since && text(category).contains(name)
                    && (source == null || category.optString("external_id").startsWith(source))) {
                JSONObject served = new JSONObject(category.toString());
                served.remove("colour");
                int total = 0;
                for (JSONObject poi : pois.values()) {
                    total += !deleted.contains(poi.getInt("id")) && categoryIds(poi).contains(id) ? 1 : 0;
                }
                served.put("modified", PoiServerStandIn.iso(categoryModified.get(id)))
                        .put("icons", new JSONObject().put("png", new JSONObject().put("size88x88", icon(root, "" + id, categoryModified.get(id)))))
                        .put("stats", new JSONObject().put("pois", new JSONObject().put("total", total)));
                hits.add(served);
            }
        }
        return page("categories", hits, p);
    }

    /**
     * POIs by the query of the app's form: tile ids, bbox, search text, category ids (and those left
     * out), POI ids, label, type, emergency pharmacies, vote since; sorted by distance; paged. With
     * deletedOnes, the POIs deleted instead (as ids).
     */
    JSONObject pois(Map<String, String> p, boolean deletedOnes) throws JSONException {
        long since = time(p.get("vote[since]"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject poi : pois.values()) {
            int id = poi.getInt("id");
            boolean gone = deleted.contains(id);
            // deleted POIs come with a query for changes since a time, or from deleted.json
            if (deletedOnes ? !gone : gone && since == Long.MIN_VALUE) {
                continue;
            }
            if (lastChange(id) >= since && matches(poi, p)) {
                hits.add(deletedOnes ? new JSONObject().put("id", id) : served(poi));
            }
        }
        String[] to = p.getOrDefault("sorting[distanceto]", "").split(",");
        if (to.length == 2) {
            double lon = Double.parseDouble(to[0]);
            double lat = Double.parseDouble(to[1]);
            hits.sort(Comparator.comparingDouble(poi -> distance(lat, lon, poi.optDouble("latitude"), poi.optDouble("longitude"))));
        }
        return page("pois", hits, p);
    }

    boolean matches(JSONObject poi, Map<String, String> p) throws JSONException {
        Set<Integer> cats = categoryIds(poi);
        double lat = poi.getDouble("latitude");
        double lon = poi.getDouble("longitude");
        if (p.containsKey("poiid") && !ranges(p.get("poiid")).contains(poi.getInt("id"))) {
            return false;
        }
        if (p.containsKey("catid") && !intersects(cats, ranges(p.get("catid")))) {
            return false;
        }
        if (p.containsKey("catidexclude") && intersects(cats, ranges(p.get("catidexclude")))) {
            return false;
        }
        if (p.containsKey("poitype[]") && !p.get("poitype[]").equals(type(poi))) {
            return false;
        }
        if (p.containsKey("tileid")) {
            boolean inTile = false;
            String key = quadKey(lat, lon, 23);
            for (String tile : p.get("tileid").split(",")) {
                inTile |= !tile.isEmpty() && key.startsWith(tile.trim());
            }
            if (!inTile) {
                return false;
            }
        }
        String[] box = p.getOrDefault("bbox", "").split(",");
        if (box.length == 4 && (lon < Double.parseDouble(box[0]) || lon > Double.parseDouble(box[1])
                || lat < Double.parseDouble(box[2]) || lat > Double.parseDouble(box[3]))) {
            return false;
        }
        if (p.containsKey("label[value]") && !has(poi.optJSONObject("label"), p.get("label[value]"))) {
            return false;
        }
        if ("1".equals(p.get("category_setting_flags[rel_pois_are_emergency_pharmacies]"))) {
            boolean emergency = false;
            for (int id : cats) {
                emergency |= categories.containsKey(id) && categories.get(id).getJSONObject("settings").optInt("flags") == 2;
            }
            if (!emergency) {
                return false;
            }
        }
        return !p.containsKey("search[value]") || matchesText(text(poi), PoiServerStandIn.decode(p.get("search[value]")));
    }

    /**
     * A boolean full-text search as the app sends it, e.g. '+berlin +mitte' or +("k 4" "k 5"): each
     * term with + must be in the text (of a group in brackets, one), none with -, and without any +
     * term at least one of the others.
     */
    static boolean matchesText(String text, String search) {
        boolean required = false;
        boolean optionalHit = false;
        boolean optional = false;
        Matcher m = Pattern.compile("([+-]?)(\\([^)]*\\)|\"[^\"]*\"|[^\\s+()\"'-][^\\s+()\"']*)").matcher(search);
        while (m.find()) {
            boolean hit = false;
            Matcher alt = Pattern.compile("\"([^\"]*)\"|([^\\s()\"]+)").matcher(m.group(2));
            while (alt.find()) {
                hit |= text.contains((alt.group(1) != null ? alt.group(1) : alt.group(2)).toLowerCase(Locale.ROOT));
            }
            if (m.group(1).equals("+")) {
                required = true;
                if (!hit) {
                    return false;
                }
            } else if (m.group(1).equals("-")) {
                if (hit) {
                    return false;
                }
            } else {
                optional = true;
                optionalHit |= hit;
            }
        }
        return required || !optional || optionalHit;
    }

    /** The text a search looks in: names, label, texts, address (their values, lower case). */
    static String text(JSONObject poi) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"name", "label", "text", "address"}) {
            values(poi.opt(key), text);
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    static void values(Object value, StringBuilder text) {
        if (value instanceof JSONObject) {
            JSONArray names = ((JSONObject) value).names();
            for (int i = 0; names != null && i < names.length(); i++) {
                values(((JSONObject) value).opt(names.optString(i)), text);
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                values(((JSONArray) value).opt(i), text);
            }
        } else if (value != null && value != JSONObject.NULL) {
            text.append(value).append('\n');
        }
    }

    /** A POI as the app reads it: with its last change, its latest up-vote and whether it is deleted. */
    JSONObject served(JSONObject poi) throws JSONException {
        int id = poi.getInt("id");
        JSONObject served = new JSONObject(poi.toString());
        served.remove("petrol");
        served.put("modified", PoiServerStandIn.iso(poiModified.get(id)));
        long upVote = latestVote(id, 1);
        if (upVote > Long.MIN_VALUE) {
            served.put("latest_up_vote", new JSONObject().put("created", PoiServerStandIn.iso(upVote)));
        }
        if (deleted.contains(id)) {
            served.put("deleted", 1);
        }
        return served;
    }

    long latestVote(int poi, int value) throws JSONException {
        long latest = Long.MIN_VALUE;
        for (JSONObject vote : votes) {
            if (vote.getInt("poi") == poi && vote.getInt("value") == value) {
                latest = Math.max(latest, vote.getLong("created"));
            }
        }
        return latest;
    }

    long lastChange(int poi) throws JSONException {
        return Math.max(poiModified.get(poi), latestVote(poi, 1));
    }

    /** The type of the POI's first category: speedcams or pois. */
    String type(JSONObject poi) throws JSONException {
        JSONObject category = categories.get(poi.getJSONArray("categories").getJSONObject(0).getInt("id"));
        return category == null ? "" : category.getJSONObject("settings").getJSONObject("pois").optString("type");
    }

    static Set<Integer> categoryIds(JSONObject poi) throws JSONException {
        Set<Integer> ids = new HashSet<>();
        JSONArray list = poi.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    /** A camera reported (id null) or edited, from the form the app posts; null for an unknown id. */
    JSONObject report(Map<String, String> p, JSONObject user, Integer id) throws JSONException {
        if (id != null && (!pois.containsKey(id) || deleted.contains(id))) {
            return null;
        }
        JSONObject sent = new JSONObject(p.get("poi"));
        int speed = Integer.parseInt(p.getOrDefault("speedcam_settings[speed][value]", "0"));
        JSONObject category = cameraCategory(p.getOrDefault("speedcam_settings[type]", ""), speed);
        boolean created = id == null;
        if (created) {
            id = pois.isEmpty() ? 1 : ((TreeMap<Integer, JSONObject>) pois).lastKey() + 1;
            pois.put(id, new JSONObject().put("id", id));
        }
        JSONObject poi = pois.get(id);
        // named after its street, else its city, else its category
        JSONObject address = sent.getJSONObject("address");
        String place = address.optString("street", address.has("city") ? inLang(address.optJSONObject("city"), "de") : "");
        poi.put("name", place == null || place.isEmpty() ? category.getJSONObject("name") : new JSONObject().put("de", place))
                .put("latitude", sent.getDouble("latitude"))
                .put("longitude", sent.getDouble("longitude")).put("address", address)
                .put("categories", new JSONArray().put(new JSONObject().put("id", category.getInt("id"))))
                .put("settings", new JSONObject().put("directions", sent.getJSONObject("settings").getJSONObject("directions")).put("flags", 0));
        change(id, user, created ? "created" : "edited", null);
        return poi;
    }

    /** The speed-camera category of this kind (mobile or fixed) and speed; made from one of its kind if there is none. */
    JSONObject cameraCategory(String type, int speed) throws JSONException {
        boolean mobile = type.startsWith("potentialMobile");
        JSONObject model = null;
        for (JSONObject category : categories.values()) {
            JSONObject settings = category.getJSONObject("settings").getJSONObject("pois");
            if (settings.optString("type").equals("speedcams")
                    && settings.getJSONObject("speedcam").getString("type").startsWith("potentialMobile") == mobile) {
                if (settings.getJSONObject("warning").getJSONObject("speed").getInt("limit") == speed) {
                    return category;
                }
                model = model == null ? category : model;
            }
        }
        int id = model.getInt("id");
        while (categories.containsKey(id)) {
            id++;
        }
        JSONObject made = new JSONObject(model.toString()).put("id", id);
        made.getJSONObject("settings").getJSONObject("pois").getJSONObject("warning").getJSONObject("speed").put("limit", speed);
        JSONObject names = made.getJSONObject("name");
        for (int i = 0; i < names.names().length(); i++) {
            String lang = names.names().getString(i);
            names.put(lang, names.getString(lang).replaceAll(" \\d+ km/h$", "") + (speed > 0 ? " " + speed + " km/h" : ""));
        }
        categories.put(made.getInt("id"), made);
        categoryModified.put(made.getInt("id"), System.currentTimeMillis());
        return made;
    }

    boolean delete(int id, String reason, JSONObject user) throws JSONException {
        if (!pois.containsKey(id) || deleted.contains(id)) {
            return false;
        }
        deleted.add(id);
        change(id, user, "deleted", reason);
        return true;
    }

    boolean vote(int id, int value, JSONObject user) throws JSONException {
        if (!pois.containsKey(id) || deleted.contains(id) || Math.abs(value) != 1) {
            return false;
        }
        votes.add(new JSONObject().put("poi", id).put("value", value).put("user", user == null ? null : user.get("id"))
                .put("created", System.currentTimeMillis()));
        changes++;
        return true;
    }

    void change(int id, JSONObject user, String action, String reason) throws JSONException {
        long now = System.currentTimeMillis();
        poiModified.put(id, now);
        revisions.add(new JSONObject().put("poi", id).put("user", user == null ? null : user.get("id")).put("action", action)
                .put("created", now).put("reason", reason));
        changes++;
    }

    /**
     * The revisions of a user (userid[poibase]) since a time. A change is confirmed when more up- than
     * down-votes came after it, not confirmed when fewer, pending while even; latest marks the last
     * change of its POI.
     */
    JSONObject revisions(Map<String, String> p) throws JSONException {
        long since = time(p.get("since"));
        String user = p.get("userid[poibase]");
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < revisions.size(); i++) {
            JSONObject revision = revisions.get(i);
            if (!String.valueOf(revision.opt("user")).equals(user) || revision.getLong("created") < since) {
                continue;
            }
            int poi = revision.getInt("poi");
            int balance = 0;
            for (JSONObject vote : votes) {
                balance += vote.getInt("poi") == poi && vote.getLong("created") >= revision.getLong("created") ? vote.getInt("value") : 0;
            }
            boolean latest = true;
            for (int j = i + 1; j < revisions.size(); j++) {
                latest &= revisions.get(j).getInt("poi") != poi;
            }
            hits.add(new JSONObject().put("id", i + 1).put("poi", new JSONObject().put("id", poi)).put("action", revision.getString("action"))
                    .put("status", balance > 0 ? "changeConfirmed" : balance < 0 ? "changeNotConfirmed" : "pending")
                    .put("latest", latest ? 1 : 0).put("created", PoiServerStandIn.iso(revision.getLong("created"))));
        }
        return page("revisions", hits, p);
    }

    /** What a guest did goes to another user. */
    void transfer(int from, int to) throws JSONException {
        for (List<JSONObject> list : List.of(votes, revisions)) {
            for (JSONObject entry : list) {
                if (entry.opt("user") != null && entry.getInt("user") == from) {
                    entry.put("user", to);
                }
            }
        }
    }

    /** A petrol station by its mdm id, with or without the "mdm-" before it. */
    JSONObject station(String mdmId) {
        for (JSONObject poi : pois.values()) {
            String external = poi.optString("external_id");
            if (poi.has("petrol") && mdmId != null && (external.equals(mdmId) || external.equals("mdm-" + mdmId))) {
                return poi;
            }
        }
        return null;
    }

    /** In a camping category (one with a campingInfo external id). */
    boolean isCamping(JSONObject poi) throws JSONException {
        for (int id : categoryIds(poi)) {
            if (categories.containsKey(id) && categories.get(id).optString("external_id").startsWith("campingInfo")) {
                return true;
            }
        }
        return false;
    }

    static boolean isExport(String name) {
        return name != null && name.matches("PoiBaseDB_export_((camping|speedcams|diesel)(_en)?|highway)");
    }

    /**
     * The zip of one export database (the pois and valuestbl tables the app reads, user_version 14)
     * with the POIs of its kind: speed cameras, camping places, petrol stations or highway POIs (those
     * in the app's highway categories 167867 and 167896).
     */
    byte[] exportZip(String name) throws IOException, JSONException {
        String lang = name.endsWith("_en") ? "en" : "de";
        File file = File.createTempFile("PoiBaseDB_export", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE pois(id INTEGER PRIMARY KEY ON CONFLICT REPLACE,lat INTEGER,lon INTEGER,tile TEXT,category TEXT,syncflag INTEGER DEFAULT 0,flag INTEGER DEFAULT 0,dir1 INTEGER DEFAULT -1,dir2 INTEGER DEFAULT -1,modified INTEGER DEFAULT 0,txt_name TEXT,tel TEXT,openings TEXT,txt_search TEXT,txt_label TEXT,txt_descr TEXT)");
            db.execSQL("CREATE TABLE valuestbl(row INTEGER,col INTEGER,val,PRIMARY KEY (row,col) ON CONFLICT REPLACE)");
            for (JSONObject poi : pois.values()) {
                int id = poi.getInt("id");
                JSONObject settings = poi.optJSONObject("settings");
                long flags = settings == null ? 0 : settings.optLong("flags");
                boolean wanted = name.contains("speedcams") ? type(poi).equals("speedcams")
                        : name.contains("camping") ? isCamping(poi)
                        : name.contains("diesel") ? poi.has("petrol") : intersects(categoryIds(poi), Set.of(167867, 167896));
                if (!wanted || deleted.contains(id)) {
                    continue;
                }
                StringBuilder category = new StringBuilder();
                for (int i = 0; i < poi.getJSONArray("categories").length(); i++) {
                    category.append(i > 0 ? "," : "").append('#').append(poi.getJSONArray("categories").getJSONObject(i).getInt("id")).append('#');
                }
                JSONObject directions = settings == null ? new JSONObject() : settings.getJSONObject("directions");
                JSONObject contact = poi.optJSONObject("contact") == null ? new JSONObject() : poi.optJSONObject("contact");
                JSONObject text = poi.optJSONObject("text") == null ? new JSONObject() : poi.optJSONObject("text");
                StringBuilder items = new StringBuilder();
                JSONArray textItems = text.optJSONArray("text_items");
                for (int i = 0; textItems != null && i < textItems.length(); i++) {
                    items.append(i > 0 ? "<br><br>" : "").append(inLang(textItems.getJSONObject(i).optJSONObject("text"), lang));
                }
                long upVote = latestVote(id, 1);
                db.execSQL("INSERT INTO pois(id,lat,lon,tile,category,syncflag,flag,dir1,dir2,modified,txt_name,tel,openings,txt_search,txt_label,txt_descr)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {id,
                        (long) (poi.getDouble("latitude") * 1e7), (long) (poi.getDouble("longitude") * 1e7),
                        quadKey(poi.getDouble("latitude"), poi.getDouble("longitude"), 23), category.toString(), flags, 0,
                        directions.isNull("direction1") ? Integer.MIN_VALUE : directions.getInt("direction1"),
                        directions.isNull("direction2") ? Integer.MIN_VALUE : directions.getInt("direction2"),
                        upVote > Long.MIN_VALUE ? upVote : 0, inLang(poi.optJSONObject("name"), lang), contact.optString("tel", null),
                        inLang(contact.optJSONObject("opening_times"), lang), items.length() > 0 ? items.toString() : null,
                        inLang(poi.optJSONObject("label"), lang), inLang(text.optJSONObject("description"), lang)});
            }
            db.execSQL("INSERT INTO valuestbl(row,col,val) VALUES (?,?,?)", new Object[] {0, -1, String.valueOf(System.currentTimeMillis())});
            db.setVersion(14);
        } finally {
            db.close();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("PoiBaseDB_export"));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return zip.toByteArray();
    }

    /** A text in this language, else in English, else in any; null if there is none. */
    static String inLang(JSONObject texts, String lang) {
        if (texts == null || texts.length() == 0) {
            return null;
        }
        return texts.optString(lang, texts.optString("en", texts.optString(texts.keys().next())));
    }

    static boolean has(JSONObject texts, String value) {
        for (int i = 0; texts != null && i < texts.names().length(); i++) {
            if (texts.optString(texts.names().optString(i)).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Ids and ranges as the app writes them, e.g. 3,7..9. */
    static Set<Integer> ranges(String text) {
        Set<Integer> ids = new HashSet<>();
        for (String part : text.split(",")) {
            String[] ends = part.trim().split("\\.\\.");
            if (!ends[0].isEmpty()) {
                for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[ends.length - 1]); i++) {
                    ids.add(i);
                }
            }
        }
        return ids;
    }

    static boolean intersects(Set<Integer> a, Set<Integer> b) {
        for (int id : a) {
            if (b.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** One page (offset, limit; no or 0 limit: all) of the list, with the current time. */
    static JSONObject page(String key, List<JSONObject> hits, Map<String, String> p) throws JSONException {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "0"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < hits.size() && (limit <= 0 || i < offset + limit); i++) {
            items.put(hits.get(i));
        }
        return PoiServerStandIn.list(key, items, hits.size(), limit > 0 ? limit : hits.size(), offset, PoiServerStandIn.now());
    }

    /** A time the app sent (yyyy-MM-dd'T'HH:mm:ssZ, also with +HH:MM or Z); none gives the earliest. */
    static long time(String text) {
        if (text == null || text.isEmpty()) {
            return Long.MIN_VALUE;
        }
        try {
            String plain = text.trim().replace(' ', '+').replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(plain).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /** The quadkey of the tile holding this point at this level (Web Mercator, as the app's tiles). */
    static String quadKey(double lat, double lon, int level) {
        double sin = Math.sin(Math.max(-85.05112878, Math.min(85.05112878, lat)) * Math.PI / 180);
        long size = 256L << level;
        long x = Math.min(size - 1, Math.max(0, (long) ((lon + 180) / 360 * size))) / 256;
        long y = Math.min(size - 1, Math.max(0, (long) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size))) / 256;
        StringBuilder key = new StringBuilder();
        for (int i = level; i > 0; i--) {
            long bit = 1L << (i - 1);
            key.append((char) ('0' + ((x & bit) != 0 ? 1 : 0) + ((y & bit) != 0 ? 2 : 0)));
        }
        return key.toString();
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }
}
