/*
 * Stand-in for com.android.billingclient.api.SkuDetails of Google Play Billing 4.0.0
 * (com.android.billingclient:billing; it binds to the Play Store service, which is not here).
 * Like the library it wraps the store's JSON; the stand-in BillingClient builds that JSON from the
 * SKU id asked for (there is no catalogue). The app passes it on to BillingFlowParams.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
