// Stand-in for the ONE store IAP SDK's IapResult: why a call failed.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_ITEM_NOT_OWNED,
    IAP_ERROR_DATA_PARSING,
    IAP_ERROR_SIGNATURE_VERIFICATION
}
