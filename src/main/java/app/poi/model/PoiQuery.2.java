package app.poi.model;

import java.util.ArrayList;

public class PoiQuery {
	public String attributes;
	public String catId;
	public String searchValue, searchLang, poiType, poisMerged;
	public String groupId, offset, since;
	public String limit = "0";
	public String extraKey;
	public String extraValue;
	public String externalIdSource;
	
	public PoiQuery setAttributes(String attributes) {
		this.attributes = attributes;
		return this;
	}

	public PoiQuery setCatId(String catId) {
		this.catId = catId;
		return this;
	}
	
	public PoiQuery setLimit(String limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * Every field except since and the extra pair is always added, even when null, so callers
	 * receive fixed keys in a fixed order.
	 */
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> values = new ArrayList<NamedValue>();
		values.add(new NamedValue("attributes", attributes));
		values.add(new NamedValue("catid", catId));
		values.add(new NamedValue("search[value]", searchValue));
		values.add(new NamedValue("search[lang]", searchLang));
		values.add(new NamedValue("poitype", poiType));
		values.add(new NamedValue("poismerged", poisMerged));
		values.add(new NamedValue("groupid", groupId));
		values.add(new NamedValue("offset", offset));
		if(since != null)
			values.add(new NamedValue("since", since));
		values.add(new NamedValue("limit", limit));
		values.add(new NamedValue("external_id[source]", externalIdSource));
		// The extra pair is appended last, only when a key is set; its value may be null.
		if(extraKey != null)
			values.add(new NamedValue(extraKey, extraValue));
		
		return values;
	}
}
