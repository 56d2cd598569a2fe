// Stand-in for the Play Billing library (4.x API) and for the Play Store's billing service behind
// it, which can't run here. Only the members that GooglePlayPay calls. Product details come from
// skus.json beside this file, the Play Console's part; owned purchases live in this client. Every
// answer is posted later on the main looper, as Play does. It never takes payment by itself: a
// launched flow reports USER_CANCELED unless code among the tests has set paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The catalog, read once from skus.json. */
    private static final List<SkuDetails> CATALOG = catalog();

    /** Only code among the tests sets this; then a launched flow buys the product. */
    static boolean paid = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = answer(BillingResponseCode.OK);
        final List<SkuDetails> found = new ArrayList<>();
        if (ready) {
            for (SkuDetails details : CATALOG) {
                if (params.skus.contains(details.getSku()) && details.parsed.optString("type").equals(params.type)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = answer(BillingResponseCode.OK);
        final List<Purchase> purchases = ready ? new ArrayList<>(owned) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (!ready || CATALOG.stream().noneMatch(details -> details.getSku().equals(sku))) {
            return answer(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (paid) {
            final Purchase purchase = buy(sku, params.obfuscatedAccountId);
            owned.add(purchase);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean consumed = ready && owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        final BillingResult result = answer(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The code a ready client answers with; a client that is not ready is disconnected. */
    private BillingResult answer(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static List<SkuDetails> catalog() {
        try (InputStream in = BillingClient.class.getResourceAsStream("skus.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<SkuDetails> catalog = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                catalog.add(new SkuDetails(products.getJSONObject(i).toString()));
            }
            return catalog;
        } catch (Exception e) {
            throw new IllegalStateException("skus.json", e);
        }
    }

    /** A purchase as Play reports it, signed here with a digest of its JSON. */
    private static Purchase buy(String sku, String obfuscatedAccountId) {
        try {
            String json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
