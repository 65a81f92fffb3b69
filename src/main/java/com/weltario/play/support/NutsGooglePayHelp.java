/*
 * Drives an in-app purchase through IabHelper in this order: setup, an inventory query for an
 * unconsumed purchase of the configured product, the purchase flow, server verification through
 * NutsGameSDK.NotifyGoogle, and finally consumption and disposal. One static instance made by
 * getInstance is shared until dispose or disposes clears it together with the helper. The isBuys
 * flag picks purchase mode, where most failures finish the activity and report through the SDK pay
 * callback, or a quiet mode that only recovers lost orders. Callers must run initIabHelper before
 * queryAndConsume and forward activity results through handleActivityResult so the purchase flow
 * can complete.
 */
package com.weltario.play.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.weltario.play.bean.PayConfig;
import com.weltario.play.bean.PaySucessBean;
import com.weltario.play.bean.TrackingBean;
import com.weltario.play.bean.UserConfig;
import com.weltario.play.callback.JsonCallback;
import com.weltario.play.callback.NutsGetSkuDetailsCallback;
import com.weltario.play.db.DBManager;
import com.weltario.play.utils.Installations;
import com.weltario.play.utils.NutsGameUtils;
import com.weltario.play.utils.NutsSharePrefence;
import com.weltario.play.utils.NutsToast;
import com.weltario.play.utils.billing.IabHelper;
import com.weltario.play.utils.billing.IabResult;
import com.weltario.play.utils.billing.Inventory;
import com.weltario.play.utils.billing.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * <p>
 * 1.初始化——Check
 * 2.QueryInventory,检查是否有消耗的商品-补单机制
 * 3.如果没有，开始购买
 * 4.发送服务器交换商品
 * 5.交换成功后，开始consumeAsync消耗产品
 */

public class NutsGooglePayHelp {
    /**
     * Tag for the Log.d calls on setup success and server replies.
     */
    private final static String TAG = "NutsSDK_1.0";
    /**
     * Supplies the product reference id, used as the SKU, and the order id; the same config drives
     * every inventory check, purchase and lost-order lookup.
     */
    private  PayConfig mPayconfig;
    /**
     * Finished on most failures in purchase mode, and also used as the context for preferences,
     * dialogs and toasts.
     */
    private  Activity mActivity;
    /**
     * Set to null by dispose and disposes; the async callbacks check for null because disposal can
     * happen while an operation is still pending.
     */
    private  IabHelper mIabhelp;
    /**
     * True when the instance was created to make a purchase, false when it only checks for
     * unconsumed purchases.
     */
    private  boolean isBuys;
    /**
     * Set true only in the setup listener after a successful setup; queryAndConsume will not run
     * unless it is true.
     */
    public boolean isPaySucess = false;
    /**
     * Purchase found by the last inventory query in queryAndConsume, or null when there is none.
     */
    Purchase mPurchaseQuery;
    /**
     * List read from and written back to the "NutsOrderid" preference in buyProduct; map is the
     * entry appended to it.
     */
    List<Map<String,String>> lists;
    Map<String, String> map;
    /**
     * Stored by doConsume from the value resendOrder passes in.
     */
    private boolean needBuy=false;
    /**
     * Shared instance; cleared by dispose and disposes so that the next getInstance call builds a
     * new one.
     */
    static NutsGooglePayHelp mNutsGooglePayHelp ;

    /**
     * The arguments are used only when no instance is cached, so a later call with a different
     * PayConfig or isBuys value still returns the old object until it has been disposed.
     */
    public static NutsGooglePayHelp getInstance(Activity mActivity,
                PayConfig payconfig,boolean isBuys) {
        if (mNutsGooglePayHelp==null) {
            mNutsGooglePayHelp = new NutsGooglePayHelp(mActivity,payconfig,isBuys);
        }
        return mNutsGooglePayHelp;
    }

    /**
     * Creates the IabHelper but does not connect it; initIabHelper starts the connection.
     */
    public NutsGooglePayHelp(Activity mActivity,PayConfig payconfig,boolean isBuys) {
        this.mActivity  = mActivity;
        this.isBuys = isBuys;
        mIabhelp = new IabHelper(mActivity);
        mIabhelp.enableDebugLogging(true);//开启debug模式
        mPayconfig = payconfig;
    }

    /**
     * Reports the outcome of initIabHelper to its caller; onFail carries the setup error message.
     */
    public interface GooglePayCalback{
        public void onSucess();
        public void onFail(String errMsg);
    }

    /**
     * 初始化IabHelper
     * 调用支付接口前必须调用
     */
    public void initIabHelper(final GooglePayCalback googlePayCalback){
        NutsLogger.d("Google支付初始化");

        try {
            // If setup has already finished, success is reported at once without reconnecting, and
            // isPaySucess keeps whatever value it already had.
            if (mIabhelp.mSetupDone) {
            	googlePayCalback.onSucess();
                return;
            }

            //开始链接谷歌商店
            mIabhelp.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    // On setup failure in purchase mode, the activity closes and the SDK pay
                    // callback is told, and then the caller's callback also receives onFail.
                    if (result.isFailure()) {
                        isPaySucess = false;
                        NutsLogger.d("Google支付初始化失败" + result.getMessage());
                        if (isBuys) {
                            mActivity.finish();
                            if (NutsGameSDK.getNutsPayCallback() != null) {
                                NutsGameSDK.getNutsPayCallback().onFail("Google支付初始化失败:" + result.getMessage());
                            }
                        }
                        googlePayCalback.onFail("IabSetup failed:" + result.getMessage());
                        return;
                    }

                    if (mIabhelp == null) {
                        //消耗商品时回会mIabhelp==null
                        if (isBuys) {
                            mActivity.finish();
                        }
                        return;
                    }

                    // This is the only place where isPaySucess becomes true.
                    if (result.isSuccess()) {
                        Log.d(TAG, "Google支付初始化成功");
                        isPaySucess = true;
                        googlePayCalback.onSucess();
                    }
                }
            });
        } catch (Exception e) {
            //如果初始化失败关闭当前页面
            if (isBuys) {
                // startSetup threw synchronously; here only isPaySucess is cleared and the
                // purchase-mode cleanup runs, and googlePayCalback is not called.
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail("Google支付初始化失败:" + e.getMessage());
                }
            }
            NutsLogger.d("Google支付初始化失败" + e.getMessage());
            isPaySucess = false;
        }

    }


    /**
     * 查询谷歌本地商品价格-货币类型
     */
    public void queryLocalPrice(final String skuType, final ArrayList<String> skuList, final NutsGetSkuDetailsCallback callback) {
        // Checks run in order: with a null callback there is nothing to report to, so it only
        // prints; a null helper or an empty SKU list is reported through callback.onFail.
        try {
            // 查询商品信息及货币类型
            if(callback==null){
                System.out.println("NutsGetSkuDetailsCallback is null.");
                return;
            }
            if(mIabhelp == null){
                callback.onFail("mIabhelp == null");
                return;
            }

            if(skuList == null || skuList.size() == 0){
                callback.onFail("skuList == null or skuList.size() == 0");
                return;
            }


            // Runs setup first when needed, then queries; the SKU details or error come back to
            // the same callback from querySkuDetailsAsync.
            if(!mIabhelp.isSetupDone()){
                // 尚未初始化，先初始化再查询
                initIabHelper(new GooglePayCalback() {
                    @Override
                    public void onSucess() {
                        mIabhelp.querySkuDetailsAsync(skuType, skuList, callback);
                    }

                    @Override
                    public void onFail(String errMsg) {
                    	callback.onFail(errMsg);
                    }
                });
            }else{
                mIabhelp.querySkuDetailsAsync(skuType, skuList, callback);
            }
        } catch(Exception e) {
            // Exceptions are only printed here, and the callback is not notified.
            e.printStackTrace();
        }
    }


    /**
     * 查询未消耗商品
     * 先检查没有未消耗的商品，再开始购买
     */
    public void queryAndConsume() {

        // Needs a successful setup on this instance first; in purchase mode the activity closes
        // and the pay callback gets a failure.
        if (!isPaySucess) {
            if (isBuys) {
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail("Google支付初始化失败");
                }
            }
            return;
        }

        if (mIabhelp == null) {
            if (isBuys) {
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail("Google支付初始化:mIabhelp== null");
                }
            }
            //购买后，如果mIabhelp被销毁，直接关闭当前页面
            return;
        }

        try {

            // The helper's own setup flag is checked too, and a failure here goes to the pay
            // callback in either mode without finishing the activity.
            if (!mIabhelp.mSetupDone) {
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail("Google支付初始化不成功");
                }
                return;
            }

            //异步查询
            mIabhelp.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final IabResult result,
                                                     final Inventory inventory) {

                    // A null inventory ends the query with no callback and without finishing the
                    // activity.
                    if (inventory == null) return;

                    Log.d(getClass().getSimpleName(), "查询完成" + result.getMessage());
                    Log.d(getClass().getSimpleName(), "是否是购买" + isBuys);

                    if (mIabhelp == null) {
                        //消耗商品时回会mIabhelp==null
                        if (isBuys) {
                            mActivity.finish();
                            if (NutsGameSDK.getNutsPayCallback() != null) {
                                NutsGameSDK.getNutsPayCallback().onFail(result.getMessage());
                            }
                        }
                        return;
                    }

                    if (result.isFailure()) {
                        if (isBuys) {
                            mActivity.finish();
                            if (NutsGameSDK.getNutsPayCallback() != null) {
                                NutsGameSDK.getNutsPayCallback().onFail(result.getMessage());
                            }
                        }
                        return;
                    }

                    // In purchase mode, an owned purchase of the configured product counts as a
                    // lost order; for example, if the reference id is still owned from an earlier
                    // payment, it is verified instead of bought again. In quiet mode getPurchase
                    // is used directly and gives null when the product is absent.
                    if (isBuys) {
                        if (mPayconfig != null && inventory.hasPurchase(mPayconfig.getReferenceId())) {
                            mPurchaseQuery = inventory.getPurchase(mPayconfig.getReferenceId());
                            Log.e("GooglePay", "有丢单，触发补单机制" + (mPayconfig == null ? "" : mPayconfig.getReferenceId()));
                        } else {
                            mPurchaseQuery = null;
                        }
                    } else {
                        if (mPayconfig != null) {
                            mPurchaseQuery = inventory.getPurchase(mPayconfig.getReferenceId());
                        }
                    }

                    Log.d(getClass().getName(), "mPurchaseQuery" + mPurchaseQuery);
                    // When a purchase was found, its reference id is saved under "ReferenceId" and
                    // it goes to server verification; otherwise purchase mode starts buyProduct
                    // and quiet mode stops.
                    if (mPurchaseQuery != null) {
                        try {
                            SharedPreferencesUtils.setParam(mActivity, "ReferenceId", mPayconfig.getReferenceId());
                            Log.d(getClass().getSimpleName(), "有消耗,开始验证");
                            doResult(mPurchaseQuery);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (isBuys) {
                                Log.d(getClass().getSimpleName(), "消耗的商品过程异常");
                                if (NutsGameSDK.getNutsPayCallback() != null) {
                                    NutsGameSDK.getNutsPayCallback().onFail("消耗的商品过程异常");
                                }
                            }
                        }
                    } else {
                        Log.d(getClass().getSimpleName(), "没有消耗的商品");
                        if (isBuys) {
                            Log.d(getClass().getSimpleName(), "没有消耗的商品，可以购买");
                            buyProduct();
                        } else {
                            Log.d(getClass().getSimpleName(), "没有消耗的商品，没有掉单");
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Another IabHelper async operation is running, so the query could not start.
            e.printStackTrace();
            if (isBuys) {
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail(e.getMessage());
                }
            }
            NutsLogger.d("查询异常");
        } catch (Exception e) {
            // Other exceptions are only printed and nothing is reported.
            e.printStackTrace();

        }

    }

    /**
     * 开始购买
     */
    public void buyProduct() {
        try {
        	
        	// Appends an entry whose "orderid" key holds the config's reference id to the list
        	// stored under "NutsOrderid", then writes the whole list back.
        	lists=NutsSharePrefence.getInfo(mActivity, "NutsOrderid");
			map=new HashMap<String, String>();
			map.put("orderid", mPayconfig.getReferenceId());
        	lists.add(map);
        	NutsSharePrefence.saveInfo(mActivity, "NutsOrderid", lists);
        	
            DBManager.getInstance().getDao(PayConfig.class).newOrUpdate(mPayconfig);//将订单保存到数据库
            // The purchase flow is then launched with the reference id as SKU, request code 101
            // and the order id as extra data; the result returns through handleActivityResult to
            // mPurchaseFinishedListener.
            NutsLogger.d("GooglePay: 没有消耗的商品，开始购买:" + mPayconfig.getOrderid());

            //异步购买商品
            mIabhelp.launchPurchaseFlow(mActivity, mPayconfig.getReferenceId(), 101,
                    mPurchaseFinishedListener, mPayconfig.getOrderid());

        } catch (IabHelper.IabAsyncInProgressException e) {
            // The launch failed because another async operation was running, so the pay callback
            // is told and the activity closes.
            e.printStackTrace();
            if (NutsGameSDK.getNutsPayCallback() != null) {
                NutsGameSDK.getNutsPayCallback().onFail("buyProduct():" + e.getMessage());
            }
            mActivity.finish();
        } catch (Exception e) {

        }
    }

    //监听，购买成功后，开始验证
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // Receives the purchase-flow result and sends a successful purchase on to server
        // verification.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The helper was disposed during the flow, so the purchase is reported as failed and
            // the activity closes.
            if (mIabhelp == null) {
                NutsLogger.d("购买失败：mIabhelp == null");
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail("购买失败：mIabhelp == null");
                }
                return;
            }

            if (result.isFailure()) {

                // Response 7 is handled as an item that is already owned, as the failure message
                // says; the user is told to contact support and no consumption is tried here.
                if (result.getResponse() == 7) {
                    //该商品已拥有，尚未被消耗
                    NutsToast.getInstence().ToastShows(mActivity, "Please contact our customer service to solve this problem.");

                    if (NutsGameSDK.getNutsPayCallback() != null) {
                        NutsGameSDK.getNutsPayCallback().onFail("Item already owned.");
                    }
                    mActivity.finish();
                    return;
                }

                //用户自己取消了支付，直接回调cancel
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {

                    // A user cancellation goes to onCancel and not to onFail.
                    if (NutsGameSDK.getNutsPayCallback() != null) {
                        NutsGameSDK.getNutsPayCallback().onCancel();
                    }
                    mActivity.finish();
                    return;
                }

                // Any other failure message is sent to the server log, and the result of that call
                // is ignored before the failure is reported.
                if (NutsGameSDK.getInstance() != null) {
                    NutsGameSDK.getInstance().PushLog(new JsonCallback() {
                        @Override
                        public void onSuccess(String msg) {
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    }, result.getMessage());
                }
                NutsLogger.d("购买失败：result.isFailure():" + result.getMessage());
                mActivity.finish();
                if (NutsGameSDK.getNutsPayCallback() != null) {
                    NutsGameSDK.getNutsPayCallback().onFail(result.getMessage());
                }
                return;
            }

            // The exchange flag is set to false before verification; only a confirmed server reply
            // in NotifyGoogle or resendOrder sets it back to true.
            if (result.isSuccess()) {
                NutsSharePrefence nsp = new NutsSharePrefence(mActivity);
                nsp.saveBoolean(NutsConstant.exchange, false);
                NutsLogger.d("购买成功，开始执行消耗");
                //向商家发货
                //向服务器发送支付请求验证，验证成功后再消耗商品
                doResult(purchase);
            }
        }
    };

    //谷歌参数发送给服务器
    private void doResult(Purchase purchase) {
        // Only forwards to NotifyGoogle, which does the verification and then the consumption.
        NotifyGoogle(purchase);
    }

    /**
     * 补单机制，此方法在登录后执行
     */
    public void checkLostOrder() {
        // Runs only when the stored user "1" has a ticket and the helper exists with setup done;
        // otherwise it returns silently.
        try {
            UserConfig user_config = DBManager.getInstance().getDao(UserConfig.class).queryById("1");
            if (user_config == null || user_config.getTicket() == null) return;
            if (mIabhelp == null || mPayconfig == null) return;
            if (!mIabhelp.mSetupDone) return;

            mIabhelp.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    // Query failures are ignored; the lost order is looked for again on the next
                    // call.
                    if (mIabhelp == null || result == null) return;
                    if (result.isFailure()) {
                        return;
                    }
                    // Only the product in the current PayConfig is checked, and other unconsumed
                    // products are not looked at.
                    if (mPayconfig.getReferenceId() == null) return;

                    //是否含有该商品
                    if (inventory.hasPurchase(mPayconfig.getReferenceId())) {
                        //有未消耗的商品，重新提交到服务器
                        Purchase lostPurchase = inventory.getPurchase(mPayconfig.getReferenceId());
                        NutsLogger.e("登录后，检查并补发订单：lostPurchase---" + lostPurchase);
                        // The lost purchase is resubmitted with needBuy false, so no new purchase
                        // follows.
                        resendOrder(lostPurchase,false);
                    } else {
                        return;
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The query could not start because another async operation was running; it is only
            // printed.
            e.printStackTrace();
        } catch (Exception e) {
            NutsGameUtils.pushLog(e.getMessage()+e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 补单机制-重发订单
     *
     * @param purchase
     * @param needBuy  是否开启了开始执行购买
     */
    private void resendOrder(final Purchase purchase, final boolean needBuy) {
        // Serializes the purchase with Gson and posts it through NotifyGoogle; only code 1 with
        // data leads to tracking and consumption, and other codes or network failures are ignored,
        // so the purchase stays owned and can be found by a later check.
        try {
            String trackData = new Gson().toJson(purchase);
            NutsGameSDK.getInstance().NotifyGoogle(new JsonCallback() {
                @Override
                public void onSuccess(String msg) {
                    Log.d(TAG, "onSuccess: " + msg);
                    PaySucessBean pbean = (PaySucessBean) NutsGameUtils.getInstance().StringToBaen(msg, PaySucessBean.class);
                    // Code 1 with a data payload is treated as a verified order.
                    if (pbean.getCode() == 1 && pbean.getData() != null) {
                        Log.d(TAG, "补单成功");
                        NutsSharePrefence nsp = new NutsSharePrefence(mActivity);
                        nsp.saveBoolean(NutsConstant.exchange, true);
                        // Revenue tracking gets the server's value, currency and transaction id,
                        // each converted to a string.
                        NutsGameSDK.NutsEventTracking(mActivity.getApplicationContext(), "NutsGooglePay", "af_revenue", "" + pbean.getData().getNutsValue(), "Pay_Currency", pbean.getData().getTradeCurrency(), "Pay_transactionId", pbean.getData().getTransactionId() + "");
                        Bundle bundle = new Bundle();
                        bundle.putString("PAY_NUTSVALUE", pbean.getData().getNutsValue() + "");
                        bundle.putString("PAY_CURRENCY", pbean.getData().getTradeCurrency());
                        bundle.putString("PAY_TRANSACTIONID", String.valueOf(pbean.getData().getTransactionId()));

                        // Logs a purchase event whose amount is the server's value, with currency
                        // and transaction id as parameters, then consumes the purchase.
                        AppEventsLogger fbLogger = AppEventsLogger.newLogger(mActivity.getApplicationContext());
                        Bundle fbParams = new Bundle();
                        fbParams.putString("fb_currency", pbean.getData().getTradeCurrency());
                        fbParams.putString("fb_content_type", "product");
                        fbParams.putString("fb_content_id", pbean.getData().getTransactionId() + "");
                        fbLogger.logEvent("fb_mobile_purchase", pbean.getData().getNutsValue(), fbParams);
                        //开始消耗商品
                        doConsume(purchase, needBuy);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                }
            }, trackData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消耗商品
     */
    private void doConsume(Purchase purchase, boolean needBuy) {
        try {
            // needBuy is stored before consumption starts.
            this.needBuy = needBuy;
            // The outcome arrives in mConsumeFinishedListener, which disposes the helper either
            // way.
            mIabhelp.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Consumption could not start because another operation was running; the purchase
            // stays owned.
            e.printStackTrace();
            if (NutsGameSDK.getNutsPayCallback() != null) {
                NutsGameSDK.getNutsPayCallback().onFail(
                        "Error consuming " + purchase.getOrderId() + ". Another async operation in progress.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //完成消耗商品的监听
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // The progress dialog is hidden only in purchase mode while the activity has window
            // focus.
            if (mActivity.hasWindowFocus() && isBuys) {
                NutsGameUtils.hideProgressDialog();
            }
            NutsLogger.d(purchase.toString());

            // Nothing more to do if the helper was already disposed.
            if (mIabhelp == null) return;

            // Both success and failure dispose, so an instance is finished once consumption ends
            // and getInstance builds a new one next time.
            if (result.isFailure()) {
                NutsLogger.d("消耗失败");
                dispose();
            }
            if (result.isSuccess()) {
                NutsLogger.d("消耗成功");
                dispose();
            }
        }
    };

    //谷歌商品发送给服务器,进行验证
    public void NotifyGoogle(final Purchase purchase) {

        // The whole Purchase is serialized with Gson and sent as trackData for server
        // verification.
        String trackData = new Gson().toJson(purchase);
        if (isBuys) {
            // The loading dialog is shown only in purchase mode when the activity has focus.
            if (mActivity.hasWindowFocus()) {
                NutsGameUtils.showProgrssDialog(mActivity, true, "Loading...");
            }
        }
        NutsGameSDK.getInstance().NotifyGoogle(new JsonCallback() {
            @Override
            public void onSuccess(String msg) {
                Log.d(TAG, "商品兑换成功，onSuccess: " + msg);
                PaySucessBean pbean = (PaySucessBean) NutsGameUtils.getInstance().StringToBaen(msg, PaySucessBean.class);
                // On code 1 with data, the "PAY" and exchange preferences are set and consumption
                // starts; since consumeAsync is asynchronous, tracking and onSuccess can reach the
                // game before consumption finishes.
                if (pbean.getCode() == 1 && pbean.getData() != null) {//验证成功
                    NutsSharePrefence nsp = new NutsSharePrefence(mActivity);
                    nsp.saveString("PAY", "PAY");
                    nsp.saveBoolean(NutsConstant.exchange, true);
                    try {
                        mIabhelp.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        // Consumption could not start, so the activity closes, but the tracking
                        // and success report below still run.
                        mActivity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Revenue tracking gets the server's value, currency and transaction id.
                    NutsGameSDK.NutsEventTracking(mActivity.getApplicationContext(),"NutsGooglePay","af_revenue",""+pbean.getData().getNutsValue(),"Pay_Currency",pbean.getData().getTradeCurrency(),"Pay_transactionId",pbean.getData().getTransactionId()+"");
                    // Records a separate success tracking event, built in Track_Sucess.
                    Track_Sucess();
	                Bundle bundle = new Bundle();
	                bundle.putString("PAY_NUTSVALUE", pbean.getData().getNutsValue()+"");
	                bundle.putString("PAY_CURRENCY", pbean.getData().getTradeCurrency());
	                bundle.putString("PAY_TRANSACTIONID", String.valueOf(pbean.getData().getTransactionId()));

	                AppEventsLogger fbLogger = AppEventsLogger.newLogger(mActivity.getApplicationContext());
	                Bundle fbParams = new Bundle();
	                fbParams.putString("fb_currency", pbean.getData().getTradeCurrency());
	                fbParams.putString("fb_content_type", "product");
	                fbParams.putString("fb_content_id", pbean.getData().getTransactionId()+"");
	                fbLogger.logEvent("fb_mobile_purchase", pbean.getData().getNutsValue(), fbParams);
                    // The game receives a bundle with the value, currency and transaction id under
                    // the PAY_ keys.
                    if (NutsGameSDK.getNutsPayCallback() != null) {
                        NutsGameSDK.getNutsPayCallback().onSuccess(bundle);
                    }
                    NutsGameUtils.hideProgressDialog();
                    // Shows the message with key "19" from the language config for 3 as its last
                    // argument.
                    NutsToast.getInstence().ToastShow(mActivity, NutsLangConfig.getInstance().findMessage("19"), 3);
                    if (isBuys) {
                        mActivity.finish();
                    }

                } else if(pbean.getCode() == -30){
                	// For code -30 the purchase is still consumed, so later inventory queries no
                	// longer find it; in purchase mode a failure with the server's message is
                	// reported as well.
                	try {
                        mIabhelp.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        mActivity.finish();
                        if (NutsGameSDK.getNutsPayCallback() != null) {
                            NutsGameSDK.getNutsPayCallback().onFail("User has paid------status_transaction_done,called consumeAsync:"+e.getMessage());
                        }
                    }
                	if (isBuys) {
                        mActivity.finish();
                        if (NutsGameSDK.getNutsPayCallback() != null) {
                            NutsGameSDK.getNutsPayCallback().onFail("User has paid------status_transaction_done,"+pbean.getMessage());
                        }
                    }
                } else {//验证失败
                    // For any other code, the helper is disposed without consuming, so the
                    // purchase stays owned and a later queryAndConsume or checkLostOrder can
                    // submit it again.
                    NutsGameUtils.hideProgressDialog();
                    if (isBuys) {
                        mActivity.finish();
                        if (NutsGameSDK.getNutsPayCallback() != null) {
                            NutsGameSDK.getNutsPayCallback().onFail("User has paid------resultCode:"+pbean.getCode() + ",resultMessage:" + pbean.getMessage());
                        }
                    }
                    dispose();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On a network failure the purchase is also left unconsumed and the helper is
                // disposed, so it can be resubmitted later.
                NutsGameUtils.hideProgressDialog();
                if (isBuys) {
                    mActivity.finish();
                    if (NutsGameSDK.getNutsPayCallback() != null) {
                        NutsGameSDK.getNutsPayCallback().onFail("User has paid,a network error occurred while requesting the Notify interface to the Nuts server.------"+e.getMessage());
                    }
                }
                dispose();
            }
        }, trackData);

    }


    /**
     * Builds a tracking event with a random UUID as action id, the installation id and the SDK
     * user id.
     */
    private void Track_Sucess() {
        TrackingBean bean = new TrackingBean();
        bean.setActionId(UUID.randomUUID().toString());
        // Milliseconds are divided by 1000 to get whole seconds, so 1700000000123 ms becomes
        // 1700000000.
        bean.setTime(System.currentTimeMillis() / 1000);
        bean.setMachineId(Installations.id(mActivity));
        bean.setUserid(NutsSDKConfig.getUserid());
        bean.setTrackData("null");
        bean.setAction("Track_Gogole_Pay_Success");
        NutsTracking.tracking(bean);
    }

    //释放mIabhelp
    public void dispose() {
        // disposeWhenFinished lets a pending async operation finish first; both the helper and the
        // shared instance are cleared, even when disposal throws.
        try {
            if (mIabhelp != null) {
                mIabhelp.disposeWhenFinished();
                mIabhelp = null;
                mNutsGooglePayHelp = null;
            }
        } catch (Exception e) {
            NutsLogger.w(e.toString());
            mIabhelp = null;
            mNutsGooglePayHelp = null;
        }
    }
    
    /**
     * Disposes the helper at once instead of waiting for pending operations, and then clears both
     * references the same way dispose does.
     */
    public void disposes() {
        try {
            if (mIabhelp != null) {
                mIabhelp.dispose();
                mIabhelp = null;
                mNutsGooglePayHelp = null;
            }
        } catch (Exception e) {
            NutsLogger.w(e.toString());
            mNutsGooglePayHelp = null;
            mIabhelp = null;
        }
    }

    /**
     * 将购买页面的onActivityResult结果转发给IabHelper
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped after disposal or before setup; otherwise IabHelper matches the
        // request code used in buyProduct and calls the purchase listener.
        if (mIabhelp == null) return;
        if (!mIabhelp.mSetupDone) return;
        mIabhelp.handleActivityResult(requestCode, resultCode, data);
    }


}
