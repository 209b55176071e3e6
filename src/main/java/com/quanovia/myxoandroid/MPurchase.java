/*
 * Bridges in-app billing through IabHelper to native callbacks. init and then
 * initiaizeGooglePlayPurchase must run first; the second checks Play services and starts helper
 * setup, and sIsIABHelperInit becomes true only when the setup callback succeeds. Queries and
 * purchases report a query failure while another billing operation is running or setup has not
 * succeeded. Otherwise they post work to the UI thread, which sets sIsAsyncInProgress and calls
 * the helper, and the listener clears the flag and reports to native code. Owned items found by a
 * query, and each completed purchase, are consumed at once.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quanovia.myxoandroid.util.IabHelper;
import com.quanovia.myxoandroid.util.IabResult;
import com.quanovia.myxoandroid.util.Inventory;
import com.quanovia.myxoandroid.util.Purchase;
import com.quanovia.myxoandroid.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class MPurchase {
	////////////////////////////Static properties
	private static Context mContext;
	/**
	 * False until the setup callback reports success, and it stays false when Play services are
	 * unavailable.
	 */
	private static boolean sIsIABHelperInit;

    /**
     * Allows one helper operation at a time; it is set on the UI thread just before the async call
     * and cleared first thing in each listener.
     */
    static boolean sIsAsyncInProgress = false;
	/**
	 * Never cleared, so later queries also include IDs requested earlier, duplicates included.
	 */
	public static List<String> sProductsSkuList;
	static IabHelper sHelper;
	static String TAG = "MYXO";

	
	///////////////////////static function
	public static void init(final Context c){
		Log.d(TAG, "MPurchase::init()");
		mContext = c;
		sProductsSkuList = new ArrayList<String>();
		sIsAsyncInProgress = false;
	}
	
	public static void initiaizeGooglePlayPurchase(){
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// When services are unavailable, no helper is created and purchases stay disabled.
		if(result != ConnectionResult.SUCCESS){
			sIsIABHelperInit = false;
		}else{
			String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2Gv0pOZo7FVEWKITUxHD9dYUMz8LBlpsdtxuQOSzmGhN8tyHAv9FnoXedKw0udx9vIMZRYYFkW3e6iiMrxD9dRWfWRQyMFnJi/l0WT7dcqP29yG77G9lH0K/G6+ap+jJCcLoCueSwxeiKVgflLU+7u6fo05xSmeH7SbF+8/PYV8LDYmZw3+ms27PsM4kUY2PomYajGW6b/H+GEFKn6gtU38+1wn8myT1kpm1TUrcRF++9ALZNfwHLpXJYDpgm3i6EklZc0iZzgzMJqrY7uoCtDzD7KPBWxlQYekg9puquPxWG68ZsPbNpCK39KVjVVZ4cYCFlEcKTsMceJgSsD++SwIDAQAB";
			sHelper = new IabHelper(mContext , base64EncodedPublicKey);
	        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                	sIsIABHelperInit = false;
	                } else{
	                	sIsIABHelperInit = true;
	                }
	            }
	        });
		}
	}
	
	public static void releaseGooglePlayPurchase(){
		if(sHelper != null){
			sHelper.dispose();
		}
		sHelper = null;
	}
	
	
	
	public static void queryGooglePlayPurchaseProducts(String[] productIDs){	
		// A busy state fails immediately; nothing is queued.
		if(sIsAsyncInProgress){
			queryProductsFailedNative();
			return;
		}
		
		if(sIsIABHelperInit == false){
			queryProductsFailedNative();
			return;
		}
		
		// IDs are appended to the shared list, not substituted for it.
		for(String productID : productIDs){
			sProductsSkuList.add(productID);
		}
		
		// The helper call runs on the UI thread, and this method returns before any result.
		MainActivity.mMainAct.runOnUiThread(new Runnable() {
		    public void run() {
				IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
				    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				    	sIsAsyncInProgress = false;
				    	if(result.isFailure()){
							queryProductsFailedNative();
				    	}else{
							List<Purchase> consumeList = new ArrayList<Purchase>();
							int numOfProducts = 0;
							// The first pass counts products that have details, to size the
							// arrays; the second fills them, so the arrays are parallel with no
							// gaps. With [a,b,c] and details only for a and c, both arrays have
							// length 2 and hold a and c in that order.
							for(String productID : sProductsSkuList){
								if(inventory.hasDetails(productID)){
									numOfProducts++;
								}
								
								// Owned items are collected whether or not details came back, and
								// they are consumed below.
								if(inventory.hasPurchase(productID)){
									consumeList.add(inventory.getPurchase(productID));
								}
							}
							
							final String[] localPrices = new String[numOfProducts];
							final String[] productIDs = new String[numOfProducts];
							int index = 0;
							for(String productID : sProductsSkuList){
								if(inventory.hasDetails(productID)){
									SkuDetails detail = inventory.getSkuDetails(productID);
									productIDs[index] = productID;
									localPrices[index] = detail.getPrice();
									index++;
								}
							}
							// Consumption is started before the native layer hears the product
							// info.
							consumeGooglePlayPurchases(consumeList);
							onQueryProductsInfoNative(productIDs,localPrices);
				    	}
				    }
				};
				sIsAsyncInProgress = true;
			    // The first argument requests item details along with purchases; the listener
			    // reads them through hasDetails and getSkuDetails.
			    sHelper.queryInventoryAsync(true, sProductsSkuList, queryFinishedListener);
		    }
		});
	}


	
	public static void purchase(final String productID){
		if(sIsAsyncInProgress){
			// Refusals here report through the query-failure callback.
			queryProductsFailedNative();
			return;
		}
		

		if(sIsIABHelperInit == false){
			queryProductsFailedNative();
			return;
		}
		
		sProductsSkuList.add(productID);
		
		MainActivity.mMainAct.runOnUiThread(new Runnable() {
		    public void run() {
		    	// The same fixed payload string is sent with every purchase.
		    	String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
		    	
		    	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase){
						sIsAsyncInProgress = false;
						if (result.isFailure()) {
							// Handle error
							 Log.d(TAG, "Error purchasing: " + result);
							 paymentFailedNative();                        
							 return;
						}      
						else {
							// Consume goods
							List<Purchase> consumeList = new ArrayList<Purchase>();
							// The item is consumed before success is reported, and both native
							// calls receive the purchased SKU.
							consumeList.add(purchase);
							consumeGooglePlayPurchases(consumeList);
							paymentSuccessNative(purchase.getSku());
						    provideContentNative(purchase.getSku());
						}
					}
				};
				
				sIsAsyncInProgress = true;
			    // Request code 10000 identifies the purchase activity, and its result reaches the
			    // listener only once handleActivityResult passes it to the helper.
			    sHelper.launchPurchaseFlow(MainActivity.mMainAct, productID, 10000,purchaseFinishedListener, payload);
		    }
		});
	}
	
	public static void consumeGooglePlayPurchases(List<Purchase> consumeList){
        // An empty list returns without calling the helper.
        if(consumeList.size() == 0){
        	return;
        }
        
        IabHelper.OnConsumeMultiFinishedListener consumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases,
					List<IabResult> results) {
				for(IabResult result : results){
					if(result.isFailure()){

					}
				}
			}
		};
        
       // Consumption runs asynchronously, and callers do not wait for it.
       sHelper.consumeAsync(consumeList, consumeFinishedListener);
    }
	
	public static boolean handleActivityResult(int HELPER_REQUEST_CODE , int resultCode, Intent data){
		// Returns whether the helper recognized and handled this activity result.
		return sHelper.handleActivityResult(HELPER_REQUEST_CODE , resultCode, data);
	}

	


	/**
	 * Called from the billing listeners on the UI thread.
	 */
	public static native void onQueryProductsInfoNative(String[] productIDs ,  String[] localPrices);
	public static native void queryProductsFailedNative();
	public static native void provideContentNative(String productID);
	public static native void paymentSuccessNative(String productID);
	public static native void paymentFailedNative();
	public static native void restorePurchaseNative(String productID);
}
