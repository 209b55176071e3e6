/*
 * Answers each billing call without a billing service. Setup finishes at once, while queries,
 * purchases and consumes are posted to the main looper. Every call but handleActivityResult is
 * refused once dispose has run.
 */
package com.quanovia.myxoandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing helper (billing is not rebuilt): a store that sells the
 * SKUs of stubs/store-catalogue.txt and answers unpaid. It opens no purchase screen and takes no
 * payment. Its asynchronous answers arrive on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Both arguments are ignored, unlike the real helper, which keeps the context and the public
     * key for binding and signature checks.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    private void checkNotDisposed() {
        if (this.mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // The real helper binds the billing service and reports later; here the listener runs
        // before startSetup returns.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        final List<String> skus = new ArrayList<String>(moreSkus);
        this.mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                if (querySkuDetails) {
                    try {
                        Map<String, String> prices = readCatalogue();
                        for (String sku : skus) {
                            if (prices.containsKey(sku)) {
                                inventory.addSkuDetails(sku, new SkuDetails(prices.get(sku)));
                            }
                        }
                    } catch (IOException e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                    }
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        this.mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                        "No payment was taken."), null);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        this.mHandler.post(new Runnable() {
            public void run() {
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * The stand-in opens no purchase screen, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The real helper returns true when the request code matches its purchase request; here it
        // is always false.
        return false;
    }

    public void dispose() {
        this.mDisposed = true;
    }

    private static Map<String, String> readCatalogue() throws IOException {
        Map<String, String> prices = new HashMap<String, String>();
        InputStream in = IabHelper.class.getResourceAsStream("/store-catalogue.txt");
        if (in == null) {
            throw new IOException("store-catalogue.txt is missing");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2 && !fields[0].startsWith("#")) {
                    prices.put(fields[0], fields[1]);
                }
            }
        } finally {
            reader.close();
        }
        return prices;
    }
}
