/*
 * Drives ItemStore, through an ItemStoreActivity that Robolectric builds, against the
 * InAppBillingService stub, and compares the lines sent to the game object "Store" with the lines
 * expected. connect() binds the stub to the billing intent and waits for the connection, and buy()
 * runs a purchase through its screen and back into the activity. The service's catalogue and its
 * setPaid switch decide which answers each test sees.
 */
package com.lorrador.tools;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {
    /**
     * The game object name that ItemStore is given; every expected line starts with it.
     */
    private static final String STORE = "Store";

    private ItemStoreActivity mActivity;
    private InAppBillingService mService;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // The activity's onCreate sets UnityPlayer.currentActivity, and its onActivityResult hands
        // results to ItemStore.
        mActivity = Robolectric.buildActivity(ItemStoreActivity.class).setup().get();
        mService = new InAppBillingService(mActivity);
        // The catalogue holds two "inapp" products and one "subs" product.
        mService.addProduct("sword", "inapp", "Sword", "A sharp sword", "$0.99");
        mService.addProduct("shield", "inapp", "Shield", "A round shield", "$1.99");
        mService.addProduct("vip", "subs", "VIP", "Monthly perks", "$4.99");
    }

    /** Unity's calls: binds the service to ItemStore's intent, when there is one, and creates the store. */
    private ItemStore connect(InAppBillingService service) {
        // With null nothing is bound to the intent, so the store's bind finds no service.
        if (service != null) {
            Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_BILLING_PACKAGE_NAME);
            // Robolectric hands this service back as the binder to any bindService call whose
            // intent equals bind.
            shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(Consts.MARKET_BILLING_PACKAGE_NAME, "InAppBillingService"), service);
        }
        ItemStore store = new ItemStore(UnityPlayer.currentActivity, STORE);
        // Running the queued main-looper tasks delivers the service connection before the store is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** Starts a purchase and hands the purchase screen's answer to the activity; gives the request code. */
    private int buy(ItemStore store, String sku) {
        store.purchaseItem(sku, "payload");
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        Instrumentation.ActivityResult answer = mService.answer(started.intent);
        // receiveResult calls the activity's onActivityResult, which is how the answer reaches
        // ItemStore.handleStoreActivityResult.
        shadowOf(mActivity).receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
        return started.requestCode;
    }

    @Test
    public void billingSupportIsFalseWithoutTheServiceAndTrueWithIt() {
        connect(null).checkBillingSupport();
        connect(mService).checkBillingSupport();
        // The false comes from the store with no service, and the true from the store that has
        // one.
        assertEquals(asList("Store.OnBillingSupported(false)", "Store.OnBillingSupported(true)"), UnityPlayer.messages);
    }

    @Test
    public void validatesKnownProductsWithTheirTypes() {
        connect(mService).validateProducts("sword;unknown;vip");
        // "unknown" is not in the catalogue, so getSkuDetails leaves it out. An "inapp" type shows
        // up as PERMANENT and "subs" as SUBSCRIPTION.
        assertEquals(asList("Store.OnProductValidated(sword;PERMANENT;Sword;A sharp sword;$0.99)",
                "Store.OnProductValidated(vip;SUBSCRIPTION;VIP;Monthly perks;$4.99)"), UnityPlayer.messages);
    }

    @Test
    public void restoresOwnedItemsPageByPageAndNothingWhenNoneIsOwned() {
        ItemStore store = connect(mService);
        store.restorePurchasedItems();
        // With nothing owned, getPurchases gives an empty list and no line is expected.
        assertEquals(emptyList(), UnityPlayer.messages);

        // Paid answers add each sku to the service's owned list, so the three purchases below are
        // all owned.
        mService.setPaid(true);
        buy(store, "sword");
        buy(store, "shield");
        buy(store, "vip");
        UnityPlayer.messages.clear();
        store.restorePurchasedItems();
        // The stub pages by two: the first page is sword and shield with continuation token "2",
        // and the second page is vip alone.
        assertEquals(asList("Store.OnRestoreTransactions(sword;shield)", "Store.OnRestoreTransactions(vip)"),
                UnityPlayer.messages);
    }

    @Test
    public void paidPurchaseReachesTheGameThroughTheActivity() {
        ItemStore store = connect(mService);
        mService.setPaid(true);
        assertEquals(Consts.REQUEST_CODE, buy(store, "shield"));
        assertEquals(asList("Store.OnPurchaseStateChanged(PURCHASED;shield)"), UnityPlayer.messages);
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        buy(connect(mService), "sword");
        // An unpaid answer is RESULT_CANCELED with RESPONSE_CODE 1, and the expected line carries
        // "invalidSKU" rather than the sku.
        assertEquals(asList("Store.OnPurchaseStateChanged(CANCELED;invalidSKU)"), UnityPlayer.messages);
    }

    @Test
    public void refusedBuyIntentIsCanceledWithoutAPurchaseScreen() {
        // "unknown" is not in the catalogue, so getBuyIntent answers RESULT_ITEM_UNAVAILABLE with
        // no BUY_INTENT.
        connect(mService).purchaseItem("unknown", "payload");
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        assertEquals(asList("Store.OnPurchaseStateChanged(CANCELED;unknown)"), UnityPlayer.messages);
    }

    @Test
    public void resultWithAnotherRequestCodeIsNotItemStores() {
        connect(mService);
        // A false result here means ItemStoreActivity passes such a result on to the super class.
        assertFalse(ItemStore.handleStoreActivityResult(Consts.REQUEST_CODE + 1, Activity.RESULT_OK, new Intent()));
        assertEquals(emptyList(), UnityPlayer.messages);
    }

    @Test
    public void onDestroyUnbindsTheService() {
        connect(mService).onDestroy();
        // Exactly one connection, the store's, is expected to be unbound.
        assertEquals(1, shadowOf(mActivity.getApplication()).getUnboundServiceConnections().size());
    }
}
