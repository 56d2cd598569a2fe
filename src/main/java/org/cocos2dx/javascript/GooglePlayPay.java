/*
 * Wraps the Play Billing client in a lazily created singleton that loads one-time (INAPP) product
 * details, launches purchases, finds still-owned purchases and consumes them. The public static
 * entry points do their billing work on the activity's UI thread. They post each outcome to the GL
 * thread, where it goes as a JSON string to a GooglePlayManager handler through
 * Cocos2dxJavascriptJavaBridge.evalString. Product details fetched from the store are cached in
 * skuDetailsMap. The callback and product id of the purchase in flight stay in instance fields
 * until the billing listener reports. initWithActivity must run before any entry point, since each
 * one dereferences mActivity.
 */
package org.cocos2dx.javascript;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay {
    /**
     * Created on the first getInstance call and reused by every later call, including all the
     * static entry points.
     */
    private static GooglePlayPay mInstance;
    /**
     * Set only by initWithActivity. It serves as the billing client's context, launches billing
     * flows, and switches work between the UI and GL threads.
     */
    private AppActivity mActivity;

    private static int RC_REQUEST = 10001;

    /**
     * Stays null until initClient builds it, so every method that checks the connection needs
     * initWithActivity to have run first.
     */
    private BillingClient billingClient = null;
    /**
     * Product details keyed by product id, filled only by cacheSkuDetails. Entries are never
     * replaced or removed, so the first details fetched for an id are the ones reused.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Callback of the last billing flow that launched successfully. purchasesUpdatedListener takes
     * it and resets it to null, so each launch gets at most one answer.
     */
    private PurchaseCallback curPurchaseCallback = null;
    /**
     * Product id of that same flow, used to pick its purchase out of the updated list. It is not
     * cleared after use.
     */
    private String curSkuid = null;
    private static String PUBLIC_KEY = "";
    private static String TAG = "GooglePlayPay";

    /**
     * Creates the instance on first use without any locking, so it relies on being called from
     * code that does not race on this first call.
     */
    static GooglePlayPay getInstance() {
        if(mInstance == null) {
            mInstance = new GooglePlayPay();
        }

        return mInstance;
    }

    void initWithActivity(AppActivity activity){
        this.mActivity = activity;
        initClient();
    }

    /**
     * purchasesUpdatedListener is registered here because launchBillingFlow gives no outcome
     * itself; every result of a launched flow arrives there. The connection then starts at once.
     */
    void initClient() {
        billingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        checkClientConnection();
    }

    /**
     * Returns true only when the client is already connected. Otherwise it starts a connection
     * attempt and returns false at once, because the setup result arrives later and is only
     * logged. Callers map false to -100 or a null result, so a request made before the connection
     * is up fails, and a later call succeeds once it is ready.
     */
    boolean checkClientConnection() {
        // 是否已经链接
        if (billingClient.isReady()) {
            return true;
        }

        // 开始链接
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG,"gp server onBillingServiceDisconnected!!!!!!!!!!");
                }

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // 链接结果
                    dumpBillingResult(result, "onBillingSetupFinished");
                }
            });
        } catch (Exception e) {
            // A failure to start connecting is only logged; the method still returns false.
            Log.d(TAG, e.toString());
        }
        return false;
    }

    // 日志
    public void dumpBillingResult(BillingResult result, String from) {
        Log.d(TAG, from + "\nresponseCode: " + result.getResponseCode() + ", msg: " + result.getDebugMessage());
    }

    /**********************内部方法 start ************************/

    //////////////////////////// purchase start //////////////////////////
    public void purchase(String sku_id, String uniqueId, PurchaseCallback callback) {
        // 查询id对应商品详情
        queryOneSkuDetail(sku_id, new QuerySkuDetailCallback() {
            @Override
            public void onResult(SkuDetails skuDetails) {
                // The callback gets -3 when the store has no details for the id, -100 when not
                // connected, and -4 when the flow cannot start. After a launch, the listener
                // answers later with 0, -4 or -5.
                if (skuDetails == null) {
                    // 商品没有配置在gp后台
                    callback.onResult(-3, null, null);
                    return;
                }

                // 检查链接
                if (!checkClientConnection()) {
                    // 未知错误
                    callback.onResult(-100, null, null);
                    return;
                }

                // 申请支付
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(uniqueId)
                        .build();
                BillingResult result = billingClient.launchBillingFlow(mActivity, billingFlowParams);

                dumpBillingResult(result, "launchBillingFlow");
                // Only a successful launch records the id and callback. On failure the callback is
                // answered here, and the pending fields keep whatever they held before.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // 申请支付失败
                    callback.onResult(-4, null, null);
                } else {
                    // 申请支付成功，记录支付回调
                    curSkuid = sku_id;
                    curPurchaseCallback = callback;
                }
            }
        });
    }

    // 处理支付申请结果
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            dumpBillingResult(billingResult, "purchasesUpdated");

            // An update with no pending callback, such as one arriving after the first was
            // handled, is only logged.
            if (curPurchaseCallback == null) {
                Log.d(TAG, "no curPurchaseCallback");
                return;
            }
            // The callback is taken and cleared before any reply, so a repeated update cannot
            // answer it twice.
            PurchaseCallback purchaseCallback = curPurchaseCallback;
            curPurchaseCallback = null;

            // OK with a list that lacks curSkuid gives -4. Any non-OK code, a user cancel among
            // them, gives -5.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // ok
                Purchase purchase = fetchOnePurchase(list, curSkuid);
                if (purchase != null) {
                    purchaseCallback.onResult(0, purchase.getOriginalJson(), purchase.getSignature());
                } else {
                    // 获取订单失败
                    purchaseCallback.onResult(-4, null, null);
                }
            } else {
                // failed , return error
                purchaseCallback.onResult(-5, null, null);
            }
        }
    };
    //////////////////////////// purchase end //////////////////////////

    //////////////////////////// sku details start //////////////////////////
    private void queryOneSkuDetail(final String sku_id, final QuerySkuDetailCallback callback) {
        // A cache hit answers synchronously inside this call; a miss answers later from the store
        // query.
        if (skuDetailsMap.containsKey(sku_id)) {
            callback.onResult(skuDetailsMap.get(sku_id));
        } else {
            List<String> list = new ArrayList<>();
            list.add(sku_id);
            // This reads the cache rather than the returned list, relying on querySkuDetailList
            // caching before it calls back. A failed query and an id the store does not know both
            // answer null.
            querySkuDetailList(list, new QuerySkuDetailListCallback() {
                @Override
                public void onResult(List<SkuDetails> skuDetails) {
                    // skuDetails is not used
                    if (skuDetailsMap.containsKey(sku_id)) {
                        callback.onResult(skuDetailsMap.get(sku_id));
                    } else {
                        callback.onResult(null);
                    }
                }
            });
        }
    }

    private void querySkuDetailList(List<String> list, QuerySkuDetailListCallback callback) {
        Log.d(TAG, "querySkuDetailList" + list.toString());
        // When not connected, the callback gets null at once and no query is sent.
        if (!checkClientConnection()) {
            // 未知错误
            callback.onResult(null);
            return;
        }

        // Only one-time (INAPP) products are requested.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(list)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                dumpBillingResult(billingResult, "querySkuDetailsAsync");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // ok
                    cacheSkuDetails(list);
                    callback.onResult(list);
                } else {
                    // error
                    callback.onResult(null);
                }
            }
        });
    }

    private void cacheSkuDetails(List<SkuDetails> list) {
        for (SkuDetails detail: list) {
            // An id already cached keeps its first details, and later ones are ignored.
            if (!skuDetailsMap.containsKey(detail.getSku())) {
                skuDetailsMap.put(detail.getSku(), detail);
            }
        }
    }

    //////////////////////////// sku details end //////////////////////////

    //////////////////////////// query purchase start //////////////////////////
    public void queryPurchaseList(QueryPurchaseListCallback callback) {
        if (!checkClientConnection()) {
            // 未知错误
            callback.onResult(null);
            return;
        }
        // Answers the store's current INAPP purchases, or null when not connected or when the
        // result is not OK. With an OK result the list is passed on unchanged.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                dumpBillingResult(billingResult, "queryPurchasesAsync");

                if (list != null) {
                    Log.d(TAG, "purchases size:" + list.size());
                } else {
                    Log.d(TAG, "purchases is null!");
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // ok
                    callback.onResult(list);
                } else {
                    // error
                    callback.onResult(null);
                }
            }
        });
    }

    public void queryOnePurchase(String sku, QueryPurchaseCallback callback) {
        queryPurchaseList(new QueryPurchaseListCallback() {
            @Override
            public void onResult(List<Purchase> purchases) {
                // A failed purchase query gives a null list, which yields null just like no match,
                // so the caller cannot tell the two apart.
                callback.onResult(fetchOnePurchase(purchases, sku));
            }
        });
    }

    /**
     * Returns the first purchase whose product list contains skuId, or null for a null list or no
     * match. For example, purchases [P1 with [x], P2 with [y, z]] and skuId z give P2.
     */
    public Purchase fetchOnePurchase(List<Purchase> purchases, String skuId) {
        if (purchases == null) {
            return null;
        }

        for (Purchase purchase: purchases) {
            List<String> skus = purchase.getSkus();
            for (String sku: skus) {
                if (sku.equals(skuId)) {
                    return purchase;
                }
            }
        }
        return null;
    }
    //////////////////////////// query purchase end //////////////////////////

    //////////////////////////// consume start //////////////////////////
    // 手动消耗掉非持续性订阅，[消耗后，用户才能重新下单购买该商品]
    public void consume(Purchase purchase, ConsumeCallback callback) {
        // The callback gets -100 when not connected, 0 when the store confirms consumption, and -2
        // for any other store result.
        if (!checkClientConnection()) {
            // 未知错误
            callback.onResult(-100, null);
            return;
        }
        // Consumption is identified by the purchase token alone.
        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                dumpBillingResult(billingResult, "consumeAsync");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onResult(0, "consume success");
                } else {
                    callback.onResult(-2, "consume success");
                }
                // purchaseToken is not used
            }
        });
    }
    //////////////////////////// consume end //////////////////////////
    /**********************内部方法 end ************************/


    /**********************外部方法 start ************************/
    // activity 生命周期
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }

    // 外部请求（访问上面类里的public方法）
    public static boolean isInitedPay() {
        // Besides reporting readiness, a false answer here also starts a connection attempt.
        return GooglePlayPay.getInstance().checkClientConnection();
    }


    public static void loadProducts(String json) {
        Log.d(TAG, "loadProducts:" + json);
        // The request must be JSON like {"product_ids":["a","b"]}. A parse failure or a missing
        // array reports -1.
        GooglePlayPay.getInstance().mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject request = new JSONObject(json);
                    JSONArray productIds = request.getJSONArray("product_ids");
                    ArrayList<String> list = new ArrayList<>();
                    int len = productIds.length();
                    for (int i = 0; i < len; i ++) {
                        list.add(productIds.getString(i));
                    }
                    final GooglePlayPay gp = GooglePlayPay.getInstance();
                    // Owned purchases are fetched first so each product can carry its unfinished
                    // purchase. If that query fails, the list is null and fetchOnePurchase treats
                    // it as no purchases.
                    gp.queryPurchaseList(new QueryPurchaseListCallback() {
                        @Override
                        public void onResult(final List<Purchase> purchaseList) {
                            gp.querySkuDetailList(list, new QuerySkuDetailListCallback() {
                                @Override
                                public void onResult(List<SkuDetails> skuDetailsList) {
                                    // Reports -2 when the details query fails or the client is not
                                    // connected. Otherwise the result maps each returned id to its
                                    // store JSON. For ids "a" and "b" with "a" still owned,
                                    // products is
                                    // {"a":{...,"purchase":...,"signature":...},"b":{...}} with
                                    // code 0.
                                    if (skuDetailsList == null) {
                                        GooglePlayPay.loadProductsResult(-2, null);
                                    } else {
                                        JSONObject products = new JSONObject();
                                        for (SkuDetails detail: skuDetailsList) {
                                            try {
                                                String sku = detail.getSku();
                                                JSONObject jsonObject = new JSONObject(detail.getOriginalJson());
                                                Purchase purchase = gp.fetchOnePurchase(purchaseList, sku);
                                                if (purchase != null) {
                                                    // 有未完成订单进行回调
                                                    Log.d(TAG, "未完成订单purchase:" + purchase.getOriginalJson());
                                                    Log.d(TAG, "未完成订单signature:" + purchase.getSignature());
                                                    // base64
                                                    jsonObject.put("purchase", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT));
                                                    jsonObject.put("signature", Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT));
                                                }
                                                products.put(sku, jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                GooglePlayPay.loadProductsResult(-3, null);
                                                // The first product whose JSON fails aborts the
                                                // whole reply. It sends -3 once, with no products,
                                                // and skips the final code 0.
                                                return;
                                            }
                                        }
                                        GooglePlayPay.loadProductsResult(0, products);
                                    }
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    GooglePlayPay.loadProductsResult(-1, null);
                }

            }
        });
    }

    public static void loadProductsResult(final int code, final JSONObject products) {
        // A JSONException is only printed, and whatever params already hold is still sent.
        GooglePlayPay.getInstance().mActivity.runOnGLThread(new Runnable() {
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("code", code);
                    if (products != null) {
                        Log.d(TAG, products.toString());
                        params.put("products", products);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, params.toString());
                // JSON's backslash escapes are doubled so the JS string literal keeps them, and
                // apostrophes in product texts are escaped so they don't end the literal
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onLoadProducts('"+params.toString().replace("\\", "\\\\").replace("'", "\\'")+"');");
            }
        });
    }

    public static void pay(final String productId, String uniqueId) {
        Log.d(TAG, "pay productId:" + productId + " uniqueId" + uniqueId);
        GooglePlayPay.getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before buying, the product is looked up among the purchases the store still
                // lists as owned.
                GooglePlayPay.getInstance().queryOnePurchase(productId, new QueryPurchaseCallback() {
                    @Override
                    public void onResult(Purchase purchase) {
                        // An owned purchase is reported with code 0 and no new flow starts. A
                        // failed purchase query also ends up launching a new flow, since it yields
                        // null.
                        if (purchase != null) {
                            // 有未完成订单进行回调
                            GooglePlayPay.payResult(0, purchase.getOriginalJson(), purchase.getSignature());
                        } else {
                            // 之前不存在未完成的订单
                            GooglePlayPay.getInstance().purchase(productId, uniqueId, new PurchaseCallback() {
                                @Override
                                public void onResult(int code, String originalJson, String signature) {
                                    GooglePlayPay.payResult(code, originalJson, signature);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public static void payResult(final int code, final String purchase, final String signature) {
        // Runs on the GL thread, where the bridge evaluates the callback script.
        GooglePlayPay.getInstance().mActivity.runOnGLThread(new Runnable() {
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("code", code);
                    if (purchase != null) {
                        Log.d(TAG, purchase);
                        // Both values are Base64 encoded. For a null value, org.json's put with
                        // null leaves the key out of params.
                        params.put("purchase", Base64.encodeToString(purchase.getBytes(), Base64.DEFAULT));
                    } else {
                        params.put("purchase", purchase);
                    }

                    if (signature != null) {
                        Log.d(TAG, signature);
                        params.put("signature", Base64.encodeToString(signature.getBytes(), Base64.DEFAULT));
                    } else {
                        params.put("signature", signature);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, params.toString());
                // Base64.DEFAULT output contains line breaks, which JSONObject writes as \n
                // escapes. Doubling backslashes keeps those escapes intact inside the JS string
                // literal.
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onPayResult('"+params.toString().replace("\\", "\\\\")+"');");
            }
        });
    }

    public static void finishPay(String productId) {
        GooglePlayPay.getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Consumes the owned purchase for this id and reports the consume code. It reports
                // -3 when nothing matches or the purchase query failed.
                GooglePlayPay.getInstance().queryOnePurchase(productId, new GooglePlayPay.QueryPurchaseCallback() {
                    @Override
                    public void onResult(Purchase purchase) {
                        if (purchase != null) {
                            // 未完成订单手动消耗
                            GooglePlayPay.getInstance().consume(purchase, new ConsumeCallback() {
                                @Override
                                public void onResult(int code, String errMsg) {
                                    GooglePlayPay.finishPayResult(code);
                                }
                            });
                        } else {
                            GooglePlayPay.finishPayResult(-3);
                        }
                    }
                });
            }
        });
    }

    public static void finishPayResult(final int code) {
        GooglePlayPay.getInstance().mActivity.runOnGLThread(new Runnable() {
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    params.put("code", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, params.toString());
                // Params hold only an integer code, so no escaping is needed for the JS literal.
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onFinishPayResult('"+params.toString()+"');");
            }
        });
    }

    /**
     * Opens this app's store page, preferring the Play Store app through a market URI pinned to
     * its package.
     */
    public static void evalutationGooglePlay() {
        final AppActivity activity = GooglePlayPay.getInstance().mActivity;
        final String appPackageName = activity.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            intent.setPackage("com.android.vending");
            // resolveActivity checks that a handler exists before starting anything. If neither
            // the app nor an https handler resolves, nothing is opened.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                // 跳转浏览器指定apk下载页面
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);  //如果在应用商店找不到应用，则跳转系统内置浏览器，浏览apk在应用商店下载页面
                }
            }
        } catch (ActivityNotFoundException anfe) {
            // 没有Google play
        }
    }

    /**********************外部方法 end ************************/

    // 回调接口
    private interface QuerySkuDetailCallback {
        void onResult(SkuDetails skuDetails);
    }
    private interface QuerySkuDetailListCallback {
        void onResult(List<SkuDetails> skuDetailsList);
    }
    /**
     * Gets null when no owned purchase matches or when the purchase query failed.
     */
    public interface QueryPurchaseCallback {
        void onResult(Purchase purchase);
    }
    public interface QueryPurchaseListCallback {
        void onResult(List<Purchase> purchaseList);
    }
    /**
     * originalJson and signature are non-null only when code is 0; every error code passes nulls.
     */
    private interface PurchaseCallback {
        void onResult(int code, String originalJson, String signature);
    }
    private interface ConsumeCallback {
        void onResult(int code, String errMsg);
    }
}
