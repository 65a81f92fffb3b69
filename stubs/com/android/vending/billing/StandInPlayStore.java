package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play store's billing service, which can't be had here. It sells the
 * products a test adds, keeps what the user owns, signs purchases with its own key, and tells the
 * pay-server stand-in which purchase tokens were paid. Its purchase screen answers unpaid
 * (cancelled) unless a test's own call to setPays(true) lets it pay.
 */
public class StandInPlayStore extends IInAppBillingService.Stub {
    /** A product on sale: its price and currency. */
    public static class Product {
        public final double price;
        public final String currency;

        Product(double price, String currency) {
            this.price = price;
            this.currency = currency;
        }
    }

    private final Context context;
    private final KeyPair keys;
    private final Map<String, Product> products = new LinkedHashMap<String, Product>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> paidTokens = new HashMap<String, String>();
    private boolean pays;
    private String pendingSku;
    private String pendingPayload;
    private int orders;

    public StandInPlayStore(Context context) throws GeneralSecurityException {
        this.context = context;
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public synchronized void addProduct(String sku, double price, String currency) {
        products.put(sku, new Product(price, currency));
    }

    public synchronized void setPays(boolean pays) {
        this.pays = pays;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores apiVersion and answers 3 for "subs" too, where Play's service can answer 0 for
        // subscriptions.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Product product = products.get(sku);
            if (product != null) {
                // The price is the bare number, e.g. 0.99, whereas Play's "price" is formatted
                // with the currency symbol; price_amount_micros, title and description are absent
                // too.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + product.price
                        + "\",\"price_currency_code\":\"" + product.currency + "\"}");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The purchase screen's answer to the last buy intent. */
    public synchronized Instrumentation.ActivityResult answerPurchaseScreen() throws JSONException, GeneralSecurityException {
        String sku = pendingSku;
        pendingSku = null;
        if (!pays || sku == null) return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject().put("orderId", "GPA.STANDIN-" + (++orders))
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pendingPayload).put("purchaseToken", token);
        owned.put(sku, purchase);
        paidTokens.put(token, sku);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuationToken are ignored and all owned items come in one bundle without
        // INAPP_CONTINUATION_TOKEN, whereas Play lists only the given type and pages long lists.
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        try {
            for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
                skus.add(item.getKey());
                data.add(item.getValue().toString());
                signatures.add(sign(item.getValue().toString()));
            }
        } catch (GeneralSecurityException e) {
            return response(6);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = paidTokens.get(purchaseToken);
        JSONObject item = sku == null ? null : owned.get(sku);
        if (item == null || !purchaseToken.equals(item.optString("purchaseToken"))) return 8;
        owned.remove(sku);
        return 0;
    }

    /** For the pay-server stand-in: the product paid with this token, or null when none was. */
    public synchronized Product paidProduct(String purchaseToken) {
        String sku = paidTokens.get(purchaseToken);
        return sku == null ? null : products.get(sku);
    }

    /**
     * Signs with an RSA pair made for this instance, not the developer account's key Play uses, so
     * signatures verify only against that pair.
     */
    private String sign(String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
