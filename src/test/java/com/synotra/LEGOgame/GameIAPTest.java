/*
 * Robolectric tests of GameIAP against an in-process fake InAppBillingService, bound through
 * shadowed package manager and bind-service entries. Each test builds GameActivity and creates the
 * fake store; init registers the store, calls FromNative_Init and idles the main looper so
 * connection callbacks and posted work finish before the checks. Purchases are completed by
 * calling the activity's onActivityResult with the request code of the last intent sender, the way
 * the buy screen returns. FromNative_Exit runs after each test.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.wb.goog.legobdc.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GameIAPTest {
    private GameActivity activity;
    private InAppBillingService store;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Creates and starts the fake store without binding it; its binder is handed out later in
        // bindStore.
        store = Robolectric.setupService(InAppBillingService.class);
    }

    @After
    public void exit() {
        // GameIAP is used through static calls, so disconnecting after each test keeps one test's
        // connection from carrying into the next.
        GameIAP.FromNative_Exit();
    }

    /** The host's part: Google Play's billing service answers the billing intent. */
    private void bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Without this entry the package manager lists no service for the billing intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // bindService for this intent then connects straight to the fake store's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store.onBind(bind));
    }

    private void init() {
        bindStore();
        GameIAP.FromNative_Init();
        // Connection callbacks and posted work run only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeReturns(int resultCode, Intent data) throws Exception {
        // onActivityResult is protected, so it is called through reflection with the request code
        // the buy screen was launched with.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    @Test
    public void initConnectsOnlyToABillingService() {
        // Without bindStore no billing service exists, so setup fails and only the error is
        // logged.
        GameIAP.FromNative_Init();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameIAP.FromNative_IsConnected());
        assertTrue(ShadowLog.getLogsForTag("GameIAP").stream().anyMatch(l -> l.msg.contains("Problem setting up in-app billing")));

        init();
        assertTrue(GameIAP.FromNative_IsConnected());
        GameIAP.FromNative_Exit();
        assertFalse(GameIAP.FromNative_IsConnected());
    }

    @Test
    public void itemIsPurchasedOnlyWhenStoreOwnsIt() {
        store.addPurchase(GameIAP.SKU_LEGO_PACK5);
        init();
        // Item numbers are zero-based: item 4 is SKU_LEGO_PACK5, and 12 lies past the items and
        // reads as not purchased.
        assertTrue(GameIAP.FromNative_IsItemPurchased(4));
        assertFalse(GameIAP.FromNative_IsItemPurchased(0));
        assertFalse(GameIAP.FromNative_IsItemPurchased(12));
    }

    @Test
    public void priceComesFromStore() {
        store.addItem(GameIAP.SKU_LEGO_PACK1, "$0.99");
        store.addItem(GameIAP.SKU_LEGO_PACK2, "$1.99");
        // Before init there is no connection, so the price is empty.
        assertEquals("", GameIAP.FromNative_GetPrice(0));
        init();
        assertEquals("$0.99", GameIAP.FromNative_GetPrice(0));
        assertEquals("$1.99", GameIAP.FromNative_GetPrice(1));
        assertEquals("", GameIAP.FromNative_GetPrice(12));
    }

    @Test
    public void purchaseRecordsItemWhenStoreReturnsIt() throws Exception {
        store.addItem(GameIAP.SKU_LEGO_PACK6, "$2.99");
        init();
        GameIAP.FromNative_Purchase(5);
        // The fake store's buy intent carries the requested SKU in a "sku" extra.
        Intent buyScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameIAP.SKU_LEGO_PACK6, buyScreen.getStringExtra("sku"));
        assertEquals(GameIAP.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        String purchaseData = store.addPurchase(GameIAP.SKU_LEGO_PACK6);
        storeReturns(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData));
        // 5 is the item number that was bought; the check flag is true once, then resets to false.
        assertEquals(5, GameIAP.mLastSuccessfulPurchase);
        assertTrue(GameIAP.FromNative_NeedToCheckPurchase());
        assertFalse(GameIAP.FromNative_NeedToCheckPurchase());
    }

    @Test
    public void cancelledPurchaseFails() throws Exception {
        store.addItem(GameIAP.SKU_LEGO_PACK6, "$2.99");
        init();
        GameIAP.FromNative_Purchase(5);
        storeReturns(Activity.RESULT_CANCELED, new Intent());
        // -1 means no purchase has succeeded.
        assertEquals(-1, GameIAP.mLastSuccessfulPurchase);
        assertTrue(ShadowLog.getLogsForTag("GameIAP").stream().anyMatch(l -> l.msg.contains("Error purchasing")));
    }

    @Test
    public void consumeUsesUpTheThirdItem() throws Exception {
        store.addPurchase(GameIAP.SKU_LEGO_PACK3);
        init();
        GameIAP.FromNative_Consume();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh binder to the fake store confirms that the consumed item no longer appears among
        // the purchases.
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(store.onBind(null));
        assertTrue(billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }
}
