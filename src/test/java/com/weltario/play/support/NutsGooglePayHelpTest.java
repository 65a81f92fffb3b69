/*
 * Drives NutsGooglePayHelp through setup, price queries, buying, delivery of owned purchases,
 * lost-order recovery and server refusals, with Robolectric binding the billing service to
 * StandInPlayStore and NutsGameSDK initialised with a StandInPayServer on a local port. Pay, setup
 * and price callbacks append to the shared events list, which the tests compare with exact
 * strings. Asynchronous work is awaited by waitFor, which polls while idling the main looper. Most
 * flows must end with the cached helper in mNutsGooglePayHelp cleared, and tearDown disposes any
 * that is left.
 */
package com.weltario.play.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;
import com.google.gson.Gson;
import com.weltario.play.bean.PayConfig;
import com.weltario.play.bean.UserConfig;
import com.weltario.play.callback.JsonCallback;
import com.weltario.play.callback.NutsGetSkuDetailsCallback;
import com.weltario.play.callback.NutsPayCallback;
import com.weltario.play.db.DBManager;
import com.weltario.play.server.StandInPayServer;
import com.weltario.play.utils.NutsSharePrefence;
import com.weltario.play.utils.billing.Purchase;
import com.weltario.play.utils.billing.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The SDK's payment flows as a game's pay activity runs them, against the stand-in store and server. */
@RunWith(RobolectricTestRunner.class)
public class NutsGooglePayHelpTest {
    /**
     * Log of every callback in order, as strings such as "success 0.99 USD 1001" or "fail " plus
     * the message, which each test compares against exact expected lists.
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private Activity activity;
    private StandInPlayStore store;
    private StandInPayServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new StandInPlayStore(app);
        // Two products with different prices and currencies, so a reported price and currency show
        // which SKU the server paid for.
        store.addProduct("gem_small", 0.99, "USD");
        store.addProduct("gem_big", 4.99, "EUR");
        // Makes Robolectric's bindService connect with this component name and the store as its
        // binder, so the helper's setup reaches StandInPlayStore in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        server = new StandInPayServer(store);
        NutsGameSDK.init(app, server.start());
        NutsGameSDK.setNutsPayCallback(new NutsPayCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // In these tests the three values match StandInPayServer's price, currency and
                // transaction id, which counts up from 1001 for each server.
                events.add("success " + bundle.getString("PAY_NUTSVALUE") + " " + bundle.getString("PAY_CURRENCY") + " " + bundle.getString("PAY_TRANSACTIONID"));
            }

            @Override
            public void onFail(String msg) {
                events.add("fail " + msg);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Disposes a helper a test left cached, so the next test's getInstance builds a new one.
        if (NutsGooglePayHelp.mNutsGooglePayHelp != null) NutsGooglePayHelp.mNutsGooglePayHelp.disposes();
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks before each sleep, for up to 500 rounds of 10 ms (about 5 s), idling the main
        // looper so posted callbacks run; the last assertTrue fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * The SKU doubles as reference id and the order id is "order-" plus the SKU, e.g.
     * order-gem_small, the key the paid test reads from the database.
     */
    private static PayConfig order(String sku) {
        PayConfig payConfig = new PayConfig();
        payConfig.setReferenceId(sku);
        payConfig.setOrderid("order-" + sku);
        return payConfig;
    }

    private NutsGooglePayHelp setUpHelp(String sku, boolean isBuys) throws Exception {
        events.clear();
        final NutsGooglePayHelp help = NutsGooglePayHelp.getInstance(activity, order(sku), isBuys);
        help.initIabHelper(new NutsGooglePayHelp.GooglePayCalback() {
            @Override
            public void onSucess() {
                events.add("setup");
            }

            @Override
            public void onFail(String errMsg) {
                events.add("setup failed " + errMsg);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.toString().contains("setup");
            }
        });
        // A failed setup also ends the wait, since "setup failed ..." contains "setup"; only the
        // exact "setup" event is removed, so failure messages stay for the caller to assert.
        events.remove("setup");
        return help;
    }

    /** Pays for sku in the store, leaving it owned and unconsumed, and gives the purchase. */
    private Purchase buyInStore(String sku) throws Exception {
        store.setPays(true);
        store.getBuyIntent(3, app.getPackageName(), sku, "inapp", "earlier");
        Instrumentation.ActivityResult result = store.answerPurchaseScreen();
        return new Purchase("inapp", result.getResultData().getStringExtra("INAPP_PURCHASE_DATA"), "");
    }

    private List<String> owned() {
        // An empty list means every purchase was consumed, since consumePurchase removes the SKU
        // from the store's owned items.
        return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private Callable<Boolean> delivered(final String payEvent) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Requires the pay event, an empty store and a cleared cached helper, i.e.
                // reported, consumed and released; waiting on all three avoids asserting between
                // those steps.
                return events.contains(payEvent) && owned().isEmpty() && NutsGooglePayHelp.mNutsGooglePayHelp == null;
            }
        };
    }

    @Test
    public void setupBindsBillingServiceOrFailsThePurchase() throws Exception {
        NutsGooglePayHelp help = setUpHelp("gem_small", true);
        assertTrue(help.isPaySucess);
        help.disposes();

        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        help = setUpHelp("gem_small", true);
        // The pay callback fails before the setup callback does; both carry the unavailable
        // message under different prefixes, and the activity is finished.
        assertEquals(Arrays.asList("fail Google支付初始化失败:Billing service unavailable on device.",
                "setup failed IabSetup failed:Billing service unavailable on device."), events);
        assertTrue(activity.isFinishing());
        assertFalse(help.isPaySucess);
    }

    @Test
    public void secondOperationWhileOneRunsFailsThePurchase() throws Exception {
        NutsGooglePayHelp help = setUpHelp("gem_small", true);
        help.queryAndConsume();
        // No looper idle runs between the calls, so the first inventory refresh is still in
        // progress and the second fails through the pay callback, also finishing the activity.
        help.queryAndConsume();
        assertEquals(Arrays.asList("fail Can't start async operation (refresh inventory) because another async operation"
                + " (refresh inventory) is in progress."), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queryLocalPriceGivesPriceAndCurrency() throws Exception {
        NutsGooglePayHelp help = NutsGooglePayHelp.getInstance(activity, order("gem_small"), false);
        NutsGetSkuDetailsCallback callback = new NutsGetSkuDetailsCallback() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetails) {
                for (SkuDetails details : skuDetails) {
                    events.add(details.getSku() + " " + details.getPrice() + " " + details.getPriceCurrencyCode());
                }
            }

            @Override
            public void onFail(String msg) {
                events.add("fail " + msg);
            }
        };
        // An empty SKU list is refused at once through the price callback, before any wait.
        help.queryLocalPrice("inapp", new ArrayList<String>(), callback);
        assertEquals(Arrays.asList("fail skuList == null or skuList.size() == 0"), events);
        events.clear();
        help.queryLocalPrice("inapp", new ArrayList<String>(Arrays.asList("gem_small", "gem_big")), callback);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == 2;
            }
        });
        // Details arrive in the requested order, with prices as StandInPlayStore writes them:
        // 0.99, not a formatted currency string.
        assertEquals(Arrays.asList("gem_small 0.99 USD", "gem_big 4.99 EUR"), events);
    }

    @Test
    public void disposeReleasesServiceAndCachedHelper() throws Exception {
        NutsGooglePayHelp help = setUpHelp("gem_small", false);
        help.dispose();
        // dispose unbinds the billing connection and getInstance then builds a new helper;
        // disposes clears the cached helper too.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        NutsGooglePayHelp next = NutsGooglePayHelp.getInstance(activity, order("gem_small"), false);
        assertNotSame(help, next);
        next.disposes();
        assertNotSame(next, NutsGooglePayHelp.getInstance(activity, order("gem_small"), false));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        store.setPays(true);
        NutsGooglePayHelp help = setUpHelp("gem_small", true);
        // Nothing is owned, so queryAndConsume goes on to buy, launching the store's buy intent
        // from the activity with request code 101.
        help.queryAndConsume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        assertEquals(101, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Before the screen answers, the SKU is already saved under NutsOrderid in shared
        // preferences and the order config stored in the database under its order id.
        assertEquals("gem_small", NutsSharePrefence.getInfo(app, "NutsOrderid").get(0).get("orderid"));
        assertEquals("gem_small", DBManager.getInstance().getDao(PayConfig.class).queryById("order-gem_small").getReferenceId());

        Instrumentation.ActivityResult screen = store.answerPurchaseScreen();
        help.handleActivityResult(101, screen.getResultCode(), screen.getResultData());
        // 0.99 and USD are gem_small's price and currency, and 1001 is the server's first
        // transaction id (1000 incremented once).
        waitFor(delivered("success 0.99 USD 1001"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.trackings.size() == 2;
            }
        });
        assertTrue(server.trackings.toString().contains("af_revenue"));
        assertTrue(server.trackings.toString().contains("Track_Gogole_Pay_Success"));
        assertEquals(NutsLangConfig.getInstance().findMessage("19"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidOrOwnedPurchaseIsNotDelivered() throws Exception {
        NutsGooglePayHelp help = setUpHelp("gem_small", true);
        help.queryAndConsume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        Instrumentation.ActivityResult screen = store.answerPurchaseScreen();
        // setPays was never called, so the screen answers cancelled, which the helper reports as
        // onCancel.
        help.handleActivityResult(101, screen.getResultCode(), screen.getResultData());
        assertEquals(Arrays.asList("cancel"), events);
        help.disposes();
        events.clear();

        buyInStore("gem_small");
        // gem_small is already owned, so the store answers already owned to the buy and the
        // purchase stays unconsumed.
        setUpHelp("gem_small", true).buyProduct();
        assertEquals(Arrays.asList("fail Item already owned."), events);
        assertEquals(Arrays.asList("gem_small"), owned());
    }

    @Test
    public void ownedPurchaseIsDeliveredInsteadOfBuying() throws Exception {
        // Both isBuys values deliver an owned purchase without launching a buy intent; the second
        // round gets 1002 because the same server's counter keeps counting, and its buy works only
        // because round one consumed gem_big.
        for (boolean isBuys : new boolean[] {true, false}) {
            events.clear();
            buyInStore("gem_big");
            setUpHelp("gem_big", isBuys).queryAndConsume();
            waitFor(delivered("success 4.99 EUR " + (isBuys ? 1001 : 1002)));
            assertNull(shadowOf(activity).getLastIntentSenderRequest());
        }
    }

    @Test
    public void checkLostOrderResendsOwnedPurchaseAfterLogin() throws Exception {
        buyInStore("gem_small");
        setUpHelp("gem_small", false).checkLostOrder();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gem_small"), owned());

        UserConfig user = new UserConfig();
        user.setId("1");
        user.setTicket("ticket");
        DBManager.getInstance().getDao(UserConfig.class).newOrUpdate(user);
        // The first checkLostOrder left the purchase owned; once a user with id and ticket is
        // saved, the same cached helper's checkLostOrder gets it consumed and revenue tracked.
        NutsGooglePayHelp.mNutsGooglePayHelp.checkLostOrder();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return owned().isEmpty() && server.trackings.toString().contains("af_revenue");
            }
        });
    }

    @Test
    public void serverRefusalsReportFailure() throws Exception {
        final Purchase purchase = buyInStore("gem_small");
        // The SDK sends the purchase's Gson JSON straight to the server first, so the server marks
        // its token delivered.
        NutsGameSDK.getInstance().NotifyGoogle(new JsonCallback() {
            @Override
            public void onSuccess(String msg) {
                events.add(msg);
            }

            @Override
            public void onFailure(Exception e) {
            }
        }, new Gson().toJson(purchase));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == 1;
            }
        });
        setUpHelp("gem_small", true).queryAndConsume();
        // The helper's own delivery of that purchase then gets code -30 and reports failure, yet
        // the purchase is still consumed and the helper released.
        waitFor(delivered("fail User has paid------status_transaction_done,This order was delivered already."));

        // A forged token the store never recorded as paid makes the server answer code 0; the real
        // gem_big purchase stays owned and the helper is cleared.
        Purchase forged = new Purchase("inapp", "{\"productId\":\"gem_big\",\"purchaseToken\":\"forged\"}", "");
        buyInStore("gem_big");
        setUpHelp("gem_big", true).NotifyGoogle(forged);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("fail User has paid------resultCode:0,resultMessage:The store does not know this purchase as paid.");
            }
        });
        assertNull(NutsGooglePayHelp.mNutsGooglePayHelp);
        assertEquals(Arrays.asList("gem_big"), owned());

        // With the server stopped, delivery fails with a network error; again the purchase stays
        // owned and the helper is cleared.
        server.stop();
        setUpHelp("gem_big", true).queryAndConsume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.toString().contains("fail User has paid,a network error");
            }
        });
        assertNull(NutsGooglePayHelp.mNutsGooglePayHelp);
        assertEquals(Arrays.asList("gem_big"), owned());
    }
}
