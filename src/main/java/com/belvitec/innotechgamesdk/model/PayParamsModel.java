/*
 * Plain mutable holder for one purchase request: the buying role; the product's id, description,
 * unit and count; the price and its currency; and the game's own order id. Every field keeps its
 * Java default, null or zero, until its setter is called.
 */
package com.belvitec.innotechgamesdk.model;

/**
 * What the game passes to pay: the product and the role that buys it.
 */
public class PayParamsModel {

    private String roleName;

    private String productUnit;

    /**
     * Stays 0 when setProductCount is never called, and nothing in this class checks that it is
     * positive.
     */
    private int productCount;

    /**
     * Held as a double, so a decimal price such as 0.1 is stored only approximately.
     */
    private double amount;

    private String currency;

    private String productId;

    private String productDesc;

    private String cp_orderid;// the game's own order id

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getCp_orderid() {
        return cp_orderid;
    }

    public void setCp_orderid(String cp_orderid) {
        this.cp_orderid = cp_orderid;
    }
}
