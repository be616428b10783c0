/*
 * Stand-in for com.android.billingclient.api.BillingClient of Google Play Billing 4.0.0
 * (com.android.billingclient:billing; it binds to the Play Store service, which is not here).
 * Only the members the app calls. startConnection always succeeds. querySkuDetailsAsync answers
 * SkuDetails built from each SKU id asked for (title = id, price = the first number in the id).
 * launchBillingFlow answers USER_CANCELED through the PurchasesUpdatedListener, unless a test has
 * called setNextPurchaseForTest for that SKU: then that purchase is made (or ITEM_ALREADY_OWNED if
 * the SKU is still owned and not consumed). queryPurchases returns only purchases made that way;
 * consumeAsync and acknowledgePurchase answer OK for their tokens, ITEM_NOT_OWNED otherwise.
 * Purchases are kept per process, like the Play Store account they stand for. Every callback is
 * posted to the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchase JSON by token, in purchase order: the stand-in's Play account. Guarded by itself. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<>();
    private static String nextPurchaseSku;
    private static String nextPurchaseToken;
    private static int orderCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub, whereas the library keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook (not in the library): the next launchBillingFlow for sku completes as a purchase
     * with this purchase token instead of being cancelled. Only tests call it.
     */
    public static void setNextPurchaseForTest(String sku, String purchaseToken) {
        synchronized (OWNED) {
            nextPurchaseSku = sku;
            nextPurchaseToken = purchaseToken;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always reports OK a main-thread turn later, and nothing ever calls
        // onBillingServiceDisconnected; the library reports the real bind result and calls that
        // method when the service drops.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * This only clears the ready flag, so later calls answer SERVICE_DISCONNECTED; there is no
     * service to unbind, unlike in the library.
     */
    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (OWNED) {
            for (JSONObject json : OWNED.values()) {
                if (skuType.equals(json.optString("type"))) {
                    purchases.add(toPurchase(json));
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // There is no catalogue: the price comes from the first number in the SKU id, so
            // "coins_2.5" becomes "$2.5" with 2500000 micros, and an id with no digits costs "$0".
            Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(sku);
            String amount = number.find() ? number.group() : "0";
            try {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("title", sku)
                        .put("description", sku)
                        .put("price", "$" + amount)
                        .put("price_amount_micros", (long) (Double.parseDouble(amount) * 1_000_000))
                        .put("price_currency_code", "USD");
                details.add(new SkuDetails(json.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Returns OK once the (invisible) purchase screen is "shown"; the outcome goes to the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        String sku = params.skuDetails.getSku();
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (OWNED) {
            if (!sku.equals(nextPurchaseSku)) {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled");
            } else if (findOwned(sku) != null) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            } else {
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", ++orderCount))
                            .put("packageName", activity.getPackageName())
                            .put("productId", sku)
                            .put("type", params.skuDetails.getType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", nextPurchaseToken)
                            .put("acknowledged", false);
                    OWNED.put(nextPurchaseToken, json);
                    purchases = new ArrayList<>();
                    purchases.add(toPurchase(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                nextPurchaseSku = null;
                nextPurchaseToken = null;
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        final List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, updated));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult outcome;
        synchronized (OWNED) {
            if (!ready) {
                outcome = disconnected();
            } else if (OWNED.remove(token) != null) {
                outcome = result(BillingResponseCode.OK, "");
            } else {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(outcome, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult outcome;
        synchronized (OWNED) {
            JSONObject json = OWNED.get(params.getPurchaseToken());
            if (!ready) {
                outcome = disconnected();
            } else if (json != null) {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                outcome = result(BillingResponseCode.OK, "");
            } else {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    private static JSONObject findOwned(String sku) {
        for (JSONObject json : OWNED.values()) {
            if (sku.equals(json.optString("productId"))) {
                return json;
            }
        }
        return null;
    }

    /** The JSON as the store would send it (without the stand-in's "type" key), signed by its digest. */
    private static Purchase toPurchase(JSONObject stored) {
        try {
            JSONObject json = new JSONObject(stored.toString());
            json.remove("type");
            String text = json.toString();
            // The signature is the Base64 SHA-256 digest of the JSON, not an RSA signature like
            // the Play Store's, so checking it against the app's Play public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
