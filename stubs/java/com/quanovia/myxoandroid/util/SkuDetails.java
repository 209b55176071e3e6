package com.quanovia.myxoandroid.util;

/**
 * Stand-in for the in-app billing helper's SkuDetails (billing is not rebuilt): a SKU's price.
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        this.mPrice = price;
    }

    public String getPrice() {
        return this.mPrice;
    }
}
