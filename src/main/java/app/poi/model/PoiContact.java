/*
 * Turns a JSON object of contact details into a PoiContact, leaving each field null when its key
 * is absent or JSON null, and skipping empty or malformed web links.
 */
package app.poi.model;

import java.net.URL;

import org.json.JSONObject;

import app.destinations.AppUtils;

public class PoiContact {
	public String tel;
	public String fax;
	public URL website;
	public URL facebook;
	public URL twitter;
	public String email;
	public Integer currentlyOpened;
	public String openingTimes;
	
	public PoiContact() {
		
	}
	
	public static PoiContact fromJson(JSONObject obj) {
		// A null input gives null rather than an empty contact, so callers must check for it.
		if(obj == null) return null;
		
		PoiContact contact = new PoiContact();
		try {
			if(!obj.isNull("tel"))
				contact.tel = AppUtils.nullIfNullString(obj.getString("tel"));
			if(!obj.isNull("fax"))
				contact.fax = AppUtils.nullIfNullString(obj.optString("fax"));
			// The website, facebook and twitter blocks follow one pattern: an empty string is
			// skipped, and a malformed URL is logged and left null without stopping the other
			// fields.
			if(!obj.isNull("website")) {
				String value = obj.optString("website");
				if(value != null && value.length() > 0) {
					try {
						contact.website = new URL(value);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			if(!obj.isNull("facebook")) {
				String value = obj.optString("facebook");
				if(value != null && value.length() > 0) {
					try {
						contact.facebook = new URL(value);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			if(!obj.isNull("twitter")) {
				String value = obj.optString("twitter");
				if(value != null && value.length() > 0) {
					try {
						contact.twitter = new URL(value);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			if(!obj.isNull("email"))
				contact.email = AppUtils.nullIfNullString(obj.optString("email"));
			if(!obj.isNull("opening_times")) {
				contact.openingTimes = AppUtils.getLocalizedName(obj.optJSONObject("opening_times"));
				// Line breaks become <br> so the text can be shown as HTML.
				if(contact.openingTimes != null)
					contact.openingTimes = contact.openingTimes.replace("\n", "<br>");
			}
			if(!obj.isNull("currently_opened")) {
				// A value that is not a number reads as -1 and becomes null; e.g. "abc" gives -1,
				// then null.
				contact.currentlyOpened = obj.optInt("currently_opened", -1);
				if(contact.currentlyOpened.intValue() == -1)
					contact.currentlyOpened = null;
			}
		} catch(Exception e) {
			// Fields read before the failure stay set, and the partly filled contact is still
			// returned.
			e.printStackTrace();
		}
		return contact;
	}
}
