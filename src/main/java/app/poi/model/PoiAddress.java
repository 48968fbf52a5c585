/*
 * Value type for a postal address with street, zip, house number, country and city, plus a JSON
 * parser for it. The mask constructor decides which inputs are replaced by defaults, and the
 * parser starts from the all-default address and overwrites fields as it reads them. equals and
 * hashCode both use all five fields, so equal addresses hash alike.
 */
package app.poi.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.destinations.AppUtils;

import org.json.JSONObject;

import java.util.Objects;

public final class PoiAddress  {
 /**
  * Shared parser instance; its constructor argument is not stored.
  */
 @NotNull public static final AddressParser PARSER = new AddressParser(null);
 @NotNull public String mStreet;
 @NotNull public String mZip;
 @NotNull public String mHouse_No;
 @NotNull public String mCountry;
 /**
  * The only field whose default is null rather than an empty string.
  */
 @Nullable public String city;

 @Nullable public final String getCity()
 {
  return this.city;
 }

 @NotNull public final String getCountry()
 {
  return this.mCountry;
 }

 @NotNull public final String getHouseNumber()
 {
  return this.mHouse_No;
 }

 @NotNull public final String getStreet()
 {
  return this.mStreet;
 }

 @NotNull public final String getZip()
 {
  return this.mZip;
 }

 public PoiAddress() {
  // Mask 31 is 1+2+4+8+16, so every bit is set: street, zip, house number and country become empty
  // strings and city becomes null.
  this((String)null, (String)null, (String)null, (String)null, (String)null, 31);
 }

 @NotNull public String toString() {
  StringBuilder builder = new StringBuilder();
  builder.append("PoiApiAddress(mStreet=");
  builder.append(this.mStreet);
  builder.append(", mZip=");
  builder.append(this.mZip);
  builder.append(", mHouse_No=");
  builder.append(this.mHouse_No);
  builder.append(", mCountry=");
  builder.append(this.mCountry);
  builder.append(", city=");
  builder.append(this.city);
  builder.append(")");
  return builder.toString();
 }

 /**
  * Combines the five field hashes with multiplier 31 in the order street, zip, house number,
  * country, city; a null field adds 0, so the default address, with empty strings and null city,
  * hashes to 0.
  */
 public int hashCode() {
  String value = this.mStreet;
  int cityHash = 0;
  int streetHash;
  if (value != null) {
   streetHash = value.hashCode();
  } else {
   streetHash = 0;
  }

  value = this.mZip;
  int zipHash;
  if (value != null) {
   zipHash = value.hashCode();
  } else {
   zipHash = 0;
  }

  value = this.mHouse_No;
  int houseNoHash;
  if (value != null) {
   houseNoHash = value.hashCode();
  } else {
   houseNoHash = 0;
  }

  value = this.mCountry;
  int countryHash;
  if (value != null) {
   countryHash = value.hashCode();
  } else {
   countryHash = 0;
  }

  value = this.city;
  if (value != null) {
   cityHash = value.hashCode();
  }

  return ((((streetHash * 31 + zipHash) * 31 + houseNoHash) * 31 + countryHash) * 31 + cityHash);
 }

 public boolean equals(@Nullable Object other) {
  // The same reference returns true at once; otherwise the other object must be a PoiAddress whose
  // five fields all match under Objects.equals, which treats two nulls as equal.
  if (this != other) {
   if (other instanceof PoiAddress) {
    PoiAddress address = (PoiAddress)other;
    if (Objects.equals(this.mStreet, address.mStreet) && Objects.equals(this.mZip, address.mZip) && Objects.equals(this.mHouse_No, address.mHouse_No) && Objects.equals(this.mCountry, address.mCountry) && Objects.equals(this.city, address.city)) {
     return true;
    }
   }

   return false;
  } else {
   return true;
  }
 }

 // bits of defaultMask select the default value for the matching parameter
 public PoiAddress(String street, String zip, String houseNo, String country, String city, int defaultMask) {
  // Example: mask 5 sets bits 1 and 4, so street and house number become empty strings while zip,
  // country and city keep the passed values.
  if ((defaultMask & 1) != 0) {
   street = "";
  }

  if ((defaultMask & 2) != 0) {
   zip = "";
  }

  if ((defaultMask & 4) != 0) {
   houseNo = "";
  }

  if ((defaultMask & 8) != 0) {
   country = "";
  }

  if ((defaultMask & 16) != 0) {
   city = null;
  }

  this.mStreet = street;
  this.mZip = zip;
  this.mHouse_No = houseNo;
  this.mCountry = country;
  this.city = city;
 }

 public static final class AddressParser {
  @Nullable public final PoiAddress parseAddress(@Nullable JSONObject jsonObject) {
   // A null object yields null, not a default address.
   if (jsonObject == null) {
    return null;
   } else {
    // Starting from the all-default address means any field the JSON lacks stays an empty string,
    // or null for city.
    PoiAddress address = new PoiAddress(null, null, null, null, null, 31);

    // Parsing stops at the first failure, which the catch below swallows, so fields read before it
    // keep their values and later ones stay at defaults; a missing country leaves the whole
    // address at defaults.
    try {
     String value = AppUtils.nullIfNullString(jsonObject.getString("country"));
     // If nullIfNullString returns null, this throws a NullPointerException that the catch
     // absorbs, ending the parse here; the zip, street and house number checks below work the same
     // way.
     Objects.requireNonNull(value, "getStr(jsonObject.getString(\"country\"))");
     address.mCountry = value;
     // isNull is true for an absent key as well as a JSON null, so in either case the zip keeps
     // its empty default.
     if (!jsonObject.isNull("zip")) {
      value = AppUtils.nullIfNullString(jsonObject.optString("zip"));
      Objects.requireNonNull(value, "getStr(jsonObject.optString(\"zip\"))");
      address.mZip = value;
     }

     if (!jsonObject.isNull("street")) {
      value = AppUtils.nullIfNullString(jsonObject.optString("street"));
      Objects.requireNonNull(value, "getStr(jsonObject.optString(\"street\"))");
      address.mStreet = value;
     }

     if (!jsonObject.isNull("house_no")) {
      value = AppUtils.nullIfNullString(jsonObject.optString("house_no"));
      Objects.requireNonNull(value, "getStr(jsonObject.optString(\"house_no\"))");
      address.mHouse_No = value;
     }

     // getJSONObject throws when city is absent or not an object, and the catch then leaves city
     // null.
     JSONObject jsonCity = jsonObject.getJSONObject("city");
     if (jsonCity != null) {
      address.city = AppUtils.getLocalizedName(jsonCity);
     }
    } catch (Exception e) {
     ;
    }

    return address;
   }
  }

  public AddressParser(Object marker) {
  }
 }
}
