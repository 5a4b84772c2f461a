package com.lorrador.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The calls that a Unity game makes on ItemStore, against the stand-in billing service. Its output
 * is what the game object gets; the purchase screen answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemStoreExample {
    @Test
    public void shop() {
        // The host's part: the game's activity starts, and the phone's Play Store serves three products.
        ItemStoreActivity activity = Robolectric.buildActivity(ItemStoreActivity.class).setup().get();
        InAppBillingService playStore = new InAppBillingService(activity);
        playStore.addProduct("sword", "inapp", "Sword", "A sharp sword", "$0.99");
        playStore.addProduct("shield", "inapp", "Shield", "A round shield", "$1.99");
        playStore.addProduct("vip", "subs", "VIP", "Monthly perks", "$4.99");
        Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_BILLING_PACKAGE_NAME);
        // Robolectric hands playStore to any bindService call with this intent, so ItemStore's
        // binding reaches it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(Consts.MARKET_BILLING_PACKAGE_NAME, "InAppBillingService"), playStore);

        // Unity's calls.
        ItemStore store = new ItemStore(UnityPlayer.currentActivity, "Shop");
        // The binding completes only when the main looper runs, so the calls below need it done
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        store.checkBillingSupport();
        // potion is not in the catalogue, so only sword and vip are validated.
        store.validateProducts("sword;vip;potion");
        store.restorePurchasedItems();
        store.purchaseItem("sword", "player-1");
        IntentForResult purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
        // The answer is unpaid, so the game gets a canceled purchase.
        Instrumentation.ActivityResult answer = playStore.answer(purchaseScreen.intent);
        // receiveResult goes through ItemStoreActivity.onActivityResult, and that is how the
        // answer reaches ItemStore.
        shadowOf(activity).receiveResult(purchaseScreen.intent, answer.getResultCode(), answer.getResultData());
        store.purchaseItem("potion", "player-1");
        store.onDestroy();
    }
}
