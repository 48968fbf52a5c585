/*
 * Fetches the best petrol price for the current route origin from the server, then asks the
 * controller to refresh the destination price. run() reads the sort setting and the origin offer,
 * and builds a GET request that carries the session parameter. It retries once after a reconnect
 * if the request fails, then writes the returned price and price date into the origin offer in
 * place. The controller update runs in every case, even when no request was sent or no response
 * came back.
 */
package app.petrol.routeinfo;

import android.app.Activity;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.OfferParser;
import app.poi.model.PoiServerClient;
import app.settings.range.SpritSortSetting;

public class PetrolPriceTask implements Runnable {
        public final BasePetrolPanel controller;
        public final Activity activity;

        public PetrolPriceTask (BasePetrolPanel controller, Activity activity) {
            this.controller = controller;
            this.activity = activity;
        }

        @Override
        public void run() {

            PoiServerClient settings = PoibaseApp.instance.getServerClient();
            int sortOrder = SpritSortSetting.SpritSortSettingHolder.instance.getValue();
            // The origin is null when no route origin is set; mdmId is then null as well.
            OfferParser.Offer current = RouteOrigin.getCurrentPosition();
            String mdmId = current != null ? current.mdmId : null;

            // The request is sent only when the client reports a connection, or reconnects, and
            // both the session parameter name and the session id are set; otherwise the offer
            // keeps its old price.
            if ( settings.connectedOrReconnect(true) && settings.sessionParamName != null && settings.sessionId != null) {
                String url = "https://" + BaseUrlResolver.getBaseUrl() + "petrol/bestpetrol.json" + "?"
                        + settings.sessionParamName + "=" + settings.sessionId +
                        "&petrolsort=" + sortOrder + "&mdmid=" + mdmId;
                HttpApi.Response response = HttpApi.request(url,"GET");

                // retry after reconnecting
                if (response == null || response.code != 200) {
                    PoibaseApp.instance.getServerClient().reconnect();
                    response = HttpApi.request(url,"GET");
                }
                if (response != null) {
                    try {
                        // A missing price field yields -1, and that value is stored on the origin
                        // offer as it is.
                        double price = response.body.optDouble("price", -1);

                        if (current != null) {
                            current.price = price;

                            // getString throws when priceDate is absent; the catch then leaves the
                            // new price in place and the date unchanged.
                            String dateStr = response.body.getString("priceDate");
                            if (dateStr.length() > 0) {
                                current.priceDate = AppUtils.parseDateTime(dateStr);
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.noOp();
                        e.printStackTrace();
                    }
                }
            }

            controller.updateDestinationPrice(activity);
        }
    }
