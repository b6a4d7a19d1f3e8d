/*
 * Holds one purchase as a Sugar ORM record, so it can be saved and read back later. The map
 * constructor copies the keys orderid, partner_orderid, purchase_data and data_signature, and the
 * getters read them back.
 */
package com.belvitec.innotechgamesdk.model;

import com.orm.SugarRecord;

import java.util.Map;

/**
 * A Google Play purchase whose report to the server is still owed.
 */
public class FillOrdersModel extends SugarRecord {

    private String orderid;

    private String partner_orderid;

    private String purchase_data;

    private String data_signature;

    /**
     * Sugar ORM needs a no-argument constructor to build the rows it loads.
     */
    public FillOrdersModel() {
    }

    /**
     * A key missing from the map leaves its field null. Only the four values are stored, not the
     * map.
     */
    public FillOrdersModel(Map<String, String> map) {
        this.orderid = map.get("orderid");
        this.partner_orderid = map.get("partner_orderid");
        this.purchase_data = map.get("purchase_data");
        this.data_signature = map.get("data_signature");
    }

    public String getOrderid() {
        return orderid;
    }

    public String getPartner_orderid() {
        return partner_orderid;
    }

    public String getPurchase_data() {
        return purchase_data;
    }

    public String getData_signature() {
        return data_signature;
    }
}
