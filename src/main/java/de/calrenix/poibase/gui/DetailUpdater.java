/*
 * Rebuilds the detail list of a PoiInfoFragment from a fetched POI, after PoiResultListener posts
 * it to the UI thread. It first checks that the fragment still shows this POI and is attached. It
 * then clears the old rows and appends header and text rows in a fixed order: title, report link,
 * activation period, online details, contact data, opening hours, address, descriptions, own
 * review, GPS position and photos. Last, it sets the action button's visibility. Links to rated
 * sites are built from the number after a marker in the external id, and are offered only when the
 * toggle is off or the POI setting is disabled.
 */
package de.calrenix.poibase.gui;

import android.view.View;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.camping.CampingFilters;
import app.destinations.AppUtils;
import app.poi.model.PictureList;
import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient;
import app.settings.online.OnlineOfflineSettings;

import app.util.DebugLog;

/**
 * Holds the listener that fetched the record, through which resultListener.loader reaches the
 * fragment, views and activity, and the fetched POI that drives every row.
 */
public class DetailUpdater implements Runnable {
    public final PoiResultListener resultListener;
    public final Poi poi;

    public DetailUpdater(PoiResultListener poiResultListener, Poi poi) {
        this.resultListener = poiResultListener;
        this.poi = poi;
    }

    @Override
    public void run() {
        // Nothing is drawn when the fragment's POI id differs from this record's id, so a late
        // result cannot overwrite the rows of another POI. A detached fragment, where
        // getActivity() returns null, is skipped as well.
        if (PoiInfoFragment.getPoi(resultListener.loader.fragment).poiId != poi.poiId) {
        } else if (resultListener.loader.fragment.getActivity() != null) {
            PoiInfoFragment.clearDetails(resultListener.loader.fragment);
            // Title choice with a name: the title shows the name and the body shows the short
            // description, or else the status text. If neither exists, the title becomes the
            // generic name label and the name moves into the body. Without a name, a short
            // description gets the description label as its title; with neither, the title view is
            // hidden.
            if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getNameOrEmpty())) {
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getDescriptionShort())) {
                    resultListener.loader.titleView.setText(poi.getNameOrEmpty());
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getDescriptionShort());
                } else if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getStatusText())) {
                    resultListener.loader.titleView.setText(poi.getNameOrEmpty());
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getStatusText());
                } else {
                    resultListener.loader.titleView.setText(resultListener.loader.fragment.getString(R.string.name));
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getNameOrEmpty());
                }
            } else if (poi.getDescriptionShort() == null || poi.getDescriptionShort().length() <= 0) {
                resultListener.loader.titleView.setVisibility(View.GONE);
            } else {
                resultListener.loader.titleView.setText(R.string.str_Description);
                PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getDescriptionShort());
            }
            // The report header and link depend on the fragment's POI, read through getPoi, being
            // visible; the link opens PetrolComplaint through a listener holding this updater.
            if (PoiInfoFragment.getPoi(resultListener.loader.fragment).isVisible()) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, "Preis- oder Datenfehler melden");
                TextView complaintLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, "MTS Beschwerde verfassen");
                // OR-ing flag 8 into the paint flags and applying link_color gives this row the
                // same style as every other clickable row below.
                complaintLink.setPaintFlags(complaintLink.getPaintFlags() | 8);
                complaintLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                complaintLink.setOnClickListener(new PetrolComplaintClickListener(this));
            }
            // Time-limited POIs get an activation header whose text is the before string, a space
            // and the formatted opening period.
            if (poi.isTimeLimited()) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.last_activation));
                PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.before) + " " + poi.formatOpeningPeriod());
            }
            // Default site label for the contact-form link. The contact section overwrites it for
            // the stellplatz and markt families, and that section is the only place it is read.
            String contactSiteName = "Camping.Info";
            // Online details are offered only when the toggle is unchecked or the POI setting is
            // off, and the rating store lists the primary category's id. The id is then tested
            // against campingRatingIds, stellplatzRatingIds and marktRatingIds in that order, so
            // an id found in several sets takes the first match.
            if ((!resultListener.loader.toggle.isChecked() || !OnlineOfflineSettings.getInstance().isPoisEnabled()) && CampingFilters.ratingStore.containsRating(poi.getPrimaryCategory().poiId)) {
                String externalId = poi.externalId;
                String detailsUrl;
                String siteName;
                if (CampingFilters.ratingStore.campingRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                    // Example: an external id of cps4711 gives a lastIndexOf of 0, so the
                    // substring starts at index 3 and yields 4711. Without the marker, lastIndexOf
                    // returns -1 and the substring starts at index 2.
                    if (externalId != null && externalId.length() > 0) {
                        // the site's entry number follows the last "cps" marker
                        String number = externalId.substring(externalId.lastIndexOf("cps") + 3, externalId.length());
                        if (AppUtils.isNumeric(number)) {
                            // Any language code other than de, compared ignoring case, picks the
                            // first base address; de picks the second.
                            if (AppUtils.getLanguageCode().compareToIgnoreCase("de") != 0) {
                                detailsUrl = DebugLog.joinUrl("http://en.camping.info/", number);
                            } else {
                                detailsUrl = DebugLog.joinUrl("http://www.camping.info/", number);
                            }
                        } else {
                            // When isNumeric rejects the suffix, no URL is built and the
                            // online-details rows are left out.
                            detailsUrl = null;
                        }
                    } else {
                        detailsUrl = null;
                    }
                    siteName = "Camping.Info";
                } else if (CampingFilters.ratingStore.stellplatzRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                    // This is the same extraction using the cpp marker. The site label changes
                    // only when an external id is present; without one it keeps the default, but
                    // no row is shown then because the URL is null.
                    if (externalId != null && externalId.length() > 0) {
                        String number = externalId.substring(externalId.lastIndexOf("cpp") + 3, externalId.length());
                        if (AppUtils.isNumeric(number)) {
                            detailsUrl = DebugLog.joinUrl("http://stellplatz.info/eintrag/", number);
                        } else {
                            detailsUrl = null;
                        }
                        siteName = "Stellplatz.Info";
                    } else {
                        detailsUrl = null;
                        siteName = "Camping.Info";
                    }
                } else if (CampingFilters.ratingStore.marktRatingIds().contains(poi.getPrimaryCategory().poiId) && externalId != null && externalId.length() > 0) {
                    String number = externalId.substring(externalId.lastIndexOf("cpm") + 3, externalId.length());
                    if (AppUtils.isNumeric(number)) {
                        detailsUrl = DebugLog.joinUrl("http://caravanmarkt.info/eintrag/", number);
                    } else {
                        detailsUrl = null;
                    }
                    siteName = "Caravanmarkt.Info";
                } else {
                    detailsUrl = null;
                    siteName = "Camping.Info";
                }
                // The header reads siteName, a space and the online_details string, and the link
                // row displays the URL text.
                if (detailsUrl != null) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, DebugLog.createBuilderWith(siteName, " ").append(resultListener.loader.fragment.getString(R.string.online_details)).toString());
                    TextView detailsLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, "" + detailsUrl);
                    detailsLink.setPaintFlags(detailsLink.getPaintFlags() | 8);
                    detailsLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    detailsLink.setOnClickListener(new OnlineDetailsClickListener(this, detailsUrl));
                }
            }
            // contactShown records whether a contact row has already been added. It is passed to
            // every later addHeader call in this block, while sections outside the block pass
            // false.
            if (poi.getContact() != null) {
                boolean contactShown;
                // This uses the same gate and family order as the online-details section, but each
                // URL points at the contact tab or anchor of the entry page.
                if (CampingFilters.ratingStore.containsRating(poi.getPrimaryCategory().poiId) && (!resultListener.loader.toggle.isChecked() || !OnlineOfflineSettings.getInstance().isPoisEnabled())) {
                    String externalId = poi.externalId;
                    String contactUrl;
                    if (CampingFilters.ratingStore.campingRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                        if (externalId != null && externalId.length() > 0) {
                            String number = externalId.substring(externalId.lastIndexOf("cps") + 3, externalId.length());
                            // Example: external id cps4711 with language de joins the second base
                            // address, 4711 and the ?tab=contact suffix through joinUrlWithSuffix.
                            if (AppUtils.isNumeric(number)) {
                                if (AppUtils.getLanguageCode().compareToIgnoreCase("de") != 0) {
                                    contactUrl = DebugLog.joinUrlWithSuffix("http://en.camping.info/", number, "?tab=contact");
                                } else {
                                    contactUrl = DebugLog.joinUrlWithSuffix("http://www.camping.info/", number, "?tab=contact");
                                }
                            } else {
                                contactUrl = null;
                            }
                        } else {
                            contactUrl = null;
                        }
                    } else if (CampingFilters.ratingStore.stellplatzRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                        if (externalId != null && externalId.length() > 0) {
                            String number = externalId.substring(externalId.lastIndexOf("cpp") + 3, externalId.length());
                            if (AppUtils.isNumeric(number)) {
                                contactUrl = DebugLog.joinUrlWithSuffix("http://stellplatz.info/eintrag/", number, "#Kontakt");
                            } else {
                                contactUrl = null;
                            }
                            // Only the stellplatz and markt families rename the site label;
                            // camping entries keep the default set above.
                            contactSiteName = "Stellplatz.Info";
                        } else {
                            contactUrl = null;
                        }
                    } else if (CampingFilters.ratingStore.marktRatingIds().contains(poi.getPrimaryCategory().poiId) && externalId != null && externalId.length() > 0) {
                        String number = externalId.substring(externalId.lastIndexOf("cpm") + 3, externalId.length());
                        if (AppUtils.isNumeric(number)) {
                            contactUrl = DebugLog.joinUrlWithSuffix("http://caravanmarkt.info/eintrag/", number, "#Kontakt");
                        } else {
                            contactUrl = null;
                        }
                        contactSiteName = "Caravanmarkt.Info";
                    } else {
                        contactUrl = null;
                    }
                    if (contactUrl != null) {
                        PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                        // The row text is the contact_form_via string, a space and the site label.
                        // Setting contactShown to true makes later contact headers receive true.
                        TextView formLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_form_via) + " " + contactSiteName);
                        formLink.setPaintFlags(formLink.getPaintFlags() | 8);
                        formLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                        // ContactFormClickListener gets this updater and the contact URL, which it
                        // opens on click.
                        formLink.setOnClickListener(new ContactFormClickListener(this, contactUrl));
                        contactShown = true;
                    } else {
                        contactShown = false;
                    }
                } else {
                    contactShown = false;
                }
                // Phone row: the number is shown after the phone label, and a click dials tel:
                // followed by the number exactly as stored.
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getContact().tel)) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    TextView phoneLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.phone) + ": " + poi.getContact().tel);
                    phoneLink.setPaintFlags(phoneLink.getPaintFlags() | 8);
                    phoneLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    StringBuilder sb = new StringBuilder();
                    sb.append("tel:");
                    sb.append(poi.getContact().tel);
                    String phoneUri = sb.toString();
                    contactShown = true;
                    phoneLink.setOnClickListener(new PhoneClickListener(this, phoneUri));
                }
                // Fax is listed as plain text and has no click listener.
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getContact().fax)) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.fax) + ": " + poi.getContact().fax);
                    contactShown = true;
                }
                if (poi.getContact().website != null && poi.getContact().website.toString().length() >= 8 && (poi.getContact().website.toString().substring(0, 7).compareToIgnoreCase("http://") == 0 || poi.getContact().website.toString().substring(0, 8).compareToIgnoreCase("https://") == 0)) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    TextView websiteLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getContact().website.toString());
                    websiteLink.setPaintFlags(websiteLink.getPaintFlags() | 8);
                    websiteLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    String website = poi.getContact().website.toString();
                    contactShown = true;
                    websiteLink.setOnClickListener(new WebsiteClickListener(this, website));
                }
                // An e-mail row is added only for categories absent from the rating store, so
                // rated categories never get one.
                if (!CampingFilters.ratingStore.containsRating(poi.getPrimaryCategory().poiId) && PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getContact().email) && poi.getContact().email.length() > 0) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    // The row shows the address, and its click hands the raw address to
                    // EmailClickListener.
                    TextView emailLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, DebugLog.createBuilder("").append(poi.getContact().email).toString());
                    emailLink.setPaintFlags(emailLink.getPaintFlags() | 8);
                    emailLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    emailLink.setOnClickListener(new EmailClickListener(this, poi.getContact().email));
                    contactShown = true;
                }
                // The facebook and twitter rows each need a non-null value whose string is not
                // empty.
                if (poi.getContact().facebook != null && poi.getContact().facebook.toString().length() > 0) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    TextView linkView = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, DebugLog.createBuilder("").append(poi.getContact().facebook.toString()).toString());
                    linkView.setPaintFlags(linkView.getPaintFlags() | 8);
                    linkView.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    String link = poi.getContact().facebook.toString();
                    contactShown = true;
                    // LinkClickListener opens the facebook value unchanged.
                    linkView.setOnClickListener(new LinkClickListener(this, link));
                }
                if (poi.getContact().twitter != null && poi.getContact().twitter.toString().length() > 0) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, contactShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.contact_data));
                    String twitterName = poi.getContact().twitter.toString();
                    // The display strips the 20-character profile prefix, so a stored value made
                    // of that prefix plus a handle shows just the handle; the click still uses the
                    // full stored value.
                    if (twitterName.startsWith("https://twitter.com/")) {
                        twitterName = twitterName.substring(20);
                    }
                    TextView twitterLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, "" + twitterName);
                    twitterLink.setPaintFlags(twitterLink.getPaintFlags() | 8);
                    twitterLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    String twitterUrl = poi.getContact().twitter.toString();
                    twitterLink.setOnClickListener(new TwitterClickListener(this, twitterUrl));
                }
            }
            // Opening hours get their own header, which passes false, and the stored text is shown
            // unchanged.
            if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getContactOrDefault().openingTimes)) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.str_OpeningHours));
                String openingHoursText = "\u00d6ffnungszeiten: " + poi.getContact().openingTimes;
                PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getContact().openingTimes);
            }
            // Address rows come first as the street, with the house number after a space when
            // present. Then comes one line of zip, city and country, each followed by a space
            // except the country. Example: zip 12345, city Town and country XY give "12345 Town
            // XY"; with no country, the line keeps a trailing space.
            if (poi.getAddress() != null) {
                boolean addressShown;
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getAddressOrDefault().getStreet())) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.address));
                    String street = poi.getAddressOrDefault().getStreet();
                    if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getAddressOrDefault().getHouseNumber())) {
                        street = DebugLog.createBuilderWith(street, " ").append(poi.getAddressOrDefault().getHouseNumber()).toString();
                    }
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, street);
                    addressShown = true;
                } else {
                    addressShown = false;
                }
                String cityLine = "";
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getAddressOrDefault().getZip())) {
                    cityLine = poi.getAddressOrDefault().getZip() + " ";
                }
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getAddressOrDefault().getCity())) {
                    cityLine = DebugLog.createBuilder(cityLine).append(poi.getAddressOrDefault().getCity()).append(" ").toString();
                }
                if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getAddressOrDefault().getCountry())) {
                    cityLine = DebugLog.createBuilder(cityLine).append(poi.getAddressOrDefault().getCountry()).toString();
                }
                // addressShown is passed to the second address header and is true when a street
                // row has already opened the section.
                if (cityLine.length() > 0) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, addressShown, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.address));
                    PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, cityLine);
                }
            }
            // The long description and the free text each follow under their own header; the free
            // text goes through PoiInfoFragment.formatText first.
            if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.getDescription())) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.str_Description));
                PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, poi.getDescription());
            }
            if (PoiInfoFragment.hasText(resultListener.loader.fragment, poi.text)) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.more_details));
                PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, PoiInfoFragment.formatText(resultListener.loader.fragment, poi.text));
            }
            // Rating link: this uses the same gate and family order as above. rateText starts as
            // the camping wording and is replaced by the rate_pitch_now or rate_caravan_market_now
            // string. The URL ends in the rating tab or rating anchor.
            if (CampingFilters.ratingStore.containsRating(poi.getPrimaryCategory().poiId) && (!resultListener.loader.toggle.isChecked() || !OnlineOfflineSettings.getInstance().isPoisEnabled())) {
                String externalId = poi.externalId;
                String rateText = resultListener.loader.fragment.getString(R.string.rate_camping_place_now);
                String ratingUrl;
                if (CampingFilters.ratingStore.campingRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                    if (externalId != null && externalId.length() > 0) {
                        String number = externalId.substring(externalId.lastIndexOf("cps") + 3, externalId.length());
                        if (AppUtils.isNumeric(number)) {
                            if (AppUtils.getLanguageCode().compareToIgnoreCase("de") != 0) {
                                ratingUrl = DebugLog.joinUrlWithSuffix("http://en.camping.info/", number, "?tab=rating&new=true");
                            } else {
                                ratingUrl = DebugLog.joinUrlWithSuffix("http://www.camping.info/", number, "?tab=rating&new=true");
                            }
                        } else {
                            ratingUrl = null;
                        }
                        rateText = resultListener.loader.fragment.getString(R.string.rate_camping_place_now);
                    } else {
                        ratingUrl = null;
                    }
                } else if (CampingFilters.ratingStore.stellplatzRatingIds().contains(poi.getPrimaryCategory().poiId)) {
                    if (externalId != null && externalId.length() > 0) {
                        String number = externalId.substring(externalId.lastIndexOf("cpp") + 3, externalId.length());
                        if (AppUtils.isNumeric(number)) {
                            ratingUrl = DebugLog.joinUrlWithSuffix("http://stellplatz.info/eintrag/", number, "#Bewertung-abgeben");
                        } else {
                            ratingUrl = null;
                        }
                        // rateText changes only inside families whose external id is present;
                        // otherwise ratingUrl is null and no review rows appear.
                        rateText = resultListener.loader.fragment.getString(R.string.rate_pitch_now);
                    } else {
                        ratingUrl = null;
                    }
                } else if (CampingFilters.ratingStore.marktRatingIds().contains(poi.getPrimaryCategory().poiId) && externalId != null && externalId.length() > 0) {
                    String number = externalId.substring(externalId.lastIndexOf("cpm") + 3, externalId.length());
                    if (AppUtils.isNumeric(number)) {
                        ratingUrl = DebugLog.joinUrlWithSuffix("http://caravanmarkt.info/eintrag/", number, "#Bewertung-abgeben");
                    } else {
                        ratingUrl = null;
                    }
                    rateText = resultListener.loader.fragment.getString(R.string.rate_caravan_market_now);
                } else {
                    ratingUrl = null;
                }
                // No header is added when no rating URL could be built.
                if (ratingUrl != null) {
                    PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.own_review));
                    TextView ratingLink = PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, rateText);
                    ratingLink.setPaintFlags(ratingLink.getPaintFlags() | 8);
                    ratingLink.setTextColor(resultListener.loader.fragment.getResources().getColor(R.color.link_color));
                    ratingLink.setOnClickListener(new ReviewClickListener(this, ratingUrl));
                }
            }
            // The position row is added on every run that gets this far. Each coordinate is
            // printed by Double.toString and cut to at most 9 characters: 48.1371546 becomes
            // 48.137154, while -11.5 stays as it is. Magnitudes below 0.001 print in E notation,
            // such as 1.0E-4.
            PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.gps_position_descr));
            String latitudeText = Double.toString(poi.latitude);
            String longitudeText = Double.toString(poi.longitude);
            PoiInfoFragment.addText(resultListener.loader.fragment, resultListener.loader.container, DebugLog.createBuilder("").append(latitudeText.substring(0, Math.min(9, latitudeText.length()))).append(" / ").append(longitudeText.substring(0, Math.min(9, longitudeText.length()))).toString());
            // Photos need both media and a non-null picture list. The header is added even if
            // every picture is then skipped for lacking thumbnails.
            if (!(poi.getMedia() == null || poi.getMedia().pictures == null)) {
                PoiInfoFragment.addHeader(resultListener.loader.fragment, false, resultListener.loader.container, resultListener.loader.fragment.getString(R.string.photos));
                for (PictureList.Picture picture : poi.getMedia().pictures) {
                    if (!(picture == null || picture.thumbnails == null)) {
                        PoiInfoFragment.addPicture(resultListener.loader.fragment, resultListener.loader.activity, resultListener.loader.container, picture, poi.poiId);
                    }
                }
            }
            DebugLog.createBuilder("isLocked: ").append(poi.locked).toString();
            // Button visibility changes only while the POI setting is off and
            // AppUtils.isCampingOrProAllowed() is false; otherwise the button keeps its state.
            // Within that case, an editable, unlocked category shows the button. No category, an
            // active license or a locked POI hides it, and any other case shows it.
            if (!OnlineOfflineSettings.getInstance().isPoisEnabled() && !AppUtils.isCampingOrProAllowed()) {
                if (poi.getPrimaryCategory() != null && poi.getPrimaryCategory().editable && !poi.locked) {
                    resultListener.loader.actionButton.setVisibility(View.VISIBLE);
                } else if (poi.getPrimaryCategory() == null || PoiServerClient.getInstance().hasActiveLicense() || poi.locked) {
                    resultListener.loader.actionButton.setVisibility(View.GONE);
                } else {
                    resultListener.loader.actionButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
