package com.synotra.LEGOgame.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
        mPurchaseMap.put(p.getSku(), p);
    }
}
