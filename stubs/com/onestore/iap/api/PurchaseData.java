// Stand-in for the ONE store IAP SDK's PurchaseData: a purchase as parsed from the store's purchase JSON.
package com.onestore.iap.api;

public class PurchaseData {
    private String productId;
    private String purchaseId;
    private String developerPayload;

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseData{productId=" + productId + ", purchaseId=" + purchaseId + ", developerPayload=" + developerPayload + "}";
    }
}
