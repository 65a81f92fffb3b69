/*
 * Parses one product's detail JSON into its SKU, price text and currency code; other keys are
 * dropped, a missing key yields an empty string, and JSON that cannot be parsed throws
 * JSONException.
 */
package com.weltario.play.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details from the Play billing service, with its local price. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
