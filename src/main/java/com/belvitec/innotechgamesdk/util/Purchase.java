/*
 * Holds one purchase reported by the billing service. The constructor parses the JSON once into
 * the read-only fields and keeps the raw text and its signature beside them. IabHelper builds
 * these objects, and Inventory keys them by sku.
 */
package com.belvitec.innotechgamesdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the fields read from its JSON, the JSON itself
 * (sent on to the server) and its signature.
 */
public class Purchase {

    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Kept exactly as received, because the signature is checked over the raw text and would
        // not match a re-serialised copy.
        this.originalJson = jsonPurchaseInfo;
        // Malformed text throws JSONException, which IabHelper turns into a bad-response result. A
        // missing field comes back from optString as an empty string, not null, so an absent
        // purchaseToken reads as empty.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
        this.token = json.optString("purchaseToken");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Shows the item type and the whole raw JSON, token included.
     */
    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
