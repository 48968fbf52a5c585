/*
 * Opens the premium screen with billing and the POI server reset, then checks the product query,
 * the offered button and the locked state. A purchase click is then made; the test waits for the
 * error text and checks that pro mode and toggles stay off. setUp clears the static billing and
 * purchase state and gives the shared PoiServerClient a session. tearDown puts those static fields
 * back, since they outlive the test. waitFor polls a condition while running the main looper.
 */
package de.calrenix.poibase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.billing.BillingHelper2;
import app.billing.PurchaseManager;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;

import campingplus.poibase.de.R;

import com.android.vending.billing.InAppBillingStandInService;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import start.PoiServer;
import start.Start;

/**
 * Premium: the premium screen asks the billing service (the stand-in, unpaid) and the POI
 * server for the products, offers Pro Plus, and a purchase the store does not complete unlocks
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Static billing state from an earlier test is dropped. A latch counted to 0 lets anything
        // that awaits setup go on at once.
        BillingHelper2.instance = null;
        BillingHelper2.activeClients.clear();
        BillingHelper2.setupLatch = new CountDownLatch(0);
        PurchaseManager.products = null;
        PurchaseManager.lastOfflineCheck = 0;
        InAppBillingStandInService.reset();
        // The client gets a session under parameter sid, which the product request must carry as
        // sid=s1.
        server = PoiServer.start();
        PoiServerClient client = PoiServerClient.instance;
        client.sessionParamName = "sid";
        client.sessionId = "s1";
        client.connectionState.set(2);
    }

    @After
    public void tearDown() throws Exception {
        // The client, base URL and HTTP client are static, so they are reset here for the tests
        // that follow.
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), false);
        PoiServerClient client = PoiServerClient.instance;
        client.connectionState.set(0);
        client.sessionId = null;
        client.sessionParamName = null;
        BaseUrlResolver.baseUrl = null;
        HttpApi.client = null;
        BillingHelper2.instance = null;
        BillingHelper2.activeClients.clear();
        server.shutdown();
    }

    /**
     * Polls every 20 ms for up to 15 seconds, running posted UI work each round; a timeout fails
     * the assertion. The last idle runs whatever the change that met the condition posted.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theShopOffersProPlusAndACancelledPurchaseUnlocksNothing() throws Exception {
        // The only queued answer: a product list with id 462, which MockWebServer serves to the
        // first request.
        server.enqueue(new MockResponse().setBody("{\"list\":{\"total\":1,\"offset\":0,\"limit\":10,\"products\":["
                + "{\"id\":\"462\",\"price\":9.99,\"google_play_store\":{\"id\":\"cockpit\"},\"name\":{\"en\":\"Cockpit\"}}]}}"));
        Start device = new Start();
        device.prepareDevice();
        // overlay rights granted, so no delayed overlay request outlives the test
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.setLicenseAccepted(RuntimeEnvironment.getApplication(), true);

        final Activity premium = device.launch(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));
        final View buy = premium.findViewById(R.id.buy_cockpit_plus);
        // A click listener on the buy button is taken as the sign that the products have arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buy.hasOnClickListeners();
            }
        });

        // takeRequest returns the first request the server received: the product query for ids 462
        // and 450 with the session.
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getPath(), request.getPath().startsWith("/shop/products.json?productid=462,450&sid=s1"));
        assertEquals("462", PurchaseManager.products[0].id);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // The sign for a paid account stays hidden, since billing reports nothing bought.
        assertEquals(View.GONE, premium.findViewById(R.id.registered_sign_plus).getVisibility());
        assertFalse(PoibaseApp.instance.isAnyToggleOn());

        buy.performClick();
        final TextView error = premium.findViewById(R.id.errorTxt);
        // A non-empty error text marks the failed purchase; the checks after it show nothing was
        // unlocked and the button is still offered.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.getText().length() > 0;
            }
        });
        assertFalse(PoibaseApp.proMode);
        assertFalse(PoibaseApp.instance.isAnyToggleOn());
        assertEquals(View.VISIBLE, buy.getVisibility());
    }
}
