package com.quanovia.myxoandroid.util;

/**
 * Stand-in for the in-app billing helper's Purchase (billing is not rebuilt): a paid SKU. The
 * stand-in store takes no payment, so it never makes one.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        this.mSku = sku;
    }

    public String getSku() {
        return this.mSku;
    }
}
