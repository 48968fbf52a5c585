/*
 * Checks how PurchaseManager sets the pro toggles. With no store purchases, the offline store
 * check switches the toggles off. A purchase whose signature fails verification unlocks nothing.
 * Activations from a MockWebServer decide the speed cam toggle by product id. Billing statics are
 * reset around each test. The server test also undoes, in a finally block, every static it touched
 * on the client, settings and HTTP layer, so later tests start without that session.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;
import de.calrenix.poibase.app.PoibaseApp;

import com.android.vending.billing.InAppBillingStandInService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.PoiServer;
import start.Start;

/**
 * The purchase state the pro gates rest on: store purchases count only when their signature
 * verifies against the app's key, and server activations switch the toggles by product.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * The CountDownLatch with count 0 lets any await on setupLatch return at once.
     * lastOfflineCheck starts at 0, which the unverified-purchase test expects to remain.
     */
    @Before
    public void setUp() {
        BillingHelper2.instance = null;
        BillingHelper2.activeClients.clear();
        BillingHelper2.setupLatch = new CountDownLatch(0);
        PurchaseManager.lastOfflineCheck = 0;
        InAppBillingStandInService.reset();
        new Start().prepareDevice();
    }

    @After
    public void tearDown() {
        InAppBillingStandInService.reset();
        BillingHelper2.instance = null;
        BillingHelper2.activeClients.clear();
    }

    /** Runs the store check the premium screen runs and waits for its answer. */
    private static void checkStore() throws Exception {
        // Waits in 20 ms steps and idles the main looper between steps, so main-thread callbacks
        // of the check can run. The test fails after 15 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        PurchaseManager.checkOfflineConsumption(RuntimeEnvironment.getApplication(), new PurchaseManager.InventoryCallback() {
            public void onInventory(List<PurchaseInfo> purchases, List<BillingResult> results) {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unpaidTheStoreCheckSwitchesEveryToggleOff() throws Exception {
        checkStore();

        // With nothing owned, realState becomes FALSE rather than staying null.
        assertEquals(Boolean.FALSE, PoibaseApp.instance.speedCamsToggle.realState);
        assertEquals(Boolean.FALSE, PoibaseApp.instance.campingToggle.realState);
        assertFalse(PoibaseApp.instance.isAnyToggleOn());
    }

    @Test
    public void aStorePurchaseWhoseSignatureDoesNotVerifyUnlocksNothing() throws Exception {
        String purchase = "{\"orderId\":\"GPA.1\",\"packageName\":\"campingplus.poibase.de\",\"productId\":\"proplus_eu_1years\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
        // The same purchase is listed as both an in-app item and a subscription, with a signature
        // that does not match the app's key.
        InAppBillingStandInService.setOwnedPurchases("inapp", Arrays.asList(purchase), Arrays.asList("c2lnbmF0dXJl"));
        InAppBillingStandInService.setOwnedPurchases("subs", Arrays.asList(purchase), Arrays.asList("c2lnbmF0dXJl"));

        // Shows directly that the signature fails, so the assertions below show that the check
        // discards such a purchase.
        assertFalse(new BillingHelper(RuntimeEnvironment.getApplication(), BillingHelper2.publicKey).verifyPurchase(purchase, "c2lnbmF0dXJl"));
        checkStore();

        // realState stays null and lastOfflineCheck stays 0, unlike the unpaid case, where the
        // toggles are set to FALSE.
        assertNull(PoibaseApp.instance.speedCamsToggle.realState);
        assertFalse(PoibaseApp.instance.isAnyToggleOn());
        assertEquals(0L, PurchaseManager.lastOfflineCheck);
    }

    @Test
    public void serverActivationsSwitchTheSpeedCamToggleByProduct() throws Exception {
        MockWebServer server = PoiServer.start();
        PoiServerClient client = PoiServerClient.instance;
        try {
            // The session name, id and user URL are set by hand, so the request carries sid=s1
            // without a login.
            client.sessionParamName = "sid";
            client.sessionId = "s1";
            client.userUrl = "https://localhost:" + server.getPort() + "/users/7.json";
            client.connectionState.set(2);
            // First answer: product 468 is not valid ("0") while 450 is. The toggle stays off, so
            // only product 468 counts. The second answer makes 468 valid and switches the toggle
            // on.
            server.enqueue(new MockResponse().setBody("{\"list\":{\"total\":2,\"offset\":0,\"limit\":10,\"activations\":["
                    + "{\"id\":1,\"valid\":\"0\",\"product\":{\"id\":\"468\"}},"
                    + "{\"id\":2,\"valid\":\"1\",\"product\":{\"id\":\"450\"}}]}}"));
            server.enqueue(new MockResponse().setBody("{\"list\":{\"total\":1,\"offset\":0,\"limit\":10,\"activations\":["
                    + "{\"id\":1,\"valid\":\"1\",\"product\":{\"id\":\"468\"}}]}}"));

            refreshOffMainThread();
            RecordedRequest request = server.takeRequest();
            // The path is built from userUrl: "/users/7.json" becomes "/users/7/activations.json"
            // with the session parameter as query.
            assertEquals("/users/7/activations.json?sid=s1", request.getPath());
            assertFalse(PoibaseApp.instance.speedCamsToggle.isActive());

            refreshOffMainThread();
            assertTrue(PoibaseApp.instance.speedCamsToggle.isActive());
        } finally {
            PoibaseApp.instance.speedCamsToggle.manualState = null;
            app.settings.AppSettings.proCacheFlags.clear();
            PurchaseManager.settings = null;
            PurchaseManager.offlineCheckRunning = false;
            client.connectionState.set(0);
            client.sessionId = null;
            client.sessionParamName = null;
            client.userUrl = null;
            BaseUrlResolver.baseUrl = null;
            HttpApi.client = null;
            server.shutdown();
        }
    }

    /**
     * join gives up after 15 seconds without failing. A refresh that hangs shows up only through
     * the assertions that follow.
     */
    private static void refreshOffMainThread() throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                PurchaseManager.refreshState(true);
            }
        });
        worker.start();
        worker.join(15000);
    }
}
