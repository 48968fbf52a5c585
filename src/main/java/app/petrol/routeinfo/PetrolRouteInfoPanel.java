/*
 * Android UI for the petrol-price panel of a route. It turns the offer totals held by
 * BasePetrolPanel into up to three coloured price sections, draws their routes and price markers
 * into one MapContainer, shows loading progress in a status frame, and shows a route-info frame
 * with the remaining distance, time and price to the chosen station. State lives in the inherited
 * state field and in RouteOrigin.current: updateStatus and clearPetrolRoute change it, and
 * showResultOrStatus reads it to choose between sections and status. View changes are posted to
 * the UI thread, while marker bitmaps and icon loading run on separate worker threads.
 */
package app.petrol.routeinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import campingplus.poibase.de.R;

import com.app.infideap.stylishwidget.view.AProgressBar;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.Route;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;

import app.destinations.AppUtils;
import app.destinations.RouteManager;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.MapController;
import app.camping.CampingFilters;
import app.marker.MarkerImageHolder;
import app.poi.model.OfferParser;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import app.settings.range.CacheLitresSetting;
import app.settings.range.CentsPerKmSetting;
import app.settings.range.MaxPriceCalcSetting;
import app.settings.range.SpritSortSetting;

import poi.cache.CacheManager;
import poi.cache.IconCache;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PetrolRouteInfoPanel extends BasePetrolPanel {
    /**
     * Collects the price markers added here and the objects passed to drawPois; clearPetrolRoute
     * empties it and detaches it from the map, and showSections attaches it again.
     */
    public MapContainer mapContainer = null;
    /**
     * Last visibility given to updateStatus; showResultOrStatus reuses it so that a state that is
     * not ready keeps the status frame as it was.
     */
    public boolean showStatus=false;


    /**
     * Passes route, minimum version and debug flag to BasePetrolPanel and creates the empty
     * container that all drawing methods share.
     */
    public PetrolRouteInfoPanel(Route route, int minimumVersionToShow, boolean wantsDebugInfo) {
        super(route, minimumVersionToShow, wantsDebugInfo);
        mapContainer = new MapContainer();

    }
    /**
     * Closes the first visible choose-destination row among the three offer sections, checked in
     * the order optimum, cheapest, on route, and stops there, so at most one row is closed per
     * call. Sections that are missing or not VISIBLE are skipped.
     */
    public final void hideChooseDestination(final FrameLayout frame) {
        int[] ids=new int[]{R.id.section_petrol_optimum,R.id.section_petrol_cheapest,R.id.section_petrol_onroute};
        for (int id : ids) {
            final LinearLayout sec = (LinearLayout) frame.findViewById(id);
            if ((sec != null) && (sec.getVisibility() == View.VISIBLE)) {
                LinearLayout destination = (LinearLayout) sec.findViewById(R.id.section_choose_dst);
                if (destination.getVisibility() == View.VISIBLE) {
                    destination.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }

    @Override
    public void updateDestinationPrice(final Activity activity) {
        // Posted to the UI thread so that it can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a current origin the frame keeps its old text.
                if (RouteOrigin.getCurrentPosition()!=null) {
                    final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.show_petrol_route_info);
                    TextView txtPrice = (TextView) frame.findViewById(R.id.petrol_price_destination);
                    // Three decimals in the default locale; the first four characters form the
                    // main price and the fifth the small digit, so 1.789 shows as 1.78 with a
                    // small 9.
                    String price=String.format("%.3f",RouteOrigin.getCurrentPosition().price);
                    String lastPrice=txtPrice.getText().toString();
                    String newPrice=price.substring(0,Math.min(price.length(),4));
                    txtPrice.setText(newPrice);
                    // Flashes only when there was an earlier value and it changed; text cleared by
                    // HideEndListener gives no flash on the next fill.
                    if ((lastPrice.length()>0)&&(!lastPrice.equals(newPrice))) {
                        try {
                            // The old text is parsed with the default locale it was formatted
                            // with, so "1,78" or "1.78" reads as 1.78; a parse failure only skips
                            // the flash.
                            Number number = NumberFormat.getInstance().parse(lastPrice);
                            if (number != null) {
                                int endValue=-1;
                                double lastVal=number.doubleValue();
                                // The old two-decimal text is compared with the full new price:
                                // going from 1.78 to 1.799 flashes red, any drop flashes green.
                                if (lastVal<RouteOrigin.getCurrentPosition().price)
                                    endValue=Color.RED;
                                else endValue=Color.argb(255,0,255,0);
                                // The start colour -1 is opaque white, which the text also returns
                                // to after the flash.
                                animateTextColor(-1,endValue,txtPrice);
                            }
                        }
                        catch (Exception ex) {ex.printStackTrace();}


                    }


                    TextView txtMiniCent = (TextView) frame.findViewById(R.id.petrol_price_destination_minicent);
                    // A price of 10 or more formats to six characters, so the small digit falls
                    // back to 0.
                    if (price.length() == 5)
                        txtMiniCent.setText(price.substring(4, 5));
                    else txtMiniCent.setText("0");

                }

            }
        });
    }

    /**
     * Adds two markers for one offer to mapContainer on a new thread: a large circle in the offer
     * colour for zoom levels from MapController.zoomThreshold up to 30, and a small circle with a
     * black centre below that threshold. The large size is derived from the category icons that
     * the sort setting selects.
     */
    public void addPriceMarkers(final OfferParser.Offer offer, final int color ) {
        final Thread thrd=new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> markIds = null;
                // Sort values 0 to 3 each pick one category id list; any other value leaves the
                // list null and keeps the default size.
                int sortOption=SpritSortSetting.SpritSortSettingHolder.instance.getValidValue();
                if (sortOption==0)
                    markIds=CampingFilters.GENERAL_IDS;
                else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue()==1)
                    markIds=CampingFilters.STELLPLATZ_IDS;
                else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue()==2)
                    markIds=CampingFilters.CAMPING_IDS;
                else if (SpritSortSetting.SpritSortSettingHolder.instance.getValidValue()==3)
                    markIds=CampingFilters.CARAVAN_IDS;


                // Default diameter in pixels when no icon can be measured.
                int iSize=77;
                boolean setSize=false;
                if (markIds!=null) {
                    // The first cached icon that resizes gives the diameter as its width times
                    // 1.75, so a 44 px icon gives 77.
                    for (int id : markIds) {
                        final MarkerImageHolder marker = CacheManager.iconCache.getIcon(id);
                        if (marker!=null) {
                            // The icon scale setting is capped at 5 before it is passed to
                            // resizeImage.
                            final int iPercentToTake = Math.min(AppSettings.iconScale, 5);
                            Image marketImageCopy = CacheManager.iconCache.resizeImage(null, marker.image, iPercentToTake);
                            if (marketImageCopy!=null) {
                                iSize=(int)((double)marketImageCopy.getWidth()*1.75d);
                                setSize=true;
                                break;
                            }
                        }
                    }
                    // no cached icon found: load the first one and take its size
                    if ((!setSize)&&(CacheManager.iconCache.loadIcon(markIds.get(0),IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE))) {
                        final MarkerImageHolder marker = CacheManager.iconCache.getIcon(markIds.get(0));
                        if (marker!=null) {
                            final int iPercentToTake = Math.min(AppSettings.iconScale, 5);
                            Image marketImageCopy = CacheManager.iconCache.resizeImage(null, marker.image, iPercentToTake);
                            if (marketImageCopy!=null) {
                                iSize=(int)((double)marketImageCopy.getWidth()*1.75d);
                                setSize=true;
                            }
                        }
                    }
                }


                // Outer ring colour: the offer colour at alpha 150 of 255, so the map shows
                // through it.
                int halbeGroesseGrösserTrans=Color.argb(150,Color.red(color),Color.green(color),Color.blue(color));

                Bitmap partTransparent= Bitmap.createBitmap(iSize,iSize, Bitmap.Config.ARGB_8888);
                // The outer circle is drawn with the bitmap width as its size argument and the
                // inner one with (iSize / 1.75) / 2, both centred; for iSize 77 that is 77 and 22.
                AppUtils.drawCircleOnBitmap(partTransparent,partTransparent.getWidth(),partTransparent.getWidth()/2,partTransparent.getHeight()/2,halbeGroesseGrösserTrans);
                int halbeGrösse=(int)(iSize/1.75);
                AppUtils.drawCircleOnBitmap(partTransparent,halbeGrösse/2,partTransparent.getWidth()/2,partTransparent.getHeight()/2,color);
                Image img=new Image();
                img.setBitmap(partTransparent);
                MapMarker mark=new MapMarker(offer.getCoordinate(),img);
                // The mask hides this marker below the threshold; the small marker below uses the
                // opposite range, so the two swap as the zoom crosses the threshold.
                mark.unsetVisibleMask(0,MapController.zoomThreshold);
                mark.setVisibleMask(MapController.zoomThreshold,30);


                if (mapContainer!=null) mapContainer.addMapObject(mark);



                img=new Image();
                halbeGroesseGrösserTrans=Color.argb(150,Color.red(color),Color.green(color),Color.blue(color));

                // The small marker is iSize / 2.25 wide, 34 px for the default 77, with a black
                // centre drawn with size 34 / 3 = 11.
                partTransparent= Bitmap.createBitmap((int)((double)iSize/2.25d),(int)((double)iSize/2.25d), Bitmap.Config.ARGB_8888);
                AppUtils.drawCircleOnBitmap(partTransparent,partTransparent.getWidth(),partTransparent.getWidth()/2,partTransparent.getHeight()/2,halbeGroesseGrösserTrans);
                halbeGrösse=(int)((double)partTransparent.getWidth()/3d);
                AppUtils.drawCircleOnBitmap(partTransparent,halbeGrösse,partTransparent.getWidth()/2,partTransparent.getHeight()/2,Color.BLACK);
                img.setBitmap(partTransparent);
                mark=new MapMarker(offer.getCoordinate(),img);
                mark.setVisibleMask(0,MapController.zoomThreshold);
                mark.unsetVisibleMask(MapController.zoomThreshold,30);

                if (mapContainer!=null) mapContainer.addMapObject(mark);
            }
        });
        thrd.start();
    }

    /**
     * When the state is READY_FOR_SELECTION, hides the status frame and shows the sections; any
     * other state refreshes the status frame with its last visibility, and NOT_LOADED also clears
     * the drawn layer, which hides the status frame again.
     */
    public void showResultOrStatus(Activity activity) {
        String sDebug="showResultOnScreenAndZoomToRoutesOrShowStatus " + super.state.name();
        if (super.state == State.READY_FOR_SELECTION) {
            updateStatus(super.state,false);
            // Sections need the main activity type; any other activity only gets the status
            // update.
            if (activity instanceof POIbaseMainActivity)
                showSections((POIbaseMainActivity) activity);
        } else {
            updateStatus(super.state,showStatus);
            if (super.state==State.NOT_LOADED) {
                clearPetrolRoute(true);
            }
        }
    }



    /**
     * Returns the activity held by BaseActivity.currentActivity, or null when there is no
     * reference or it has been cleared.
     */
    @Override
    public Activity getActivity() {
        Activity mainActivity = BaseActivity.currentActivity!=null&&BaseActivity.currentActivity.get()!=null?BaseActivity.currentActivity.get():null;
        if (mainActivity!=null)
            return mainActivity;
        return null;
    }

    /**
     * Same lookup as getActivity, but null unless the held activity is the main activity type.
     */
    @Override
    public POIbaseMainActivity getMainActivity() {
        Activity mainActivity = BaseActivity.currentActivity!=null&&BaseActivity.currentActivity.get()!=null?BaseActivity.currentActivity.get():null;
        if ((mainActivity!=null)&&(mainActivity instanceof POIbaseMainActivity))
            return (POIbaseMainActivity)mainActivity;
        return null;
    }

    /**
     * Draws at most one offer from each totals list through drawPois: the first valid offer with a
     * route from offers in orange, from routes in red and from alternatives in green. One list
     * object is reused and cleared after each call.
     */
    @Override
    public void fillSections() {
        ArrayList<OfferParser.Offer> offers=new ArrayList<>();
        for (OfferParser.Offer offer : totals.offers) {
            if (offer.valid && offer.route != null) {
                offers.add(offer);
                // break keeps only the first match, so each list gives at most one station.
                break;
            }
        }

        drawPois(mapContainer,offers,PoisOnRouteBase.getOrangeColor(),PoisOnRouteBase.getOrangeColor(),1200, "", "_|__|__","X",true);
        offers.clear();
        for (OfferParser.Offer offer : totals.routes) {
            if (offer.valid && offer.route != null) {
                offers.add(offer);
                break;
            }
        }
        drawPois(mapContainer, offers, PoisOnRouteBase.getRedColor(), PoisOnRouteBase.getRedColor(), 1200, "__|", "_|__","X",false);
        offers.clear();
        for (OfferParser.Offer offer : totals.alternatives) {
            if (offer.valid && offer.route != null) {
                offers.add(offer);
                break;
            }
        }
        drawPois(mapContainer, offers, PoisOnRouteBase.getGreenColor(), PoisOnRouteBase.getGreenColor(), 1200, "__|__|", "_","X",false);
        offers.clear();
    }

    /**
     * True only when the main activity exists and its petrol info frame is present and VISIBLE;
     * INVISIBLE counts as hidden.
     */
    public boolean isPetrolInfoVisible() {
        POIbaseMainActivity activity=getMainActivity();
        if (activity!=null) {
            final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_petrolinfo);
            if ((frame != null) && (frame.getVisibility() == View.VISIBLE))
                return true;
        }
        return false;
    }

    /**
     * Hides the route-info frame, from API 21 on with a circular shrink and below that at once; a
     * null activity or a missing frame leaves everything as it is.
     */
    public void hidePetrolRouteInfo(Activity activity) {
        if (activity!=null) {
            final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.show_petrol_route_info);
            if (frame!=null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // The tag records the target visibility: an untagged frame counts as visible,
                    // and a frame already tagged GONE is not shrunk a second time. HideEndListener
                    // reads the same tag when the shrink ends.
                    if (frame.getTag()==null || (int)frame.getTag()==View.VISIBLE) {
                        frame.setTag(View.GONE);
                        // Posted so the frame size is read after layout.
                        frame.post(new CircularHideTask(this, frame));
                    }
                } else {
                    // Below API 21 the tag is left untouched.
                    frame.setVisibility(View.GONE);
                }
            }
        }
    }



    /**
     * Shows the route-info frame and refreshes the destination price on every path; a frame that
     * is not GONE only gets the price refresh. The activity's layout must contain the frame.
     */
    public void showPetrolRouteInfo(final Activity activity) {

        final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.show_petrol_route_info);

        // A frame that is still shrinking is VISIBLE with a GONE tag, so it only gets the price
        // refresh, and HideEndListener hides it when the shrink ends.
        if (frame.getVisibility()==View.GONE) {
            if (Build.VERSION.SDK_INT >= 21) {
                // A null tag means the frame has never been toggled.
                if (frame.getTag()==null || (int)frame.getTag()==View.GONE) {
                    frame.setTag(View.VISIBLE);

                    updateDestinationPrice(activity);

                    // INVISIBLE keeps the frame laid out so the posted task can read its size,
                    // while nothing is drawn before the reveal starts.
                    frame.setVisibility(View.INVISIBLE);
                    frame.post(new Runnable() {
                        @Override
                        public void run() {

                            int cx = frame.getWidth() / 2;
                            int cy = frame.getHeight() / 2;
                            // The reveal grows from the centre to the corner distance, for example
                            // 500 for an 800 x 600 frame.
                            float finalRadius = (float) Math.hypot(cx, cy);
                            Animator anim = ViewAnimationUtils.createCircularReveal(frame, cx, cy, 0, finalRadius);
                            frame.setVisibility(View.VISIBLE);
                            anim.start();

                        }
                    });
                }
            } else {
                updateDestinationPrice(activity);
                frame.setVisibility(View.VISIBLE);
            }
        }
        else updateDestinationPrice(activity);

    }

    /**
     * Fills the section whose view id is passed as prio with the offer's price, the price range,
     * the detour in minutes and kilometres, the estimated money saved, the distance, the station
     * icon, the age of the price and a range bar with a marker. Taps then toggle the destination
     * row and long taps clear the drawn layer. Nothing happens without the main activity or when
     * the frame has no such section.
     */
    public void addPriceSection(int prio, OfferParser.Offer offer,double minCalced, double maxCalced, int color, String sTxt) {
        final POIbaseMainActivity activity = getMainActivity();
        if (activity!=null) {

            // on-route values fall back to the values around the route when not known
            double max=totals.maxPriceOnRoute>0?totals.maxPriceOnRoute:totals.maxPrice;
            // min takes the lower of the two known minimums, where -1 means unknown: -1 and 1.70
            // give 1.70, and 1.72 and 1.70 give 1.70.
            double min=totals.minPrice==-1?totals.minPriceOnRoute: (totals.minPriceOnRoute==-1?totals.minPrice:Math.min(totals.minPrice,totals.minPriceOnRoute));

            final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_petrolinfo);
            LinearLayout sec = (LinearLayout) frame.findViewById(prio);
            if (sec != null) {
                sec.setVisibility(View.VISIBLE);
                TextView txtTitle = (TextView) sec.findViewById(R.id.title_section);
                txtTitle.setText(sTxt);

                // mutate() gives this section its own drawable, so the tint does not change the
                // shared resource used by other sections.
                Drawable sectionBg = DrawableCompat.wrap(activity.getResources().getDrawable(R.drawable.round_rect_shape).mutate());
                DrawableCompat.setTint(sectionBg, color);
                sec.setBackground(sectionBg);


                TextView txtPrice = (TextView) sec.findViewById(R.id.petrol_price);
                // Same split as the route-info price: 1.789 shows 1.78 with a small 9.
                String price=String.format("%.3f",offer.price);
                String newPrice=price.substring(0,Math.min(price.length(),4));
                txtPrice.setText(newPrice);
                TextView txtMiniCent = (TextView) sec.findViewById(R.id.petrol_price_minicent);
                if (price.length() == 5)
                    txtMiniCent.setText(price.substring(4, 5));
                else txtMiniCent.setText("0");

                TextView txtMin = (TextView) sec.findViewById(R.id.petrol_price_min);
                if (txtMin!=null)
                    txtMin.setText(String.format("%.2f",min)+"€");

                TextView txtMax = (TextView) sec.findViewById(R.id.petrol_price_max);
                if (txtMax!=null)
                    txtMax.setText(String.format("%.2f",max)+"€");

                // Extra metres of the offer's route over the base route; negative when the offer's
                // route is shorter.
                double meterMehr=offer.route.getRoute().getLength()-route.getLength();
                double kmMehr=meterMehr/1000d;
                // routeIndex divided by 60 gives the minutes shown, so 240 becomes 4min.
                double iMinMehr=offer.routeIndex/60d;
                TextView txtDetourMinutes = (TextView) sec.findViewById(R.id.detour_minutes);
                // The optimum section always shows its detour; the others show it only above 3
                // minutes or 0.8 km, and otherwise show the without-detour text.
                if ((prio==R.id.section_petrol_optimum)||(Math.abs(iMinMehr)>3)||(kmMehr>0.8d)) {
                    txtDetourMinutes.setText(String.format("%.0fmin", iMinMehr));
                }
                else txtDetourMinutes.setText(PoibaseApp.instance.getString(R.string.withoutDetour));
                TextView txtMoneySaved = (TextView) sec.findViewById(R.id.money_saved);
                // Reference price for the saving: setting 1 uses the average and setting 2 the
                // median, each on route or, when that is -1, around the route; any other value
                // keeps max.
                double moneySaved=max;
                if (MaxPriceCalcSetting.MaxPriceCalcSettingHolder.instance.getValidValue()==1)
                    moneySaved=totals.avgPriceOnRoute==-1d?totals.avgPrice:totals.avgPriceOnRoute;
                else if (MaxPriceCalcSetting.MaxPriceCalcSettingHolder.instance.getValidValue()==2)
                    moneySaved=totals.medianPriceOnRoute==-1d?totals.medianPrice:totals.medianPriceOnRoute;

                double delta=Math.abs(moneySaved-offer.price);
                double iLitersToTank=CacheLitresSetting.getInstance().getValidValue();
                double oCentsPerKm=CentsPerKmSetting.getInstance().getValidValue();
                double meters=offer.route.getRoute().getLength()-route.getLength();
                double kmRoute=meters/1000d;
                // Saving is the price gap times the litres setting minus the detour cost: a gap of
                // 0.10, 40 litres and 5 km at 20 cents per km give 4.00 - 1.00 = 3.00.
                double aktMoneySaved = delta * iLitersToTank - kmRoute * (oCentsPerKm / 100);

                // Savings under one cent show the no-money-saving text.
                txtMoneySaved.setText(aktMoneySaved>=0.01?String.format("%.2f", aktMoneySaved)+"€": PoibaseApp.instance.getString(R.string.noMoneySaving));
                TextView txtDetourKm = (TextView) sec.findViewById(R.id.detour_km);
                if ((prio==R.id.section_petrol_optimum)||(Math.abs(iMinMehr)>3)||(kmMehr>0.8d)) {
                    // From 1 km on the detour is rounded to whole kilometres, so 2.6 shows 3km;
                    // below that it keeps one decimal, as in 0.9km.
                    if (Math.abs(kmMehr) >= 1)
                        txtDetourKm.setText(String.format("%dkm", Math.round(kmMehr)));
                    else txtDetourKm.setText(String.format("%.1fkm", kmMehr));
                }
                else txtDetourKm.setText(PoibaseApp.instance.getString(R.string.withoutDetour));
                TextView txtDistance = (TextView) sec.findViewById(R.id.petrol_distance);
                // Distance to the station in whole kilometres: 12,400 m shows as in 12km.
                txtDistance.setText(String.format("in %dkm", Math.round(offer.route.getRoute().getLength(0) / 1000d)));

                Poi product=offer.getProduct();

                // The icon is the one of the station's primary category; without a category the id
                // is -1 and no icon is shown.
                final int id=product.getPrimaryCategoryId();
                final MarkerImageHolder holder = CacheManager.iconCache.getIcon(id);
                // When the icon is not cached, a worker thread caches the category if needed,
                // loads the icon and then sets it on the UI thread, provided the main activity is
                // still there.
                if ((id!=-1)&&(holder == null)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Category details are fetched only when the poi cache has no entry
                            // for this id; every result and page is accepted, and each result is
                            // stored.
                            if (CacheManager.poiCache.getPoi(id) == null) {
                                PoiQuery query = new PoiQuery();
                                ArrayList<Integer> ids = new ArrayList<Integer>();
                                ids.add(id);
                                String nummernListe = AppUtils.formatNumberRanges(ids);
                                if (!nummernListe.isEmpty())
                                    query.catId = nummernListe;
                                query.attributes = "all";
                                query.limit = "0";
                                PoibaseApp.instance.getServerClient().cacheCategories(query, new PoiServerClient.CategoryResultListener() {
                                    @Override
                                    public boolean onCategory(Category poi, Object handle) {
                                        CacheManager.poiCache.putPoi(poi);
                                        return true;
                                    }

                                    @Override
                                    public boolean onCategoryPageInfo(int page, int totalPages, int totalResults, String command, Object handle) {
                                        return true;
                                    }
                                }, null);
                            }
                            // The views change only when loadIcon reports success.
                            if (CacheManager.iconCache.loadIcon(id, IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE)) {
                                Activity activity=getMainActivity();
                                if (activity!=null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final MarkerImageHolder holder = CacheManager.iconCache.getIcon(id);
                                            if (holder != null) {
                                                LinearLayout petrolMarkIcon = (LinearLayout) sec.findViewById(R.id.petrol_mark_section_icon);
                                                petrolMarkIcon.setVisibility(View.VISIBLE);
                                                ImageView imgIcon = (ImageView) sec.findViewById(R.id.petrol_icon);
                                                imgIcon.setImageBitmap(holder.image.getBitmap());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                } else if (holder != null) {
                    LinearLayout petrolMarkIcon = (LinearLayout) sec.findViewById(R.id.petrol_mark_section_icon);
                    petrolMarkIcon.setVisibility(View.VISIBLE);
                    ImageView imgIcon = (ImageView) sec.findViewById(R.id.petrol_icon);
                    imgIcon.setImageBitmap(holder.image.getBitmap());

                }

                TextView txtUpdatedInfo = (TextView) sec.findViewById(R.id.petrol_updated_info);

                // Price age: two days or more shows the date, one hour or more shows hours, less
                // shows minutes; a price 26 hours old shows 26h because the integer day count is
                // 1.
                if (offer.priceDate != null) {
                    txtUpdatedInfo.setVisibility(View.VISIBLE);
                    Date date = new Date();
                    long diffInMs = date.getTime() - offer.priceDate.getTime();
                    long diffInMin = diffInMs / 60000;
                    long diffInHours = diffInMs / (60 * 60000);
                    long diffInDays = diffInMs / (24 * 60 * 60000);
                    if (diffInDays > 1)
                        txtUpdatedInfo.setText(new SimpleDateFormat("dd.MM.yyyy").format(offer.priceDate.getTime()));
                    else if (diffInHours >= 1)
                        txtUpdatedInfo.setText(PoibaseApp.instance.getString(R.string.since) + String.format(" %dh", diffInHours));
                    else txtUpdatedInfo.setText(PoibaseApp.instance.getString(R.string.since) + String.format(" %d Min.", diffInMin));
                } else txtUpdatedInfo.setVisibility(View.GONE);

                // -1 is opaque white, set each time the section is filled.
                txtPrice.setTextColor(-1);
                txtMiniCent.setTextColor(-1);
                txtUpdatedInfo.setTextColor(-1);

                final AProgressBar progress=(AProgressBar)sec.findViewById(R.id.progressbar_route);
                if (progress!=null) {
                    // Bar values are measured from min: with min 1.60, max 1.90, minCalced 1.65
                    // and maxCalced 1.80 they are 0.05, 0.20 and 0.30 on a maximum of 0.30.
                    progress.setProgressValues(new float[]{(float)(minCalced-min),(float)(Math.min(maxCalced,max)-min),(float)(max-min)});
                    progress.setMaxValue((float)(max-min));
                    String sDebug="range prices: "+max+" / "+min+" / "+minCalced+" / "+maxCalced;

                    progress.setProgressColors(Color.parseColor("#bfbfbf"),Color.parseColor("#ffffcc"),Color.parseColor("#bfbfbf"));
                    final View marker=sec.findViewById(R.id.price_marker);
                    final double minP=min;
                    final double maxP=max;
                    // Posted so the bar and the marker are measured before their widths are used.
                    progress.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.MarginLayoutParams layoutParams=(ViewGroup.MarginLayoutParams)marker.getLayoutParams();

                            // place the marker relative to the price range, but keep it inside the bar
                            int left=(int)Math.round((offer.price-minP)*(((double)progress.getWidth())/(maxP-minP)));
                            if (left>=progress.getWidth()-marker.getMeasuredWidth())
                                left=progress.getWidth()-marker.getMeasuredWidth();
                            layoutParams.setMargins(left,layoutParams.topMargin,layoutParams.rightMargin,layoutParams.bottomMargin);
                            String sDebug="margin left: "+left+" / "+(((double)progress.getWidth())/(maxP-minP))+" / "+progress.getWidth();

                            marker.setLayoutParams(layoutParams);
                        }
                    });

                }
                // Closes any open destination row before the new click listener takes over.
                hideChooseDestination(frame);
                sec.setOnClickListener(new DestinationClickListener(this, sec, frame, offer, activity, min, max));
                // A long press clears the drawn layer but keeps a destination that is already
                // chosen, because clearSelected is false.
                sec.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        clearPetrolRoute(false);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Removes every object from mapContainer and detaches it from the map, hides the petrol info
     * frame, empties or creates mapRoutes, sets the status with the status frame hidden and hides
     * the route-info frame. With clearSelected the chosen destination is dropped and the state
     * becomes NOT_LOADED; without it the state becomes SELECTED while RouteOrigin still has a
     * current offer, and NOT_LOADED otherwise.
     */
    @Override
    public void clearPetrolRoute(boolean clearSelected) {

        final POIbaseMainActivity activity = getMainActivity();
        if (mapContainer!=null) {
            mapContainer.removeAllMapObjects();
            if ((activity!=null)&&(activity.getMap()!=null)) {
                activity.getMap().removeMapObject(mapContainer);
            }
        }
        if (activity!=null) {
            final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_petrolinfo);
            if (frame!=null)
                frame.setVisibility(View.GONE);
        }
        // An existing mapRoutes list is reused; otherwise one is created with room for three
        // routes.
        if (mapRoutes!=null) mapRoutes.clear();
        else mapRoutes= new ArrayList<>(3);

        // updateStatus runs before RouteOrigin.current is cleared, and the else branch reads
        // RouteOrigin to keep a chosen destination.
        if (clearSelected) {
            updateStatus(BasePetrolPanel.State.NOT_LOADED,false);
            RouteOrigin.current = null;
        }
        else if (RouteOrigin.hasCurrent()) {
            updateStatus(State.SELECTED,false);
        }
        else updateStatus(BasePetrolPanel.State.NOT_LOADED,false);

        RouteManager.getMapFromActivity(activity);
        hidePetrolRouteInfo(activity);

    }

    /**
     * Rebuilds the sections from totals: the offer from totals.routes goes into the on-route
     * section in red, the one from totals.alternatives into the best-price section in green, and
     * the one from totals.offers into the optimum section in orange. Each section shown also gets
     * its route and price markers, and sections without an offer are set to GONE. The map then
     * frames the base route after 500 ms.
     */
    @Override
    public void showSections(POIbaseMainActivity activity) {
        POIbaseMainActivity mainActivity = getMainActivity();
        if (mainActivity!=null) {
            final FrameLayout frame = (FrameLayout) mainActivity.findViewById(R.id.frame_petrolinfo);
            if (frame!=null)
                frame.setVisibility(View.VISIBLE);
            clearSections();

            double max = totals.maxPriceOnRoute > 0 ? totals.maxPriceOnRoute : totals.maxPrice;
            double min = totals.minPrice == -1 ? totals.minPriceOnRoute : (totals.minPriceOnRoute == -1 ? totals.minPrice : Math.min(totals.minPrice, totals.minPriceOnRoute));
            OfferParser.Offer offerOnRoute = findOffer(totals.offers, false);
            OfferParser.Offer offerAlternative = findOffer(totals.routes, false);
            OfferParser.Offer offerOnCheapestRoute = findOffer(totals.alternatives, false);

            // The on-route section is skipped when its offer has the same mdmId as the best-price
            // offer, so one station is not listed twice.
            if ((offerAlternative != null) && ((offerOnCheapestRoute == null) || !offerAlternative.mdmId.equals(offerOnCheapestRoute.mdmId))) {
                int color = PoisOnRouteBase.getRedColor();
                // Without the frame the section text is skipped, but the route and markers are
                // still drawn.
                if (frame!=null)
                    addPriceSection(R.id.section_petrol_onroute, offerAlternative, totals.minPriceOnRoute,totals.maxPriceOnRoute, color, PoibaseApp.instance.getString(R.string.onRoute));

                addOfferToRoute((offerAlternative), color);

                addPriceMarkers(offerAlternative, color);
            } else if (frame!=null) {
                LinearLayout section = (LinearLayout) frame.findViewById(R.id.section_petrol_onroute);
                section.setVisibility(View.GONE);
            }

            if (offerOnCheapestRoute != null) {
                int color = PoisOnRouteBase.getGreenColor();
                if (frame!=null)
                    addPriceSection(R.id.section_petrol_cheapest, offerOnCheapestRoute,totals.minPrice,totals.maxPrice, color,  PoibaseApp.instance.getString(R.string.bestPrice));
                addOfferToRoute(offerOnCheapestRoute, color);
                addPriceMarkers(offerOnCheapestRoute, color);
            } else if (frame!=null) {
                LinearLayout section = (LinearLayout) frame.findViewById(R.id.section_petrol_cheapest);
                section.setVisibility(View.GONE);
            }

            // the optimum is only shown when it is cheaper than both other offers
            boolean optimumTaken = false;
            if (offerOnRoute != null) {
                optimumTaken=true;
                // Ties go to the other offers: an optimum minCost of 4.0 against an on-route
                // minCost of 4.0 is not shown.
                double minCost = offerOnRoute.minCost;
                if ((offerAlternative!=null)&&(offerAlternative.minCost<=minCost)) {
                    minCost=offerAlternative.minCost;
                    optimumTaken=false;
                }
                if ((offerOnCheapestRoute!=null)&&(offerOnCheapestRoute.minCost<=minCost))
                    optimumTaken=false;
            }
            if (optimumTaken) {
                int color = PoisOnRouteBase.getOrangeColor();
                if (frame!=null)
                    addPriceSection(R.id.section_petrol_optimum, offerOnRoute,min,max, color, "Optimal");
                addOfferToRoute(offerOnRoute, color);
                addPriceMarkers(offerOnRoute, color);
            } else if (frame!=null) {
                LinearLayout section = (LinearLayout) frame.findViewById(R.id.section_petrol_optimum);
                section.setVisibility(View.GONE);
            }

            mainActivity.updatePetrolInfoLayout();

        }
        // The map comes from the activity argument, not from mainActivity, and the container is
        // added even when no section was filled.
        if ((activity!=null)&&(activity.getMap()!=null)&&(mapContainer!=null)) {
            activity.getMap().addMapObject(mapContainer);
            final GeoBoundingBox b = route.getBoundingBox();
            // new Handler() binds to the looper of the calling thread, so this call must run on a
            // thread that has one.
            final Handler h=new Handler();
            // The zoom runs 500 ms later without animation and uses the same 150 px inset as the
            // other zoom calls.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewRect rect=new ViewRect(150,150,activity.getMap().getWidth()-300,activity.getMap().getHeight()-300);
                    activity.getMap().zoomTo(b, rect, Map.Animation.NONE, -1f);
                }
            },500);

        }

    }

    @Override
    public void openMainWithResults(Activity activity) {
        Intent mStartActivity = new Intent(activity,POIbaseMainActivity.class);
        mStartActivity.putExtra("lockAutoCockpit", true);
        mStartActivity.putExtra("showResultOnScreenAndZoomToRoutes", true);

        activity.startActivity(mStartActivity);
    }

    /**
     * Changes a text colour from colorFrom to colorTo over 500 ms; a repeat count of 8 plays it
     * nine times, about 4.5 seconds, and the end listener then sets the text to white whatever
     * colours were given.
     */
    public final void animateTextColor(int colorFrom, int colorTo, final TextView txt) {

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                txt.setTextColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.setRepeatCount(8);
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                txt.setTextColor(-1);
            }

        });
        colorAnimation.start();

    }

    /**
     * Shows the remaining distance and time to the chosen station in the route-info frame, or
     * hides the frame when RouteOrigin has no current offer. A null activity falls back to the
     * main activity. The distance starts from the length of the given route; with a route point
     * and a location it is reduced to what remains from the current position.
     */
    public void updateRouteInfo(Activity activity,final RouteManager.RoutePoint point, final Location location, final MapRoute mapRoute) {
        if (activity==null) activity=getMainActivity();
        if (activity!=null) {
            final Activity targetActivity=activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                GeoCoordinate coord=null;
                // Without a location the coordinate stays null, which skips the position-based
                // adjustment.
                if (location !=null) {
                    coord=new GeoCoordinate(location.getLatitude(),location.getLongitude());
                }

            FrameLayout frame= (FrameLayout) targetActivity.findViewById(R.id.show_petrol_route_info);
            if (frame!=null) {
                OfferParser.Offer offer = RouteOrigin.getCurrentPosition();
                if (offer != null) {
                    FrameLayout frame2 = (FrameLayout) frame.findViewById(R.id.route_petrol_infos);
                    TextView routeKm = (TextView) frame.findViewById(R.id.routePetrolKm);
                    TextView routeKmExt = (TextView) frame.findViewById(R.id.petrol_km_or_meter);
                    TextView routeTime = (TextView) frame.findViewById(R.id.routePetrolTime);
                    int meters = -1;

                    // Without a usable map route nothing is updated, and the frame is neither
                    // shown nor hidden.
                    if (mapRoute != null && mapRoute.getRoute() != null) {
                        meters = mapRoute.getRoute().getLength(0);
                        // legIndex is used as the total seconds to the station and is reduced
                        // below by the seconds already driven.
                        int secondsUm = offer.legIndex;
                        if (point != null && coord != null) {
                            if (RouteManager.hasRoute() && point.element.getRoadElement() != null) {

                                // remaining distance from the current position on the current route element
                                meters = (int) (meters - point.distance + point.element.getGeometry().get(point.element.getGeometry().size() - 1).distanceTo(coord));
                                // Elapsed seconds are the start time of the current element minus
                                // the start time of the first route element.
                                int currSecs = (int) (point.element.getRoadElement().getStartTime().getTime()/1000d)- (int) ((RouteManager.hasRoute() ? RouteManager.routeElements.get(0) : null).getRoadElement().getStartTime().getTime()/1000d);
                                secondsUm = offer.legIndex - currSecs;
                                String sDebug="sec / total: " + currSecs + "/" + offer.legIndex;
                            } else return;
                            // The route values become fully opaque once a position-based value is
                            // known; without RouteManager's route or a road element the update
                            // stops before this line.
                            frame2.setAlpha(1);
                        }
                        // Below 1000 m the value is metres, below 10 km kilometres with one
                        // decimal and a German comma, above that whole kilometres: 850 gives 850
                        // m, 4250 gives 4,3 km and 23900 gives 23 km.
                        String sKm = meters < 1000 ? Integer.toString(meters) : meters < 10 * 1000? String.format(Locale.GERMANY,"%.1f", meters / 1000f) : Integer.toString(meters/1000);
                        routeKm.setText(sKm);
                        routeKmExt.setText(meters < 1000 ? "m" : "km");
                        // Hours and minutes from seconds: 3725 s shows 1:02.
                        String sTime = String.format(Locale.GERMANY,"%01d:%02d", TimeUnit.SECONDS.toHours(secondsUm),
                                TimeUnit.SECONDS.toMinutes(secondsUm) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(secondsUm)));
                        routeTime.setText(sTime);
                        showPetrolRouteInfo(targetActivity);

                    }


                } else {
                    hidePetrolRouteInfo(targetActivity);
                }
            }
            }
        });
        }
    }

    /**
     * Stores the state and the visibility flag at once, then updates the status frame on the UI
     * thread; it stays hidden unless visible is true and the state is one of the three loading
     * states. LOADING_POIS shows the two search spinners, LOADING_PRICES shows the POI counts and
     * the price spinner, and LOADING_ROUTES shows the counts, starts the tick for the finished
     * price request and shows the routing spinner. The screen does not change without the main
     * activity.
     */
    @Override
    public void updateStatus(final State state,final boolean visible) {
        String sDebug="1234 update Status: " + state.toString() + " / " + visible;
        super.state=state;
        final POIbaseMainActivity activity=getMainActivity();
        showStatus=visible;
        if ((activity!=null)&&(getActivity()!=null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame_statusinfo);
                    if (visible) {
                        frame.setVisibility(View.VISIBLE);
                        LinearLayout statusSection = (LinearLayout) frame.findViewById(R.id.section_status_info);
                        if (state==State.LOADING_POIS) {
                            TextView txtCount = (TextView) statusSection.findViewById(R.id.countresult_atroute);
                            txtCount.setVisibility(View.GONE);
                            txtCount = (TextView) statusSection.findViewById(R.id.countResultAroundRoute);
                            txtCount.setVisibility(View.GONE);

                            ProgressBar progress = (ProgressBar) statusSection.findViewById(R.id.progressbar_atroute);
                            progress.setVisibility(View.VISIBLE);

                            progress = (ProgressBar) statusSection.findViewById(R.id.progressBarAroundRoute);
                            progress.setVisibility(View.VISIBLE);

                            ImageView img = (ImageView) statusSection.findViewById(R.id.priceRequestTick);
                            img.setVisibility(View.GONE);
                            progress = (ProgressBar) statusSection.findViewById(R.id.progressBarRouting);
                            progress.setVisibility(View.GONE);
                            progress = (ProgressBar) statusSection.findViewById(R.id.progressBarPriceRequest);
                            progress.setVisibility(View.GONE);
                        }
                        else if ((state==State.LOADING_PRICES)||(state==State.LOADING_ROUTES)) {

                            ProgressBar progress = (ProgressBar) statusSection.findViewById(R.id.progressbar_atroute);
                            progress.setVisibility(View.GONE);


                            progress = (ProgressBar) statusSection.findViewById(R.id.progressBarAroundRoute);
                            progress.setVisibility(View.GONE);

                            TextView txtCount = (TextView) statusSection.findViewById(R.id.countresult_atroute);
                            int iAtRoutePois=atRoutePois.size();
                            txtCount.setText(String.valueOf(iAtRoutePois));
                            txtCount.setVisibility(View.VISIBLE);
                            txtCount = (TextView) statusSection.findViewById(R.id.countResultAroundRoute);
                            // The count is grouped by the default locale, so 1234 shows as 1,234
                            // or 1.234.
                            DecimalFormat df = new DecimalFormat("#,###.##");
                            txtCount.setText(String.valueOf(df.format(aroundRoutePois.size())));
                            txtCount.setVisibility(View.VISIBLE);
                            if (state==State.LOADING_PRICES) {
                                progress = (ProgressBar) statusSection.findViewById(R.id.progressBarRouting);
                                progress.setVisibility(View.GONE);
                                ImageView img = (ImageView) statusSection.findViewById(R.id.priceRequestTick);
                                img.setVisibility(View.GONE);
                                progress = (ProgressBar) statusSection.findViewById(R.id.progressBarPriceRequest);
                                progress.setVisibility(View.VISIBLE);
                            }
                            else if (state==State.LOADING_ROUTES) {
                                progress = (ProgressBar) statusSection.findViewById(R.id.progressBarPriceRequest);
                                progress.setVisibility(View.GONE);
                                ImageView img = (ImageView) statusSection.findViewById(R.id.priceRequestTick);
                                img.setVisibility(View.VISIBLE);
                                // The tick image's drawable must be Animatable, or this cast
                                // throws.
                                Animatable animatable=(Animatable) img.getDrawable();
                                animatable.start();
                                progress = (ProgressBar) statusSection.findViewById(R.id.progressBarRouting);
                                progress.setVisibility(View.VISIBLE);

                            }
                        }
                        else frame.setVisibility(View.GONE);
                    }
                    else frame.setVisibility(View.GONE);
                }
            });
        }

    }
}
