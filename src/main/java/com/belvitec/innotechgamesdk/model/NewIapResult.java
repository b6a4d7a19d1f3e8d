/*
 * Lists the ONE store connection and purchase outcomes, each paired with a fixed English
 * description that getDescription returns.
 */
package com.belvitec.innotechgamesdk.model;

/**
 * ONE store connection and purchase states reported to the game.
 */
public enum NewIapResult {

    /**
     * The first three constants describe the payment client and its connection, and the rest
     * describe a payment result.
     */
    IAP_CLIENT_COLLECT_SUCCESS("Connected to the ONE store payment service."),
    IAP_CLIENT_COLLECT_FAILED("Could not connect to the ONE store payment service."),
    IAP_CLIENT_FAILED("The ONE store payment client is not ready."),
    RESULT_OK("Success."),
    RESULT_ERROR("The ONE store payment failed."),
    RESULT_SECURITY_ERROR("The ONE store payment was refused for security reasons."),
    RESULT_NEED_UPDATE("The ONE store service needs to be installed or updated."),
    RESULT_ITEM_NOT_OWNED("The item is not owned.");

    private final String description;

    NewIapResult(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
