package com.brivovia.payment.sdk.billing.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds SKU details keyed by product ID and purchases keyed by SKU. A purchase's "id" throughout
 * this class is its SKU, so there is at most one purchase per SKU.
 */
public class BillingInventory {

    /** Map to store details of all of the SKUs in the inventory, by product ID*/
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();

    /** Map to store all of the past and present purchases by SKU*/
    Map<String, BillingPurchase> purchaseMap = new HashMap<String, BillingPurchase>();

    BillingInventory() {
    }

    /** Returns the SkuDetails for a particular SKU ID if they are available.
     * @param sku The product ID to fetch details for
     * @return The {@link SkuDetails} for the give SKU ID or null if the SKU details are not
     * available
     */
    public SkuDetails getSkuDetails(String sku){
        return skuDetailsMap.get(sku);
    }

    /**
     * @return A list of the IDs of all the purchases that have been stored in the
     * inventory
     */
    List<String> getPurchaseIds() {
        // Returns a copy of the keys, so callers can change the list without touching the
        // inventory. Order follows the HashMap and is not stable.
        return new ArrayList<String>(purchaseMap.keySet());
    }

    /** Add a new {@link BillingPurchase} to the inventory
     * @param p the purchase to add to the inventory.
     */
    void addPurchase(BillingPurchase p){
        // Keyed by SKU, so adding a second purchase for the same SKU replaces the first.
        purchaseMap.put(p.getSku(), p);
    }

    /** Add a new {@link SkuDetails} to the inventory
     * @param d The SkuDetails to add to the inventory.
     */
    void addSkuDetails(SkuDetails d){
        skuDetailsMap.put(d.getProductId(), d);
    }

    /** Gets a {@link BillingPurchase} if it is in the inventory.
     * @param id of the {@link BillingPurchase} to retrieve
     * @return The {@link BillingPurchase} or null if it is not in the inventory.
     */
    public BillingPurchase getPurchase(String id) {
        return purchaseMap.get(id);
    }

    /**
     * @return the complete list of {@link BillingPurchase}s in the inventory
     */
    List<BillingPurchase> getPurchases() {
        return new ArrayList<BillingPurchase>(purchaseMap.values());
    }

    /** Tests whether a particular {@link BillingPurchase} exists in the inventory
     * @param id The id of the {@link BillingPurchase} to test
     * @return true if the {@link BillingPurchase} is the inventory
     */
    public boolean hasPurchase(String id) {
        return purchaseMap.containsKey(id);
    }

    /** Tests whether a particular {@link SkuDetails} exists in the inventory.
     * @param sku The SKU to test
     * @return true if the {@link SkuDetails}, for the give SKU ID, is in the inventory
     */
    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    /** Removes the purchase for a particular id from the inventory.
     * @param id the ID for the purchase to remove
     */
    public void removePurchase(String id) {
        // Removing an id that is not present does nothing.
        if (purchaseMap.containsKey(id))
            purchaseMap.remove(id);
    }

    /** Gets all of the {@link BillingPurchase} for a particular purchase type.
     * @param type The type of the {@link BillingPurchase} to retrieve.
     * @return A list of the IDs of the purchases of that type held in the inventory.
     */
    List<String> getPurchaseIdsByType(String type) {
        // The result holds SKUs, not order IDs, because purchases are keyed by SKU.
        List<String> types = new ArrayList<String>();
        for (BillingPurchase p: purchaseMap.values()) {
            // The match is exact and case-sensitive. An unknown type yields an empty list, never
            // null.
            if (p.getItemType().equals(type))
                types.add(p.getSku());
        }
        return types;
    }

}
