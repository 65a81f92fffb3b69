/*
 * IabHelper.querySkuDetailsAsync calls exactly one of these methods, with either the parsed list
 * or an error text.
 */
package com.weltario.play.callback;

import com.weltario.play.utils.billing.SkuDetails;

import java.util.List;

/** Local prices of the queried products. */
public interface NutsGetSkuDetailsCallback {
    void onSuccess(List<SkuDetails> skuDetails);

    void onFail(String msg);
}
