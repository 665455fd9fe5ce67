/*
 * In-memory catalogue of SkuDetails and Purchase objects. SkuDetails are keyed by product id and
 * Purchases by sku. Adding an entry under an existing key replaces the old one. The list getters
 * return fresh ArrayLists, so changing a returned list leaves the maps untouched.
 */
package com.galnotra.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SkuStore {
    Map<String, SkuDetails> skuDetails = new HashMap();
    Map<String, Purchase> purchases = new HashMap();

    /**
     * Package-private, so only classes in this package can create a store.
     */
    SkuStore() {
    }

    /**
     * Returns null for an unknown product id.
     */
    public SkuDetails getSkuDetails(String productId) {
        return this.skuDetails.get(productId);
    }

    public Purchase getPurchase(String p) {
        return this.purchases.get(p);
    }

    public boolean hasPurchase(String p) {
        return this.purchases.containsKey(p);
    }

    public boolean hasSku(String s) {
        return this.skuDetails.containsKey(s);
    }

    /**
     * Removing an id that is not present does nothing.
     */
    public void removePurchase(String p) {
        if (this.purchases.containsKey(p)) {
            this.purchases.remove(p);
        }

    }

    public List<String> getPurchaseIds() {
        return new ArrayList(this.purchases.keySet());
    }

    /**
     * Collects the skus, which are also the map keys, of purchases whose getItemType equals type.
     * The order follows HashMap iteration and is unspecified.
     */
    public List<String> listPurchaseIdsByType(String type) {
        List<String> ls = new ArrayList();
        Iterator<Purchase> iterator = this.purchases.values().iterator();

        while(iterator.hasNext()) {
            Purchase p = iterator.next();
            if (p.getItemType().equals(type)) {
                ls.add(p.getSku());
            }
        }

        return ls;
    }

    public List<Purchase> getPurchases() {
        return new ArrayList(this.purchases.values());
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        this.skuDetails.put(skuDetails.getProductId(), skuDetails);
    }

    public void addPurchase(Purchase purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }
}
