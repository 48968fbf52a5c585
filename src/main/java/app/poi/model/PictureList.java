/*
 * Turns a JSON object holding a "pictures" array into Picture entries, each with a url, a
 * localized description and a list of Thumbnail entries. Every getString, getJSONObject and
 * getJSONArray call throws when its key is missing. One catch around the whole loop stops parsing
 * at the first such error and keeps the pictures finished so far.
 */
package app.poi.model;

import java.util.ArrayList;

import app.destinations.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PictureList {
	public static class Thumbnail {
		public String url;
		public String maxWidth;
		public boolean cropped;
	}

	public static class Picture {
		public String description;
		public String url;
		public ArrayList<Thumbnail> thumbnails;
	}
	
	public ArrayList<Picture> pictures;

	/**
	 * Returns null only for null input. For an empty array, pictures stays null, and after a parse
	 * error the result holds only the pictures completed before it.
	 */
	public static final PictureList fromJson(JSONObject json) {
		if( json == null )
			return null;

		PictureList pics = new PictureList();

		try {
			JSONArray jsonPicArray = json.getJSONArray("pictures");
			if( jsonPicArray != null && jsonPicArray.length() > 0 ) {
				pics.pictures = new ArrayList<Picture>(jsonPicArray.length());
	
				for( int i = 0; i < jsonPicArray.length(); i++ ) {
					JSONObject jsonPic = jsonPicArray.getJSONObject(i);
					if( jsonPic != null ) {
						// The whole picture is dropped if any required key below is absent,
						// because it is added to the list only after every read succeeds.
						Picture pic = new Picture();
						String id = jsonPic.getString("id");
						pic.url = jsonPic.getString("url");
						String name = jsonPic.getString("name");
						JSONObject jsonDescription = jsonPic.getJSONObject("description");
						pic.description = AppUtils.getLocalizedName(jsonDescription);
						JSONObject jsonOwner = jsonPic.getJSONObject("owner");
						String ownername = jsonOwner.optString("name");
						String ownerwebsite = jsonOwner.optString("website");
						
						JSONArray thumbs = jsonPic.getJSONArray("thumbnails");
						// An empty thumbnails array leaves pic.thumbnails null rather than an
						// empty list.
						if( thumbs != null && thumbs.length() > 0 ) {
							pic.thumbnails = new ArrayList<Thumbnail>(thumbs.length());
						
							for( int k = 0; k < thumbs.length(); k++ ) {
								JSONObject jsonTh = thumbs.getJSONObject(k);
								if( jsonTh != null ) {
									Thumbnail th = new Thumbnail();
									th.url = jsonTh.getString("url");
									String key = jsonTh.getString("key");
									String maxHeight = jsonTh.getString("max_height");
									th.maxWidth = jsonTh.getString("max_width");
									// Only the integer 1 counts as cropped; 0, 2 or any other
									// value gives false.
									th.cropped = jsonTh.getInt("cropped") == 1 ? true : false;

									pic.thumbnails.add(th);
								}
							}
						}				

						pics.pictures.add(pic);					
					}
				}			
			}
		}
		catch( Exception ex ) {
			// empty
		}
		
		return pics;
	}
}
