/*
 * Drives the MPurchase billing bridge inside a Robolectric-built MainActivity and checks, through
 * EngineLog, which native callbacks it fires. The test IabHelper posts its query, purchase and
 * consume answers to the main looper, so each test idles that looper before asserting. One test
 * swaps in a helper subclass to reach the paid path. The last test feeds sign-in results through
 * MainActivity.onActivityResult.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.quanovia.myxoandroid.util.IabHelper;
import com.quanovia.myxoandroid.util.IabResult;
import com.quanovia.myxoandroid.util.Purchase;
import com.zenlemex.gsw.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MPurchaseTest {

    @Test
    public void productQueryGivesThePricesOfTheCatalogueSkus() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the log so the assertions below count only calls made after this point, not those
        // from activity start-up.
        ShadowLog.clear();
        // Forces MPurchase back into its uninitialised state so this first query takes the failure
        // path, whatever earlier tests left set.
        ReflectionHelpers.setStaticField(MPurchase.class, "sIsIABHelperInit", false);
        MPurchase.queryGooglePlayPurchaseProducts(new String[] {"coins_100"});
        assertEquals(List.of("queryProductsFailedNative()"), EngineLog.calls());

        MPurchase.initiaizeGooglePlayPurchase();
        // After init, the first query's answer is posted and waits on the looper. The second query
        // is expected to fail at once, which is why two failures come before the single success in
        // the log below.
        MPurchase.queryGooglePlayPurchaseProducts(new String[] {"coins_100", "no_such_sku", "remove_ads"});
        MPurchase.queryGooglePlayPurchaseProducts(new String[] {"coins_550"});
        ShadowLooper.idleMainLooper();
        // Only SKUs found in the store catalogue come back with their prices: no_such_sku is
        // dropped, leaving coins_100 at $0.99 and remove_ads at $1.99.
        assertEquals(List.of("queryProductsFailedNative()", "queryProductsFailedNative()",
                "onQueryProductsInfoNative([\"coins_100\", \"remove_ads\"], [\"$0.99\", \"$1.99\"])"),
                EngineLog.calls());

        IabHelper helper = MPurchase.sHelper;
        // Destroying the activity must dispose the helper and clear sHelper. The reference kept
        // above then refuses setup with IllegalStateException, as a disposed helper does.
        controller.pause().stop().destroy();
        assertNull(MPurchase.sHelper);
        assertThrows(IllegalStateException.class, () -> helper.startSetup(result -> { }));
    }

    @Test
    public void unpaidPurchaseFails() {
        Robolectric.setupActivity(MainActivity.class);
        MPurchase.initiaizeGooglePlayPurchase();
        ShadowLog.clear();
        // The helper answers a purchase as cancelled with no Purchase, so only the failure
        // callback fires once the looper runs.
        MPurchase.purchase("coins_100");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("paymentFailedNative()"), EngineLog.calls());
    }

    @Test
    public void paidPurchaseIsConsumedAndItsContentGiven() {
        Robolectric.setupActivity(MainActivity.class);
        MPurchase.initiaizeGooglePlayPurchase();
        final List<Purchase> consumed = new ArrayList<Purchase>();
        // Replaces the helper with one that reports a paid purchase synchronously. It also records
        // what MPurchase asks to consume before passing it on, so the consume answer still arrives
        // through the looper.
        MPurchase.sHelper = new IabHelper(MainActivity.mMainAct, "test") {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                    OnIabPurchaseFinishedListener listener, String extraData) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "paid by the test"), new Purchase(sku));
            }

            @Override
            public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
                consumed.addAll(purchases);
                super.consumeAsync(purchases, listener);
            }
        };

        ShadowLog.clear();
        MPurchase.purchase("coins_550");
        ShadowLooper.idleMainLooper();
        // This proves the paid SKU was handed to consumeAsync. The log must show payment success
        // before the content for the same SKU is given.
        assertEquals("coins_550", consumed.get(0).getSku());
        assertEquals(List.of("paymentSuccessNative(\"coins_550\")", "provideContentNative(\"coins_550\")"),
                EngineLog.calls());
    }

    @Test
    public void signInResultShowsTheFailureOrConnects() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MPurchase.initiaizeGooglePlayPurchase();

        // A cancelled sign-in result must show a dialog whose message is the signin_failure
        // string.
        activity.onActivityResult(MGameCenter.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.signin_failure),
                shadowOf(dialog).getMessage().toString());

        // A successful result must connect game services and open no new dialog, so the latest
        // dialog is still the failure one.
        activity.onActivityResult(MGameCenter.RC_SIGN_IN, Activity.RESULT_OK, null);
        assertTrue(EngineLog.messages("MYXO").contains("MGameCenter::connectGameServices"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
