/*
 * Talks to the Play billing service through its AIDL interface. startSetup binds it and sets
 * mSetupDone once in-app billing is confirmed; after that, purchase, inventory and consume calls
 * use mService. Inventory and consume run through runAsync on a worker thread, while the purchase
 * flow starts on the calling thread and ends in handleActivityResult. All three share one busy
 * flag through flagStartAsync and flagEndAsync, and querySkuDetailsAsync does not use it. dispose
 * unbinds at once, while disposeWhenFinished waits for the flag to clear.
 */
package com.weltario.play.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.weltario.play.callback.NutsGetSkuDetailsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client of the Google Play in-app billing service (API version 3). startSetup binds
 * the service; queries, purchases and consumes then run one async operation at a time, and
 * every listener is called on the main thread.
 */
public class IabHelper {
    /**
     * Response codes from the billing service: 0 is success and 3 means billing is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are the helper's own, set for failures it detects itself rather than ones the
     * service reports.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    /**
     * Set only after isBillingSupported answered OK; public, so callers may also read it directly.
     */
    public boolean mSetupDone = false;
    private boolean mDebugLog = false;
    /**
     * Busy flag shared by the guarded operations; mAsyncOperation names the one that set it, for
     * the exception text.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Set by disposeWhenFinished while busy; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    private String mAsyncOperation = "";
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the open purchase flow, matched in handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        // The application context keeps the binding from holding the caller's activity.
        mContext = ctx.getApplicationContext();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Binds the Play billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared; calls made before a reconnect then hit the null
                // mService, and each operation turns that exception into an error result.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // ServiceConnection callbacks run on the main thread, so the setup listener does
                // too.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                int response;
                try {
                    // Checks in-app support for this app's package; a remote failure counts as
                    // IABHELPER_REMOTE_EXCEPTION.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                mSetupDone = true;
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused no connection callback will come, so the listener is told at
        // once, on the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Nulled so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service at once. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // mServiceConn is null after a failed bind or an earlier dispose, so unbindService runs at
        // most once per binding.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // A purchase result arriving after this is no longer taken, since handleActivityResult
        // needs the listener.
        mPurchaseListener = null;
    }

    /** Disposes once the running async operation, if any, has finished. */
    public void disposeWhenFinished() {
        // For example, during a consume this only sets the flag; the consume's flagEndAsync then
        // disposes before its listener runs.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /** Local prices of skus; the callback runs on the main thread. */
    public void querySkuDetailsAsync(final String itemType, final ArrayList<String> skus, final NutsGetSkuDetailsCallback callback) {
        // Unlike the other operations, this takes no busy flag, so it can overlap them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    // A null mService before setup throws here and, like a remote error, ends in
                    // onFail.
                    Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
                    int response = details.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        final List<SkuDetails> list = new ArrayList<SkuDetails>();
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            list.add(new SkuDetails(json));
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(list);
                            }
                        });
                        // Returning here keeps onFail from also being posted.
                        return;
                    }
                    error = "Error querying sku details (response " + response + ")";
                } catch (Exception e) {
                    error = "Error querying sku details: " + e;
                }
                final String message = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(message);
                    }
                });
            }
        }).start();
    }

    /** The in-app items the user owns. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Created before the thread starts, so finished hands over the same object the worker
        // filled.
        final Inventory inv = new Inventory();
        runAsync("refresh inventory", new Operation() {
            @Override
            public IabResult run() throws Exception {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                // The two lists are parallel: entry i of data is signed by entry i of signatures.
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                }
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            @Override
            public void finished(IabResult result) {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Opens the store's purchase screen for sku, with extraData as the developer payload. The
     * activity must forward its result to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The flag also stays set on success, until handleActivityResult clears it, so no other
        // guarded operation can start while the store screen is open.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so handleActivityResult can match its result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // An empty fill-in intent and zero flag masks leave the store's intent unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item (response " + response + ")");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase flow: " + e);
        }
        // Any failure before the screen opens clears the flag and reports at once, with a null
        // purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the purchase screen's result; false when requestCode is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false when no flow is open, such as a repeated result or one that arrives after
        // dispose.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The listener is taken and cleared first, so the same result cannot be handled twice.
        flagEndAsync();
        // RESULT_CANCELED gives -1005, and RESULT_OK with null data gives -1002; otherwise the
        // service's RESPONSE_CODE is used, or 0 when it is absent.
        int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED
                : data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // Only RESULT_OK with response 0 builds a purchase; purchase data that the Purchase
        // constructor rejects turns into -1002.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (Exception e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            // Another result code with response 0 is neither success nor cancel, so it becomes
            // -1006.
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        }
        logDebug("Purchase finished, response " + response);
        // purchase is non-null only on success, so the listener gets null on every failure.
        listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success"
                : response == IABHELPER_USER_CANCELLED ? "User canceled." : "Problem purchasing item (response " + response + ")"), purchase);
        return true;
    }

    /** Consumes an owned purchase, so that its item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("consume", new Operation() {
            @Override
            public IabResult run() throws Exception {
                // The purchase token names what is consumed; the service's code is passed on
                // unchanged.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            }

            @Override
            public void finished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Work for runAsync: run happens on the worker thread, and finished gets its result on the
     * main thread.
     */
    private interface Operation {
        IabResult run() throws Exception;

        void finished(IabResult result);
    }

    /** Runs operation on a background thread; finished runs on the main thread. */
    private void runAsync(final String name, final Operation operation) throws IabAsyncInProgressException {
        // Throws before any thread starts, so a refused operation leaves the running one
        // untouched.
        flagStartAsync(name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    result = operation.run();
                } catch (Exception e) {
                    // Any exception, including one from a null mService, becomes a -1001 result
                    // instead of ending the thread.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error in " + name + ": " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If disposeWhenFinished was called meanwhile, this disposes the helper
                        // before finished runs.
                        flagEndAsync();
                        operation.finished(finalResult);
                    }
                });
            }
        }).start();
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, starting a consume during a refresh of the inventory throws, naming both
        // operations.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    // Cleared before the listener runs, because listeners start the next operation.
    private void flagEndAsync() {
        mAsyncInProgress = false;
        // The request is cleared before dispose, so it is acted on only once.
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            dispose();
        }
    }

    private void logDebug(String msg) {
        // Debug lines are written only after enableDebugLogging(true).
        if (mDebugLog) Log.d(TAG, msg);
    }
}
