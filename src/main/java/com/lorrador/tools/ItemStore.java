/*
 * Bridges Unity to the in-app billing service. The constructor binds to the service, and the
 * connection callbacks set or clear the shared mBillingService field, so any call made before
 * binding completes skips the service request. Queries run on the UI thread and report to the
 * static callbackObject through UnitySendMessage as semicolon-delimited strings. A purchase starts
 * a buy intent with Consts.REQUEST_CODE, and the host activity must pass its activity result to
 * handleStoreActivityResult, which parses the purchase data and emits OnPurchaseStateChanged.
 */
package com.lorrador.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemStore {
    private static final String TAG = "ItemStore";
    
    private static final String CALLBACK_PURCHASE_STATE_CHANGED = "OnPurchaseStateChanged";
    private static final String CALLBACK_RESTORE_TRANSACTIONS = "OnRestoreTransactions";
    private static final String CALLBACK_PRODUCTS_VALIDATED = "OnProductValidated";
    private static final String CALLBACK_BILLING_SUPPORTED = "OnBillingSupported";

    
    private final Activity mActivity;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; every method checks it for
     * null before calling the service.
     */
    private IInAppBillingService mBillingService;
    private final ServiceConnection mServiceConn;
    
    /**
     * Static so the static result handler can reach it; each new ItemStore overwrites it, and
     * while it is null no Unity message is sent.
     */
    private static String callbackObject = null;

    public ItemStore(Activity activity, String callbackObjectName) {
        mActivity = activity;
        callbackObject = callbackObjectName;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBillingService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions; the binding completes asynchronously through mServiceConn.
        intent.setPackage(Consts.MARKET_BILLING_PACKAGE_NAME);
        mActivity.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "ItemStore initialized");
    }
    
    /**
     * Unbinding depends on mBillingService, which is non-null only between onServiceConnected and
     * onServiceDisconnected.
     */
    public void onDestroy() {
        if (mBillingService != null) {
            mActivity.unbindService(mServiceConn);
        }
    }
    
    /**
     * Posts the check to the UI thread and returns true at once; the answer reaches Unity later as
     * OnBillingSupported with "true" or "false".
     */
    public boolean checkBillingSupport() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkBillingSupport()");
                // Starting at -1 means a missing service or a RemoteException is reported as
                // false, since only a result equal to RESULT_OK's ordinal, 0, counts as support.
                int result = -1;
                try {
                    if (mBillingService != null && mActivity != null) {
                        // Asks about version 3 of the billing API for one-time "inapp" items.
                        result = mBillingService.isBillingSupported(3, mActivity.getPackageName(), "inapp");
                    } else {
                        Log.e(TAG, "error calling isBillingSupported (mBillingService null: " + 
                                (mBillingService == null) + " mActivity null: " + (mActivity == null) + ")");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                boolean response = (result == Consts.ResponseCode.RESULT_OK.ordinal());
                Log.d(TAG, "OnBillingSupported : " + (response ? "true" : "false"));
                if(callbackObject != null) {
                    UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_BILLING_SUPPORTED, (response ? "true" : "false"));
                }
            }
        });
        
        return true;
    }
    
    /**
     * itemList holds product ids separated by semicolons, so "gem;coin" is queried as [gem, coin];
     * each returned detail record becomes its own OnProductValidated message.
     */
    public void validateProducts(final String itemList) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "validateProducts(string)");
                String[] idArray = itemList.split(";");
    
                ArrayList<String> idList = new ArrayList<String>();
                for (int i = 0; i < idArray.length; i++) {
                    idList.add(idArray[i]);
                }
                
                Bundle query = new Bundle();
                query.putStringArrayList(Consts.ITEM_ID_LIST, idList);
                try {
                    if (mBillingService != null && mActivity != null) {
                        Bundle skuDetails = mBillingService.getSkuDetails(3, mActivity.getPackageName(), "inapp", query);
                        // When the response is not OK, nothing at all is sent to Unity.
                        if (isResponseOk(skuDetails)) {
                            ArrayList<String> responses = skuDetails.getStringArrayList(Consts.DETAILS_LIST);
                            for (String thisResponse : responses) {
                                JSONObject object = new JSONObject(thisResponse);
                                StringBuilder itemData = new StringBuilder();
                                
                                // Builds "productId;TYPE;title;description;price", for example
                                // "gem;PERMANENT;Gem;A shiny gem;0.99".
                                itemData.append(object.getString("productId") + ";");
                                
                                // "inapp" maps to PERMANENT, "subs" to SUBSCRIPTION and any other
                                // type to CONSUMABLE.
                                String type = object.getString("type");
                                if("inapp".equals(type)) {
                                    itemData.append(Consts.PurchaseType.PERMANENT.toString() + ";");
                                } else if ("subs".equals(type)) {
                                    itemData.append(Consts.PurchaseType.SUBSCRIPTION.toString() + ";");
                                } else {
                                    itemData.append(Consts.PurchaseType.CONSUMABLE.toString() + ";");
                                }
                                itemData.append(object.getString("title") + ";");
                                itemData.append(object.getString("description") + ";");
                                itemData.append(object.getString("price"));
                                
                                String displayString = itemData.toString();
                                Log.d(TAG, "OnProductValidated : " + displayString);
                                if(callbackObject != null) {
                                    UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_PRODUCTS_VALIDATED, displayString);
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });        
    }
    
    /**
     * Posts a paged query of owned "inapp" items to the UI thread and returns true immediately.
     */
    public boolean restorePurchasedItems() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "restorePurchasedItems()");
                try {
                    String continuationToken = null;
                    if (mBillingService != null && mActivity != null) {
                        // Each page sends one OnRestoreTransactions message; the loop repeats
                        // while the service returns a continuation token and stops at the first
                        // non-OK page.
                        do {
                            Bundle ownedItems = mBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", continuationToken);
                            if (isResponseOk(ownedItems)) {
                                ArrayList<String> skusList = ownedItems.getStringArrayList(Consts.INAPP_PURCHASE_ITEM_LIST);
                                
                                if (skusList.size() > 0) {
                                    // Joins the page's SKUs with semicolons, so [gem, coin]
                                    // becomes "gem;coin"; an empty page only logs.
                                    StringBuilder skuList = new StringBuilder().append(skusList.get(0));
                                    for (int i = 1; i < skusList.size(); i++) {
                                        skuList.append(";" + skusList.get(i));
                                    }
                                    
                                    Log.d(TAG, "OnRestoreTransactions : " + skuList.toString());
                                    if(callbackObject != null) {
                                        UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_RESTORE_TRANSACTIONS, skuList.toString());
                                    }
                                } else {
                                    Log.d(TAG, "no SKUs to restore");
                                }
                                continuationToken = ownedItems.getString(Consts.INAPP_CONTINUATION_TOKEN);
                            } else {
                                continuationToken = null;
                            }
                        } while (continuationToken != null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        
        return true;
    }
    
    /**
     * Runs on the calling thread, unlike the query methods, and always returns true; outcomes
     * reach Unity through OnPurchaseStateChanged.
     */
    public boolean purchaseItem(String sku, String userData) { 
        Log.d(TAG, "purchaseItem()");
        try {
            if (mBillingService != null && mActivity != null) {
                // userData is passed as the developer payload of the buy request.
                Bundle requestBundle = mBillingService.getBuyIntent(3, mActivity.getPackageName(),
                        sku, "inapp", userData);
    
                // A non-OK response is reported at once as "CANCELED;<sku>"; an OK response
                // without a BUY_INTENT sends nothing.
                if (isResponseOk(requestBundle)) {
                    PendingIntent pendingIntent = requestBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        Log.d(TAG, "starting intent for purchase: sku=" + sku + ", package=" + mActivity.getPackageCodePath());
                        // Passed as the fill-in intent and adds a refSKU extra;
                        // handleStoreActivityResult reads an extra of the same name from the
                        // result data.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("refSKU", sku);
                        // REQUEST_CODE lets handleStoreActivityResult tell this flow's result
                        // apart from other results the activity receives.
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), Consts.REQUEST_CODE, resultIntent, 0, 0, 0);
                    }
                } else {
                    if(callbackObject != null) {
                        UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_PURCHASE_STATE_CHANGED, "CANCELED;" + sku);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace(); 
        }
        
        return true;
    }

    public void setPublicKey(String key) {
        // Not used
    }
    
    /**
     * Meant for the host activity's onActivityResult; returns true only for Consts.REQUEST_CODE so
     * other results can be handled elsewhere, and resultCode is only logged because the outcome
     * comes from the purchase data.
     */
    public static boolean handleStoreActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (requestCode == Consts.REQUEST_CODE) {
            // Read for logging only, defaulting to 0 when the extra is absent.
            int responseCode = data.getIntExtra(Consts.RESPONSE_CODE, 0);
            String purchaseData = data.getStringExtra(Consts.INAPP_PURCHASE_DATA);
            String dataSig = data.getStringExtra(Consts.INAPP_DATA_SIGNATURE);
            
            Log.d(TAG, "handleStoreActivityResult: response=" + responseCode
                    + ", purchaseData=" + purchaseData + ", dataSig=" + dataSig + ", resultCode=" + resultCode);
            Log.d(TAG, "refSKU=" + data.getStringExtra("refSKU"));
            
            sendPurchaseResponse(purchaseData);
            
            result = true;
        }
        
        return result;
    }

    private static void sendPurchaseResponse(String purchaseData) {
        Log.d(TAG, "sendPurchaseResponse()");
        // These defaults make a missing payload report "CANCELED;invalidSKU" and an unparsable one
        // "CANCELED;0", while data such as {"purchaseState":0,"productId":"gem"} gives
        // "PURCHASED;gem".
        Consts.PurchaseState state = Consts.PurchaseState.CANCELED;
        String sku = "0";
        if(purchaseData != null) {
            try {
                JSONObject jObj = new JSONObject(purchaseData);
                if(jObj != null) {
                    // The integer purchaseState indexes PurchaseState by position: 0 PURCHASED, 1
                    // CANCELED, 2 REFUNDED.
                    state = Consts.PurchaseState.valueOf(jObj.getInt("purchaseState"));
                    sku = jObj.getString("productId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }            
        } else {
            sku = "invalidSKU";
            Log.w(TAG, "empty purchaseData object");
        }
        
        StringBuilder purchaseResultInfo = new StringBuilder();
        purchaseResultInfo.append(state.toString());
        purchaseResultInfo.append(";");
        purchaseResultInfo.append(sku);
        
        Log.d(TAG, "OnPurchaseStateChanged : " + purchaseResultInfo.toString());
        if(callbackObject != null) {
            UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_PURCHASE_STATE_CHANGED, purchaseResultInfo.toString());
        }
    }

    /**
     * Shorthand for checking that a service bundle carries RESULT_OK.
     */
    private static boolean isResponseOk(Bundle result) {
        return isResponse(result, Consts.ResponseCode.RESULT_OK);
    }

    private static boolean isResponse(Bundle result, Consts.ResponseCode code) {
        boolean response = false;

        // Bundle.getInt yields 0 when the key is absent, and 0 is RESULT_OK's ordinal, so a bundle
        // with no RESPONSE_CODE counts as OK.
        int responseCode = result.getInt(Consts.RESPONSE_CODE);
        if(responseCode != code.ordinal()) {
            // Unknown codes are logged as RESULT_ERROR through ResponseCode.valueOf(int).
            Log.w(TAG, "ResponseCode: " + Consts.ResponseCode.valueOf(responseCode).toString());
        } else {
            response = true;
        }
        
        return response;
    }
}
