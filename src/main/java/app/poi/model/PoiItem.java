/*
 * Holds the display data of one POI, with a ConnectListener kept in type; the constructor sets
 * every field from its arguments.
 */
package app.poi.model;

public class PoiItem  {
	
	public String id;
	public String address;
	public String title;
	public String iconUrl;
	public String description;
	public boolean visible;
	public PoiServerClient.ConnectListener type;
	
	 public PoiItem(String ID, String Text, String Addr, PoiServerClient.ConnectListener Type,  boolean visibility, String icon, String descr){
		 id = ID;
		 title = Text;
		 address = Addr;
		 type = Type;
		 visible = visibility;	
		 iconUrl = icon;
		 description = descr;
	 }

}
