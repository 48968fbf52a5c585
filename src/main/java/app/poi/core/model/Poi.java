/*
 * Parses a point of interest from server JSON and holds its data, category order, age, opening
 * times and validity rules, and draws its decorated map icons. fromJson fills the fields and sends
 * each category through addCategory, which keeps the preferred category at index 0.
 * getPrimaryCategory looks that id up in CacheManager.poiCache, and most checks start from the
 * result, including isValid, isVisible, isTimeLimited and isShortTerm. Age comes from getAgeHours,
 * which reads latestUpVoteTime or modifiedTime; getOpeningPeriod turns it into an amount and unit,
 * which formatOpeningPeriod, getStatusText and drawTimeBadge present. decorate combines the open
 * state, promotion and favorite status into an Image, and showOnMap and updateOnMap place the POI
 * through CacheManager. Many methods read PoibaseApp.instance, WarnerRouteManager.instance and the
 * CacheManager caches, so these must be set up before the methods are called.
 */
package app.poi.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

import de.calrenix.poibase.app.PoibaseApp;

import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.destinations.AppUtils;
import app.destinations.GeoPoint;
import app.destinations.GeoUtils;
import app.destinations.WarnerRouteManager;
import app.poi.model.Category;
import app.poi.model.FavoriteCache;
import app.poi.model.PictureList;
import app.poi.model.PoiAddress;
import app.poi.model.PoiContact;
import app.settings.AppSettings;
import app.settings.range.SpritPriceLabelSetting;
import poi.cache.CacheManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and mutable, so parsers and callers fill them directly. The order of
 * categoryIds matters, because index 0 is treated as the primary category everywhere.
 */
public class Poi {

	public int poiId;
	public String externalId;
	public String name;
	public String label;
	public double longitude;
	public double latitude;
	public String description;
	public String descriptionShort;
	public PoiAddress address;
	public PictureList media;
	public PoiContact contact;
	public String text;
	/**
	 * Stays null until addDirection is first called; getDirectionCount and hasNoDirections treat
	 * null as no directions.
	 */
	public ArrayList<Integer> directions = null;
	/**
	 * Index 0 is the primary category; addCategory decides which id lands there.
	 */
	public ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	/**
	 * Bit flags; bit 1 (mask 2) marks a promoted POI, as tested by isPromoted.
	 */
	public long flags = 0;
	/**
	 * Null unless the JSON settings carry at least one routing point.
	 */
	public ArrayList<GeoPoint> routingPoints = null;
	public int primaryIndex = -1;
	/**
	 * Milliseconds since the epoch. A value of 0 means unknown, and getAgeHours then measures the
	 * age from the epoch.
	 */
	public long modifiedTime;
	public boolean locked;
	public boolean deleted;
	/**
	 * Starts at the creation time, but fromJson resets it to 0 unless the JSON has a latest
	 * up-vote. Any positive value takes precedence over modifiedTime in getTimestamp and
	 * getAgeHours.
	 */
	public long latestUpVoteTime = System.currentTimeMillis();

	/**
	 * One try block covers the whole parse. If a required key is missing (id, settings.directions
	 * when settings exists, longitude, latitude or categories), parsing stops there. The partly
	 * filled POI is still returned, with the later fields left at their defaults.
	 */
	public static Poi fromJson(JSONObject jsonObject) {

		Poi poi = new Poi();

		try {
			poi.poiId = jsonObject.getInt("id");
			poi.externalId = jsonObject.optString("external_id");

			JSONObject settings = jsonObject.optJSONObject("settings");

			if (settings != null) {

				// getJSONObject throws when settings lack directions, which aborts the rest of the
				// parse.
				JSONObject directions = settings.getJSONObject("directions");

				// A freshly created Poi has null directions, so this clear only acts if the list
				// already exists.
				if (poi.directions != null)
					poi.directions.clear();

				if (directions.isNull("direction1") == false)
					poi.addDirection(directions.getInt("direction1"));

				if (directions.isNull("direction2") == false)
					poi.addDirection(directions.getInt("direction2"));

				poi.flags = settings.optLong("flags", 0);

				JSONArray routingPoints = settings.optJSONArray("routing_points");

				if (routingPoints != null && routingPoints.length() > 0) {

					poi.routingPoints = new ArrayList<GeoPoint>(routingPoints.length());

					for (int i = 0; i < routingPoints.length(); i++) {

						JSONObject jsonPoint = routingPoints.getJSONObject(i);

						if (jsonPoint == null)
							continue;

						// A point lacking longitude or latitude is logged and skipped, and the
						// remaining points are still collected.
						try {

							// The call passes longitude before latitude, the reverse of the
							// GeoCoordinate order in getCoordinate.
							GeoPoint point = new GeoPoint(jsonPoint.getDouble("longitude"), jsonPoint.getDouble("latitude"));

							poi.routingPoints.add(point);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Each localized object is reduced to one string by AppUtils.getLocalizedName; an
			// absent object leaves the field null.
			JSONObject nameObject = jsonObject.optJSONObject("name");

			if (nameObject != null) {
				poi.name = AppUtils.getLocalizedName(nameObject);
			}

			// The label must be parsed before the categories loop below, because that loop reads
			// it to derive modifiedTime.
			JSONObject labelObj = jsonObject.optJSONObject("label");

			if (labelObj != null) {
				poi.label = AppUtils.getLocalizedName(labelObj);
			}

			JSONObject textObj = jsonObject.optJSONObject("text");

			if (textObj != null) {
				// description
				JSONObject jsonDescription = textObj.optJSONObject("description");
				if (jsonDescription != null) {
					poi.description = AppUtils.getLocalizedName(jsonDescription);
				}

				// description_short
				jsonDescription = textObj.optJSONObject("description_short");
				if (jsonDescription != null) {
					poi.descriptionShort = AppUtils.getLocalizedName(jsonDescription);
				}

				// Only items whose name appears in the list below contribute text; unlisted items
				// and items without a name are skipped.
				JSONArray jsonTextItems = textObj.optJSONArray("text_items");
				if (jsonTextItems != null) {
					for (int t = 0; t < jsonTextItems.length(); t++) {
						JSONObject jsonTextItem = jsonTextItems.getJSONObject(t);
						String name = AppUtils.nullIfNullString(jsonTextItem.optString("name"));
						if (name == null)
							continue;

						if (name.compareTo("accommodationUnitsToLet")==0
								|| name.compareTo("campingSiteCharacteristics")==0
								|| name.compareTo("campingSiteInfrastructure")==0
								|| name.compareTo("nearBy")==0
								|| name.compareTo("sanitation")==0
								|| name.compareTo("ratings")==0
								|| name.compareTo("suitableFor")==0
								|| name.compareTo("bonusRebateCards")==0
								|| name.compareTo("campingSiteCharacteristics")==0
								|| name.compareTo("pricing")==0
								|| name.compareTo("pitchCharacteristics")==0
								|| name.compareTo("campingPitchFillUpAndDisposal")==0

								|| name.compareTo("leisure")==0
								|| name.compareTo("location")==0
								|| name.compareTo("onTheRoad")==0
								|| name.compareTo("vehicleService")==0

								|| name.compareTo("sale")==0
								|| name.compareTo("campingMarketGeneral")==0
								|| name.compareTo("renting")==0

								) {
							JSONObject jsonText =  jsonTextItem.optJSONObject("text");
							if (jsonText != null) {
								// Only the entry for the current language code is used. Newlines
								// become <br>, and items are joined with a blank line, so the
								// texts A\nB and C give A<br>B<br><br>C.
								String textValue = AppUtils.nullIfNullString(jsonText.optString(AppUtils.getLanguageCode()));
								if (textValue != null && textValue.length() > 0) {
									if (poi.text==null) {
										poi.text = textValue.replace("\n", "<br>");
									} else {
										poi.text = poi.text + "<br><br>" + textValue.replace("\n", "<br>");
									}
								}
							}
						}
					}
				}
			}

			poi.longitude = jsonObject.getDouble("longitude");
			poi.latitude = jsonObject.getDouble("latitude");

			poi.locked = jsonObject.optInt("locked")==1;
			poi.deleted = jsonObject.optInt("deleted")==1;

			// Stays 0 when modified is missing, is the text null or cannot be parsed, because
			// getTimeOrDefault falls back to 0.
			poi.modifiedTime = 0;

			String modified = AppUtils.nullIfNullString(jsonObject.optString("modified"));

			if (modified != null && modified.isEmpty()==false) {

				long time = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(modified), 0L);
				poi.modifiedTime = time;
			}

			// Reset so that only a real up-vote from the JSON overrides modifiedTime in the age
			// calculations.
			poi.latestUpVoteTime = 0;

			JSONObject latestUpVoteJobject = jsonObject.optJSONObject("latest_up_vote");
			if (latestUpVoteJobject!=null) {
				modified = AppUtils.nullIfNullString(latestUpVoteJobject.optString("created"));
				if (modified != null && modified.isEmpty()==false) {
					long time = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(modified), 0L);
					poi.latestUpVoteTime  = time;
				}
			}

			// Categories are required. Each id goes through addCategory, so the final order may
			// differ from the JSON order.
			JSONArray categories = jsonObject.getJSONArray("categories");

			for (int index = 0; index < categories.length(); index++) {

				JSONObject category =  categories.getJSONObject(index);
				int cid = category.getInt("id");
				poi.addCategory(cid);

				// For a category with an active code, the comma-separated label lists days.
				// modifiedTime is derived from that list and overrides the modified value parsed
				// above.
				if (WarnerRouteManager.instance.containsActiveCode(cid) && poi.label!=null && poi.label.isEmpty()==false) {

					SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.GERMANY);

					String[] days = poi.label.split(",");

					for (String day: days) {
						try {
							String temp = day.trim();
							String currentDay = formatter.format(new Date());

							// An entry matches when its last six characters equal today's yyMMdd
							// string; modifiedTime then becomes today at 06:00, which
							// isOpenToday(true) recognizes. Each non-matching entry sets it to 36
							// hours ago, so without a match the POI does not count as opened
							// today. Entries of five characters or fewer also take the 36-hour
							// branch.
							if (temp.length()>5 && currentDay.compareTo(temp.substring(temp.length()-6))==0) {

								Calendar calendar =  Calendar.getInstance();
								calendar.set(Calendar.HOUR_OF_DAY, 6);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);

								poi.modifiedTime = calendar.getTimeInMillis();
								break;
							} else {
								// one and a half days ago
								poi.modifiedTime=System.currentTimeMillis() - 129600000L;
							}
						} catch (Exception ex) {
							String message = "##### ERROR daily parse.."+day;
							// An entry that throws also yields the 36-hour value.
							poi.modifiedTime=System.currentTimeMillis() - 129600000L;
						}
					}
				}
			}

			// Contact, address and media are parsed last. If an earlier JSONException aborts the
			// parse they stay null, and the OrDefault getters cover that case.
			poi.contact = PoiContact.fromJson(jsonObject.optJSONObject("contact"));
			poi.address = PoiAddress.PARSER.parseAddress(jsonObject.optJSONObject("address"));
			poi.media = PictureList.fromJson(jsonObject.optJSONObject("media"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return poi;
	}

	public Poi() {}

	/**
	 * Removes the existing layer for this id first so that showOnMap can recreate it from current
	 * data. A POI that is no longer valid or lies off screen is only removed.
	 */
	public void updateOnMap() {

		CacheManager.mapLayerCache.removeLayer(PoibaseApp.instance.getPoiUpdater().getMapState(), poiId);
		showOnMap();

	}

	/**
	 * Creates the list lazily, sized for the two directions fromJson reads.
	 */
	public void addDirection(Integer value) {
		
		if (directions==null) {
			directions = new ArrayList<Integer>(2);
		}
		
		directions.add(value);
	}
	
	public PoiAddress createAddress() {
		
		address = new PoiAddress(null, null, null, null, null, 31);
		
		return address;
		
	}

	/**
	 * Returns a new empty address on each call without storing it, unlike createAddress, which
	 * assigns it.
	 */
	public PoiAddress getAddressOrDefault()
	{
		return (address != null) ? address : new PoiAddress(null, null, null, null, null, 31);
	}

	public PoiAddress getAddress()
	{
		return address;
	}

	/**
	 * Returns null when there are no ids or when the first id is not in the category cache; many
	 * checks below branch on that null.
	 */
	public Category getPrimaryCategory() {
		
		if (categoryIds.size() > 0) {
			return CacheManager.poiCache.getPoi(categoryIds.get(0));
		}
		
		return null;
		
	}
	
	/**
	 * Returns a new PoiContact without storing it when none was parsed.
	 */
	public PoiContact getContactOrDefault()
	{
		return (contact != null) ? contact : new PoiContact();
	}

	public PoiContact getContact()
	{
		return contact;
	}

	public String getDescription()
	{
		return description;
	}
	
	/**
	 * GeoCoordinate takes latitude first.
	 */
	public GeoCoordinate getCoordinate() {
		return new GeoCoordinate(latitude, longitude);
	}

	/**
	 * Returns -1 when there are no categories.
	 */
	public int getPrimaryCategoryId() {
		if (categoryIds.size() > 0)
			return categoryIds.get(0);
		else
			return -1;
	}

	/**
	 * A time-limited POI shows the last activation as today when the formatted period contains the
	 * localized hour word; otherwise it shows before plus the period, followed by the label. Other
	 * POIs show only the label, and null or the text null becomes empty.
	 */
	public String getStatusText() {

		String statusText = null;

		if (isTimeLimited()) {

			statusText = PoibaseApp.instance.getString(R.string.last_activation) + ": ";

			String time =  formatOpeningPeriod();

			if (time.contains(PoibaseApp.instance.getString(R.string.hour)))
				statusText += PoibaseApp.instance.getString(R.string.today);
			else
				statusText += PoibaseApp.instance.getString(R.string.before) + " " + time;

			if (label != null)
				statusText += " - " + label;

		} else {

			statusText = label;

			if (statusText == null || statusText.equalsIgnoreCase("null"))
				statusText = "";

		}

		return statusText;
	}

	/**
	 * Holds an age as a whole amount of one unit; it is filled only by getOpeningPeriod.
	 */
	public static class OpeningPeriod
	{
		public enum TimeUnit2
		{
			HOURS, DAYS, WEEKS, MONTHS, YEARS
		}

		public OpeningPeriod.TimeUnit2 unit;

		public int amount;

		private OpeningPeriod() {}
	}

	/**
	 * Truncates getAgeHours to whole hours. Short-term POIs always use hours, which can be 0.
	 * Otherwise the hour count picks the unit and is divided by the unit size, with a minimum of
	 * 1: 30 h gives 1 day, 200 h gives 1 week, 1000 h gives 1 month (1000 / 727.44 = 1.37), 7000 h
	 * gives 1 year, and 100000 h gives 11 years, capped to 9.
	 */
	public final OpeningPeriod getOpeningPeriod() {

		final OpeningPeriod result = new OpeningPeriod();
		int hours = 0;
		
		hours = (int) getAgeHours();
		
		if (isShortTerm()) {
			result.unit = OpeningPeriod.TimeUnit2.HOURS;
			result.amount = hours;
		} else if (hours <= 168) { // days
			result.unit = OpeningPeriod.TimeUnit2.DAYS;
			result.amount = hours / 24;

			if (result.amount == 0)
				result.amount = 1;
		} else if (hours <= 727.44) { // weeks
			result.unit = OpeningPeriod.TimeUnit2.WEEKS;
			result.amount = hours / 168;

			if (result.amount == 0)
				result.amount = 1;
		} else if (hours <= 6546.96) { // months
			result.unit = OpeningPeriod.TimeUnit2.MONTHS;
			result.amount = (int) (hours / 727.44);

			if (result.amount == 0)
				result.amount = 1;
		} else { // years
			result.unit = OpeningPeriod.TimeUnit2.YEARS;
			result.amount = hours / 8760;

			if (result.amount == 0)
				result.amount = 1;
			else if (result.amount > 9)
				result.amount = 9;
		}

		return result;
	}

	/**
	 * Formats the amount, a space and the localized unit, and uses the singular string only for an
	 * amount of 1; 3 weeks gives 3 followed by the weeks string.
	 */
	public String formatOpeningPeriod() {

		final OpeningPeriod period = getOpeningPeriod();

		String result = period.amount + " ";

		if (period.unit == OpeningPeriod.TimeUnit2.HOURS) {
			if (period.amount == 1)
				result += PoibaseApp.instance.getString(R.string.hour);
			else
				result += PoibaseApp.instance.getString(R.string.hours);
		} else if (period.unit == OpeningPeriod.TimeUnit2.DAYS) {
			if (period.amount == 0)
				result = "<24 "	+ PoibaseApp.instance.getString(R.string.hours);
			else if (period.amount == 1)
				result += PoibaseApp.instance.getString(R.string.day);
			else
				result += PoibaseApp.instance.getString(R.string.days);
		} else if (period.unit == OpeningPeriod.TimeUnit2.WEEKS) {
			if (period.amount == 1)
				result += PoibaseApp.instance.getString(R.string.week);
			else
				result += PoibaseApp.instance.getString(R.string.weeks);
		} else if (period.unit == OpeningPeriod.TimeUnit2.MONTHS) {
			if (period.amount == 1)
				result += PoibaseApp.instance.getString(R.string.str_month);
			else
				result += PoibaseApp.instance.getString(R.string.since_months);
		} else {
			if (period.amount == 1)
				result += PoibaseApp.instance.getString(R.string.year);
			else
				result += PoibaseApp.instance.getString(R.string.since_years);
		}

		return result;
	}

	public PictureList getMedia()
	{
		return media;
	}

	/**
	 * Treats the literal text null the same as a missing name.
	 */
	public String getNameOrEmpty() {
		return (name == null || name.equalsIgnoreCase("null")) ? "" : name;
	}

	public String getDescriptionShort()
	{
		return descriptionShort;
	}

	/**
	 * @return numeric label or -1
	 */
	public float getNumericLabel()
	{
		// A number is read only when the primary category is cached, or, when the category is not
		// loaded, when its id is a camping, stellplatz or caravan id.
		if (label != null && label.length() > 0) {

			boolean doFormat = false;

			final Category primaryCategory = getPrimaryCategory();

			if (primaryCategory != null)
				doFormat = primaryCategory.isCached();
			else if (getPrimaryCategoryId() != -1 && (CampingFilters.CAMPING_IDS.contains(getPrimaryCategoryId()) || CampingFilters.STELLPLATZ_IDS.contains(getPrimaryCategoryId()) || CampingFilters.CARAVAN_IDS.contains(getPrimaryCategoryId())))
				doFormat = true;

			if (doFormat) {

				// The number sits between the first colon and the next semicolon, skipping one
				// character after the colon. For Price: 1.659; the start is 5, the end is 12, and
				// 1.659 is parsed.
				final int start = label.indexOf(':');
				final int end = label.indexOf(';', start);

				// end must exceed start + 2 so that at least one character remains. A missing
				// colon or semicolon, or text that does not parse, yields -1.
				if (start > -1 && end > -1 && end > start + 2) {

					final String substring = label.substring(start + 2, end);

					try {
						return Float.parseFloat(substring);
					} catch (NumberFormatException ex) {
						System.err.println("NumberFormatException: " + ex.getMessage());
					}
				}
			}
		}

		return -1.0f;
	}

	/**
	 * Mirrors getAgeHours. An up-vote time wins. Otherwise, a first category unknown to
	 * WarnerRouteManager gets a fixed stamp 365 days ago. Otherwise modifiedTime is used, which is
	 * also the case when there are no categories.
	 */
	public long getTimestamp() {
		if (latestUpVoteTime>0)
			return latestUpVoteTime;
		else if (categoryIds.isEmpty() == false && WarnerRouteManager.instance.containsCode(categoryIds.get(0))==false)
			return System.currentTimeMillis() - (365 * 86400000L);
		else
			return modifiedTime;

	}

	/**
	 * Both times are truncated to whole seconds before subtracting, and the result is divided by
	 * 3600: an up-vote 2 hours ago gives 7200 s and 2.0. The fixed branch returns 8760 hours
	 * directly. A modifiedTime of 0 yields the hours since the epoch.
	 */
	public double getAgeHours() {

		double resultHour = 0;

		if (latestUpVoteTime>0)
			resultHour = (System.currentTimeMillis() / 1000 - (latestUpVoteTime / 1000));
		else if (categoryIds.isEmpty() == false && WarnerRouteManager.instance.containsCode(categoryIds.get(0))==false)
			return 365*24;
		else
			resultHour = (System.currentTimeMillis() / 1000 - (modifiedTime / 1000));

		return resultHour / 3600;
	}

	/**
	 * Only potentially mobile primary categories can be short-term. Without a WarnerRouteManager
	 * code, the age must be at most 8 hours. With a code, isOpenToday(false) must hold.
	 */
	public boolean isShortTerm() {

		boolean isShort = false;

		Category primaryCategory = getPrimaryCategory();

		if (primaryCategory != null && primaryCategory.isPotentialMobile()) {

			if (WarnerRouteManager.instance.containsCode(primaryCategory.poiId)==false)
				isShort = getAgeHours() <= 8;
			else
				isShort = isOpenToday(false);

		}

		return isShort;
	}

	public boolean isPromoted() {
		return GeoUtils.hasLongFlag(flags, 1L<<1);
	}
	
	public boolean hasNoDirections() {
		
		if (directions==null || directions.size()==0)
			return true;
		
		return false;
		
	}

	public boolean isVisible() {

		// no category filtering for mdm pois
		if (externalId != null && externalId.startsWith("mdm-"))
			return true;

		// A loaded primary category is visible when it is cached or when its id is a general id.
		// The general-id result is stored in the shared Category's pendingFlag, so every POI with
		// that category reuses it.
		final Category primaryCategory = getPrimaryCategory();

		if (primaryCategory != null) {

			if (primaryCategory.isCached())
				return true;

			if (primaryCategory.pendingFlag == null) {
				primaryCategory.pendingFlag = CampingFilters.GENERAL_IDS.contains(primaryCategory.poiId);
			}

			if (primaryCategory.pendingFlag) {
				return true;
			}

		} else {

			// When the category is not loaded, the first id must be in one of the four configured
			// id sets.
			if (categoryIds != null && categoryIds.size() > 0) {
				if (CampingFilters.STELLPLATZ_IDS.contains(categoryIds.get(0)) || CampingFilters.CARAVAN_IDS.contains(categoryIds.get(0)) || CampingFilters.CAMPING_IDS.contains(categoryIds.get(0)) || CampingFilters.GENERAL_IDS.contains(categoryIds.get(0))) {
					return true;
				}
			}
		}

		return false;

	}
	
	/**
	 * Returns false when the primary category is not loaded.
	 */
	public boolean isTimeLimited() {

		boolean result = false;
		final Category primaryCategory = getPrimaryCategory();

		if (primaryCategory != null)
			result = primaryCategory.isPotentialMobile();

		return result;

	}
	
	public int getDirectionCount() {
		
		if (directions==null)
			return 0;
		
		return directions.size();
	}
	
	public boolean isValid() {

		String t1 = "external id: " + externalId;

		boolean result = false;
		boolean isExtraPoi = false;

		// Extra categories are never valid. Their EXTRA_IDS membership is stored in extraInConfig
		// on the shared Category.
		Category primaryCategory = getPrimaryCategory();

		if (primaryCategory != null) {
			Category category = getPrimaryCategory();

			if (category.extraInConfig == null) {
				category.extraInConfig = CampingFilters.EXTRA_IDS.contains(category.poiId);
			}

			isExtraPoi = category.extraInConfig;
		}

		if (!isExtraPoi) {

			Category poi2 = getPrimaryCategory();

			// A POI whose primary category is not loaded counts as valid.
			if (poi2 == null) {
				result = true;
			} else {

				// Listed codes and route categories are rejected. Non-special known codes need a
				// non-empty label, and active ones also need isOpenToday(false), which depends on
				// the modifiedTime that fromJson derived from that label. All other categories are
				// valid.
				if (WarnerRouteManager.instance.isListedCode(getPrimaryCategoryId()) || poi2.isRoute()) {
					result = false;
				} else if (WarnerRouteManager.instance.isSpecialCode(getPrimaryCategoryId())==false && WarnerRouteManager.instance.containsCode(getPrimaryCategoryId())) {
					if (WarnerRouteManager.instance.containsActiveCode(getPrimaryCategoryId())==true) {
						if (label!=null && label.isEmpty()==false) {
							result = isOpenToday(false)==true;
						}
					} else if (label!=null && label.isEmpty()==false) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = true;
				}
			}
		}

		return result;

	}
	 
	/**
	 * Duplicates are ignored. A new id goes to the front, becoming primary, when both it and the
	 * current primary are loaded and either the primary is merged while the new one is not, or the
	 * new one has a higher iconPriority (5 over 2, for example). Otherwise, including when either
	 * category is not loaded, the id is appended.
	 */
	public void addCategory(Integer categoryId) {

		if (categoryIds.contains(categoryId)==false) {

			if (categoryIds.size()>0)
			{
				Category primary = CacheManager.poiCache.getPoi(categoryIds.get(0));
				Category add = CacheManager.poiCache.getPoi(categoryId);

				if (primary!=null && add!=null) {

					if (primary.areMerged && add.areMerged==false) {

						categoryIds.add(0, categoryId);
						return;

					} else if (add.iconPriority>primary.iconPriority) {

						categoryIds.add(0, categoryId);
						return;

					}
				} else {
					String message = "NICHT geladen: "+categoryId;
				}

			}

			categoryIds.add(categoryId);
		}		
	}

	/**
	 * Because categoryId is an Integer, remove(Object) deletes the value rather than the element
	 * at that position. The index must not exceed the size after removal, or add throws
	 * IndexOutOfBoundsException.
	 */
	public void insertCategory(int index, Integer categoryId) {

		categoryIds.remove(categoryId);
		categoryIds.add(index, categoryId);

	}

	public Image decorate(Image aImage,boolean forSearchList)
	{
		Image poiImage = null;

		Boolean isOpen = null;

		// A stored currentlyOpened value wins. Otherwise the open state is computed only for
		// rating categories, and it stays null for all other categories.
		if (contact != null && contact.currentlyOpened!=null)
			isOpen = contact.currentlyOpened>0;
		else if (CampingFilters.ratingStore.allRatingIds().contains(getPrimaryCategoryId())) {

			Date compareDate = null, compareDate2 = null;

			// On the map the check uses the current time. In the search list, an enabled opening
			// filter supplies a date range, and both ends of the range must fall into one opening
			// span.
			if (forSearchList==false) {
				compareDate = new Date();
			}
			else {

				FilterItem filter = CampingFilters.INSTANCE.findFilter("Ge\u00f6ffnet:");

				if (filter != null && filter.enabled) {
					compareDate = filter.dates[0];
					compareDate2 = filter.dates[1];
				} else
					compareDate = new Date();
			}

			isOpen = isOpenAt(compareDate, compareDate2);

			// The computed state is stored in contact.currentlyOpened, so later calls take the
			// first branch and no longer evaluate dates, even with a different filter range.
			if (contact != null) {
				if (contact.openingTimes != null && contact.openingTimes.length()>0)
				{
					if (isOpen != null) {
						if (isOpen) {
							contact.currentlyOpened = 1;
						} else {
							contact.currentlyOpened = 0;
						}
					}
				}
			}
		}

		// A promoted or favorite POI enters this block even when the open state is unknown, but
		// a null aImage never does.
		if (aImage!=null && (isOpen!=null || isTimeLimited() || isPromoted() || FavoriteCache.isFavorite(0, poiId))) {

			// the badge is returned, further decorations start from the plain image
			if (isTimeLimited())
				poiImage = drawTimeBadge(aImage);
			else if (isPromoted()) {

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(255, 50, 200, 255));

				// The frame adds width / 4.117647, truncated, to each dimension and centers the
				// icon. A 70 px wide icon becomes 87 px wide, with an 8.5 px border on each side.
				Bitmap bitmap = aImage.getBitmap();
				Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth() + (int) (bitmap.getWidth() / 4.117647f),
						bitmap.getHeight() + (int) (bitmap.getHeight() / 4.117647f),
						Bitmap.Config.ARGB_8888);
				bmOverlay.setHasAlpha(true);

				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint);

				canvas.drawBitmap(bitmap, bitmap.getWidth() / 4.117647f / 2.0f, bitmap.getHeight() / 4.117647f / 2.0f, null);

				aImage = new Image();
				aImage.setBitmap(bmOverlay);

				poiImage = aImage;

			}

			// The red frame wraps whatever aImage is at this point, so a promoted favorite gets
			// the red frame outside the blue one. Each block reassigns poiImage, so the last block
			// applied decides the result.
			if (FavoriteCache.isFavorite(0, poiId)) {

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(255, 255, 80, 80));

				Bitmap bitmap = aImage.getBitmap();

				int widthN= bitmap.getWidth() + (int) (bitmap.getWidth() / 4.117647f);
				int heightN =  bitmap.getHeight() + (int) (bitmap.getHeight() / 4.117647f);

				Bitmap bmOverlay = Bitmap.createBitmap(widthN, heightN,
						Bitmap.Config.ARGB_8888);

				bmOverlay.setHasAlpha(true);

				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint);

				canvas.drawBitmap(bitmap, bitmap.getWidth() / 4.117647f / 2.0f, bitmap.getHeight() / 4.117647f / 2.0f, null);

				aImage = new Image();
				aImage.setBitmap(bmOverlay);

				poiImage = aImage;
			}

			// The banner is added above the current aImage and grows its height by the text height
			// plus 4 px.
			if (isOpen != null && aImage != null) {

				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);

				int fontsize = 8;

				String text = "";

				if (isOpen) {

					float numericLabel = getNumericLabel();

					// A price label shows the number instead of OPEN. With pricePerTankFilling it
					// shows the price times tankFillingSize, rounded to whole euros. When the
					// price setting is 1, the plain image is returned instead.
					if (numericLabel > -1 && SpritPriceLabelSetting.SpritPriceLabelSettingHolder.instance.getValidValue().intValue()!=1) {

						if (AppSettings.pricePerTankFilling.isEnabled()) {
							text = Math.round(numericLabel * AppSettings.tankFillingSize) + " €";
						} else
							text = Float.toString(numericLabel);

						fontsize = 12;
						paint.setColor(Color.rgb(0, 0, 0));
					} else if (numericLabel > -1) {

						return aImage;

					} else {
						paint.setColor(Color.rgb(0, 180, 0));
						text = "OPEN";
					}

				} else {
					paint.setColor(Color.rgb(180, 0, 0));
					text = "CLOSE";
				}

				// fontsize is an int, so the product with the density is truncated: 8 at density
				// 1.5 gives 12.
				fontsize *= PoibaseApp.instance.getResources().getDisplayMetrics().density;

				Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				if (AppUtils.isVersionCodeEight()) {
					textPaint.setFakeBoldText(true);
				}

				textPaint.setColor(Color.rgb(255, 255, 255));

				textPaint.setTextSize(fontsize);
				textPaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.GRAY);

				Rect bounds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), bounds);

				int offset = 4;

				Bitmap bitmap = aImage.getBitmap();
				Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight()+bounds.height() + offset,
						Bitmap.Config.ARGB_8888);

				// The background is opaque. The rectangle in the open, closed or price color
				// covers the top strip.
				bmOverlay.setHasAlpha(false);
				bmOverlay.eraseColor(Color.argb(255, 230, 230, 230));
				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawRect(0, 0, bmOverlay.getWidth(), bounds.height()+offset, paint);
				canvas.drawBitmap(bitmap, 0, bounds.height()+offset, null);

				// The banner text must be narrower than the image minus 4 px. Otherwise the icon
				// is returned without a banner, still framed if a frame was applied.
				if (bounds.width()<bmOverlay.getWidth()-4) {
					canvas.drawText(text, (bitmap.getWidth()- bounds.width()) / 2, bounds.height()+2, textPaint);
				}
				else
				{
					// text does not fit
					return aImage;
				}

				Paint borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);

				borderPaint.setColor(Color.rgb(0, 0, 0));

				// Draws a 2 px black border, inset by one pixel, around the whole icon.
				canvas.drawRect(1, 1, bmOverlay.getWidth() - 1, bmOverlay.getHeight() - 1, borderPaint);

				Image temp = new Image();
				temp.setBitmap(bmOverlay);

				poiImage = temp;
			}
		} else
			poiImage = aImage;

		return poiImage;
	}

	/**
	 * Spans in contact.openingTimes have the form dd.MM.-dd.MM. and are separated by <br>. Returns
	 * null when there are no opening times or no span splits into exactly two parts, returns true
	 * at the first span that matches, and otherwise returns the value left by the last span
	 * checked.
	 */
	public Boolean isOpenAt(Date compareDate, Date compareDate2 ) {

		Boolean isOpened = null;

		if (contact != null && contact.openingTimes != null && contact.openingTimes.length()>0) {

			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

			String openingTimes = contact.openingTimes;
			String[] split = openingTimes.split("<br>");

			for (String timeSpan: split) {

				String ar[] = timeSpan.split("-");
				int year = 0;

				if (ar.length==2) {

					GregorianCalendar startDate = new GregorianCalendar();
					startDate.setTime(compareDate);
					year= startDate.get(Calendar.YEAR);

					// A span covering the whole year counts as open without any parsing.
					if (ar[0].compareTo("01.01.")==0 && ar[1].compareTo("31.12.")==0) {
						return true;
					}

					// add year
					ar[0]+=year;
					ar[1]+=year;

					// Each part has compareDate's year appended before parsing, so every span is
					// checked in that year.
					try {

						Date fromDate = sdf.parse(ar[0]);
						Date toDate = sdf.parse(ar[1]);

						Date fromDate2 = null;
						Date toDate2 = null;

						// the span that contains compareDate
						Date spanStart = null;
						Date spanEnd = null;

						boolean noBoundaryInside = true;

						if (fromDate.compareTo(toDate)>0) {
							// span runs over the turn of the year
							toDate2 = sdf.parse(ar[1].substring(0, 6)+Integer.toString(year+1));
							fromDate2 = sdf.parse(ar[1].substring(0, 6)+Integer.toString(year-1));

							// For a span such as November to March, the start in compareDate's
							// year is first checked against the end in the next year, and failing
							// that a second window ending at toDate is checked. The window that
							// matches is kept as spanStart and spanEnd.
							isOpened = AppUtils.isDateBetween(compareDate, fromDate, toDate2);

							if (isOpened==true) {
								spanStart = fromDate;
								spanEnd = toDate2;
							} else {
								isOpened = AppUtils.isDateBetween(compareDate, fromDate2, toDate);

								if (isOpened==true) {
									spanStart = fromDate2;
									spanEnd = toDate;
								}
							}
						}
						else {
							isOpened = AppUtils.isDateBetween(compareDate, fromDate, toDate);

							if (isOpened==true) {
								spanStart = fromDate;
								spanEnd = toDate;
							}
						}

						// With a range, its end date must also lie in one of the windows.
						if (isOpened==true && compareDate2!=null) {

							if (toDate2!=null) {
								isOpened = AppUtils.isDateBetween(compareDate2, fromDate, toDate2);
								if (isOpened==false) {
									isOpened = AppUtils.isDateBetween(compareDate2, fromDate2, toDate);
								}
							}
							else
							{
								isOpened = AppUtils.isDateBetween(compareDate2, fromDate, toDate);
							}

						}

						// The range also must not contain the span's start or end, so a range
						// crossing a span boundary counts as closed.
						if (isOpened==true && compareDate2!=null) {

							if (AppUtils.isDateBetween(spanStart, compareDate, compareDate2) || AppUtils.isDateBetween(spanEnd, compareDate, compareDate2)) {
								noBoundaryInside = false;
							}

							isOpened = noBoundaryInside;

						}

					} catch (Exception ex) {
						// A parse failure keeps the value left by the previous span.
						ex.printStackTrace();
					}

					if (isOpened!=null && isOpened) {
						break;
					}
				}
			}
		}

		return isOpened;
	}

	// timelimited poi test
	public boolean isOpenToday(boolean isManual) {

		boolean openedToday = false;

		Category primaryCategory = getPrimaryCategory();

		// Only potentially mobile categories with a known modifiedTime can count as open today.
		// Only the day of the year is compared with today's.
		if (primaryCategory != null && primaryCategory.isPotentialMobile()) {

			if (modifiedTime > 0) {

				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(modifiedTime));

				// with isManual, a time of 6:00 (set from the label's day list) does not count
				boolean isDayChangeFilter = isManual && cal.get(Calendar.HOUR_OF_DAY) == 6;

				// check date
				openedToday = cal.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && isDayChangeFilter == false;
			}
		}

		return openedToday;
	}

    public Image drawTimeBadge(final Image aImage) {

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        final Poi.OpeningPeriod period = getOpeningPeriod();

        int amount = period.amount;
        String unit = "";

        if (period.unit == Poi.OpeningPeriod.TimeUnit2.HOURS) {

				// Categories known to WarnerRouteManager show no number: the amount becomes 0 and
				// the unit empty, which draws an exclamation mark. Otherwise more than 9 hours is
				// shown as 1 day.
				if (categoryIds.size() > 0 && WarnerRouteManager.instance.containsCode(categoryIds.get(0)) == true) {
					unit = "";
					amount *= 0;
				} else if (amount > 9) {
					unit = PoibaseApp.instance.getString(R.string.day_short);
					amount = 1;
				} else {
					unit = PoibaseApp.instance.getString(R.string.hour_short);
				}

				paint.setColor(Color.rgb(255, 0, 0));

        } else if (period.unit == Poi.OpeningPeriod.TimeUnit2.DAYS) {

            unit = PoibaseApp.instance.getString(R.string.day_short);

            if (period.amount == 0)
                paint.setColor(Color.rgb(255, 0, 0));
            else
                paint.setColor(Color.rgb(255, (int) (58 + amount * (82 / 7.0f)), 0));

        } else if (period.unit == Poi.OpeningPeriod.TimeUnit2.WEEKS) {
            unit = PoibaseApp.instance.getString(R.string.week_short);
            // 1 week gives a green value of 141, and 4 weeks give 207.
            paint.setColor(Color.rgb(255, (int) (119 + amount * (96 / 4.33f)), 0));
        } else if (period.unit == Poi.OpeningPeriod.TimeUnit2.MONTHS) {
            unit = PoibaseApp.instance.getString(R.string.month_short);
            // Months range from 1 to 9, so red stays between 127 and 254: 1 month gives (254, 214,
            // 0) and 9 months give (127, 188, 0).
            paint.setColor(Color.rgb((int) (270 - amount * (143 / 9.0f)), (int) (218 - amount * (30 / 9.0f)), 0));
        } else {

            unit = PoibaseApp.instance.getString(R.string.year_short);

            float fixAmount = 0;

            // Years are clamped to 3 for the color: 1 year gives (127, 187, 0), and 3 or more give
            // (0, 161, 0).
            if (amount <= 3) {
                fixAmount = amount;
            } else {
                fixAmount = 3;
            }

            paint.setColor(Color.rgb((int) (191 - fixAmount * (191 / 3.0f)), (int) (201 - fixAmount * (40 / 3.0f)), 0));
        }

        Bitmap bitmap = aImage.getBitmap();

        // The canvas adds height / 3.5 on top for the circle. A 70 px tall icon gives 90 px, a
        // radius of 25.7, a number size of 24 and a unit size of 13 after truncation, with the
        // baseline at y 22.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + (int) (bitmap.getHeight() / 3.5f), Bitmap.Config.ARGB_8888);
        bmOverlay.setHasAlpha(true);

        float radius = bmOverlay.getHeight() / 3.5f;

        float fontsize = radius-1;

        String debugTag = "fontsize: "+fontsize;

        float unitFontsize = fontsize / 2.0f + 1.0f;

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawCircle(bmOverlay.getWidth() / 2, radius, radius, paint);

        canvas.drawBitmap(bitmap, 0, bitmap.getHeight() / 3.5f, null);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(Color.rgb(255, 255, 255));

        textPaint.setTextSize((int) (fontsize*1.0f));
        textPaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.GRAY);
        textPaint.setFakeBoldText(true);

        Rect bounds = new Rect();

        String amountString = (amount > 0 || unit.length() > 0) ? String.valueOf(amount) : "!";

        textPaint.getTextBounds(amountString, 0, amountString.length(), bounds);

        textPaint.setTextSize((int) (unitFontsize*1.0f));

        Rect boundsUnit = new Rect();
        textPaint.getTextBounds(unit, 0, unit.length(), boundsUnit);

        // x centers the summed widths of the number and the unit; the unit is then drawn 2 px to
        // the right of the number.
        int x = (int) ((bmOverlay.getWidth() - (bounds.width() + boundsUnit.width())) / 2.0);

        textPaint.setTextSize((int) (fontsize*1.0f));
        canvas.drawText(amountString, x, (int) (radius * 0.89f), textPaint);

        textPaint.setTextSize((int) (unitFontsize*1.0f));
        canvas.drawText(unit, x + bounds.width() + 2, (int) (radius * 0.89f), textPaint);

        Image image = new Image();
        image.setBitmap(bmOverlay);

        return image;
    }
	
	/**
	 * Adds a valid POI to the route cache regardless of its position, but creates a map layer only
	 * when the current map's bounding box contains the POI. With no updater, map state or map, no
	 * layer is created.
	 */
	public void showOnMap() {
		
		if (isValid()) {
			
			CacheManager.routeCache.addPoi(this);

			GeoBoundingBox box = null;

			if (PoibaseApp.instance.getPoiUpdater() != null && PoibaseApp.instance.getPoiUpdater().getMapState() != null && PoibaseApp.instance.getPoiUpdater().getMapState().getMap() != null) {
				box = PoibaseApp.instance.getPoiUpdater().getMapState().getMap().getBoundingBox();
			}
			
			if (box != null && box.contains(getCoordinate())) {

				CacheManager.mapLayerCache.createLayer(PoibaseApp.instance.getPoiUpdater().getMapState(), this, 0, true, false, false);

			}
			
		}
		
	}
	
	/**
	 * Compares the query against the lower-cased name, label, description and primary category
	 * name, but uses the query as given. Callers must therefore pass it in lower case for
	 * case-insensitive matching.
	 */
	public boolean matchesQuery(String query) {
		
		if (name!=null && name.toLowerCase().contains(query)) {
			
			return true;
		}
		
		if (label!=null && label.toLowerCase().contains(query)) {
			
			return true;
		}
		
		if (description!=null && description.toLowerCase().contains(query)) {
			
			return true;
		}
		
		if (getPrimaryCategory() != null && getPrimaryCategory().name!=null && getPrimaryCategory().name.toLowerCase().contains(query))
			return true;
		
		return false;
		
	}
	
}
