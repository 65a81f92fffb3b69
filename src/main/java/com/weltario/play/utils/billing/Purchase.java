/*
 * Reads orderId, productId, developerPayload and purchaseToken out of the billing service's
 * purchase JSON, keeping the raw JSON and the signature as given; through optString a missing key
 * yields an empty string, and only JSON that cannot be parsed throws.
 */
package com.weltario.play.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the Play billing service reports it; sent to the server as Gson JSON. */
public class Purchase {
    /**
     * Gson writes these fields under their own names, so the pay server reads the token as mToken;
     * renaming a field changes the JSON it receives.
     */
    String mItemType;
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
