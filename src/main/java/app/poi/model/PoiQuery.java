/*
 * Collects the parameters for a POI server request, set through chained setters or directly on the
 * public fields, and turns them into an ordered list of NamedValue pairs. NaN marks coordinates
 * that are not set. buildParams serves the POI and vote request: it adds the bounding box and sort
 * point only when complete, and builds a URL-encoded boolean search expression from the enabled
 * global camping filters and the free text. toParams builds a different set of names for category
 * and search requests.
 */
package app.poi.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.destinations.AppUtils;

public class PoiQuery {
	public String until;
	public String poiId;
	/**
	 * The sort point is sent only when both latitude and longitude are set.
	 */
	public double sortLat_ = Double.NaN;
	public double sortLon_ = Double.NaN;
	/**
	 * The bounding box is sent only when all four edges are set.
	 */
	public double bboxLeft_ = Double.NaN;
	public double bboxTop_ = Double.NaN;
	public double bboxRight_ = Double.NaN;
	public double bboxBottom_ = Double.NaN;
	public String attributes;
	public String catId;
	/**
	 * searchValue is read only by toParams; buildParams takes its text from searchText.
	 */
	public String searchValue, searchLang, poiType, poisMerged;
	public String groupId, offset, since;
	public String categoryId;
	public String categoryIdExclude;
	public String tileId;
	public String limit;
	public boolean showHidden = false;
	public String label;
	public String extraKey;
	public String extraValue;
	public String externalIdSource;
	public String reason;
	public boolean emergencyPharmacies_ = false;
	public String searchText;
	public boolean filtersEnabled_ = false;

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

	public PoiQuery setLabel(String labelValue) {
		label = labelValue;
		return this;
	}
	
	public PoiQuery setTileId(String tileIdValue) {
		tileId = tileIdValue;
		
		String tileIdMessage = "tileid: " + tileId;
		
		return this;
	}

	/**
	 * The edges are sent in this same order, left, top, right, bottom.
	 */
	public PoiQuery setBbox(double left, double top, double right, double bottom) {
		bboxLeft_ = left;
		bboxTop_ = top;
		bboxRight_ = right;
		bboxBottom_ = bottom;

		String bb = "";
		bb += bboxLeft_;
		bb += "/";
		bb += bboxTop_;
		bb += "/";
		bb += bboxRight_;
		bb += "/";
		bb += bboxBottom_;
 
		String bboxMessage = "bbox: " + bb;
		
		return this;
	}

	/**
	 * Longitude comes first here and also in the "sorting[distanceto]" value.
	 */
	public PoiQuery setSortPoint(double longitude, double latitude) {
		sortLon_ = longitude;
		sortLat_ = latitude;
		return this;
	}

	/**
	 * isPoi picks plain "since" for POI requests, or "vote[since]" with include_modified=1 for
	 * vote requests. The field-based entries are added whether or not their value is null.
	 */
	public ArrayList<NamedValue> buildParams(boolean isPoi) {
		ArrayList<NamedValue> list = new ArrayList<NamedValue>();
		list.add(new NamedValue("attributes", this.attributes));
		list.add(new NamedValue("poiid", this.poiId));

		if (this.label != null && this.label.length() > 0)
			list.add(new NamedValue("label[value]", this.label));
		
		// since
		String sinceVar = this.since;
		if (sinceVar != null) {
			String sinceMessage = "since_encoded: " + sinceVar;
			if( isPoi ) {
				list.add(new NamedValue("since", sinceVar));
			}
			else {
				list.add(new NamedValue("vote[since]", sinceVar));
				list.add(new NamedValue("vote[include_modified]", "1"));
			}
		}
		
		list.add(new NamedValue("until", this.until));
		list.add(new NamedValue("poitype[]", this.poiType));
		list.add(new NamedValue("offset", this.offset));
		list.add(new NamedValue("limit", this.limit));
		list.add(new NamedValue("poitype[]", this.poiType));
		list.add(new NamedValue("tileid", this.tileId));
		list.add(new NamedValue("reason", this.reason));

		if( extraKey != null ) {
			list.add(new NamedValue( extraKey, extraValue ));
		}

		if( emergencyPharmacies_ == true ) {
			list.add(new NamedValue( "category_setting_flags[rel_pois_are_emergency_pharmacies]", "1" ));
		}

		String filters = "";

		// The filters run when filters are enabled on the query or camping/pro use is allowed.
		// Only boolean filters and rating filters of the rating category add anything.
		if( filtersEnabled_ || AppUtils.isCampingOrProAllowed() ) {
			// filters - convert to search parameter
			for( FilterItem filterItem: CampingFilters.INSTANCE.filters ) {
				// filter enabled?
				if( filterItem.enabled ) {
					// check filter type
					if( filterItem.filterType == CampingFilters.FilterType.filter_bool ) {
						String filter = filterItem.key + " ";
						String filterMessage = "filter before: " + filterItem.key;

						try {
							// Spaces become "+" after URLEncoder, and the replace turns them into
							// %20. Example: key "wifi" becomes "wifi%20".
							filter = URLEncoder.encode( filter, StandardCharsets.UTF_8.name() );
							filter = filter.replace("+", "%20");
							filters += filter;
						}
						catch( UnsupportedEncodingException ex ) {
							AppUtils.noOp();
						}
					}
					else if( filterItem.filterType == CampingFilters.FilterType.filter_int && filterItem.category == CampingFilters.filter_categories.BEWERTUNG ) {
						// Example: progress 4 and key "stars" give +("stars 4" "stars 5" ), which
						// encodes to %2B%28%22stars%204%22%20%22stars%205%22%20%29%20. The leading
						// plus is already %2B, so the replace leaves it alone.
						String filter = "+(";

						// If progress is above 5, the loop adds no terms and the filter is just
						// "+() ".
						for( int star = filterItem.progress; star <= 5; star++ ) {
							filter += "\"";				
							filter += filterItem.key;
							filter += " ";
							filter += star;
							filter += "\" ";
						}

						filter += ") ";

						try {
							filter = URLEncoder.encode( filter, StandardCharsets.UTF_8.name() );
							filter = filter.replace("+", "%20");
							filters += filter;
						}
						catch( UnsupportedEncodingException ex ) {
							AppUtils.noOp();
						}
					}
				}			
			}
		}
			
		// This flag depends only on the camping filters, because the text search is added to the
		// expression afterwards.
		if( filters.length() > 0 )
			list.add(new NamedValue("search[camping]", "1"));
		else
			list.add(new NamedValue("search[camping]", "0"));

		// text search
		String searchValue = this.searchText;
		// The text is appended after the filter terms, and the whole expression is wrapped in %27
		// on both sides, giving %27<filters><words>%27.
		if( searchValue != null && searchValue.length() > 0 ) {
			filters = "%27" + filters; 
			filters += AppUtils.urlEncodeWords(searchText);
			filters += "%27"; 
		}
		
		// search[value] and boolean mode are sent only when there are filters or text.
		if( filters.length() > 0 ) {
			list.add(new NamedValue("search[value]", filters));
			String searchMessage = "camping search: " + filters;
			list.add(new NamedValue("search[mode]", "boolean"));
		}

		list.add(new NamedValue("catid", this.categoryId));
		
		// bounding box
		if( !Double.isNaN(bboxRight_) && !Double.isNaN(bboxBottom_) && !Double.isNaN(bboxLeft_) && !Double.isNaN(bboxTop_) ) {
			// Each edge uses Double's default string form, for example "5.1,48.2,5.3,48.0".
			list.add( new NamedValue("bbox", bboxLeft_ + "," + bboxTop_ + "," + bboxRight_ + "," + bboxBottom_) );
		}

		if( !Double.isNaN(sortLat_) && !Double.isNaN(sortLon_) ) {
			list.add( new NamedValue("sorting[distanceto]", sortLon_ + "," + sortLat_) );
		}

		// add exclude categy id
		list.add(new NamedValue("catidexclude", this.categoryIdExclude));
		
		return list;		
	}

	/**
	 * Builds the parameter set for category and search requests. since and the extra key/value
	 * pair are added only when present; every other entry is added even when null.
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
		// An unset limit is sent as "0", so category requests are not cut off by a page limit.
		values.add(new NamedValue("limit", limit != null ? limit : "0"));
		values.add(new NamedValue("external_id[source]", externalIdSource));
		if(extraKey != null)
			values.add(new NamedValue(extraKey, extraValue));
		
		return values;
	}
}
