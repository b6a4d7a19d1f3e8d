package com.belvitec.innotechgamesdk.util;

/** For tests: an inventory holding the given purchases, as a query of the billing service would return it. */
public final class TestInventory {
    private TestInventory() {
    }

    public static Inventory of(Purchase... purchases) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : purchases) {
            inventory.addPurchase(purchase);
        }
        return inventory;
    }
}
