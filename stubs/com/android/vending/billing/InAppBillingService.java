/*
 * Stand-in for Google Play's billing service (in-app billing API 3), which the phone's Play Store
 * supplies: it answers from the catalogue that addProduct sets up and from what was bought through
 * it. Its purchase screen answers unpaid; only a test's own call of setPaid(true) makes it pay.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int PAGE_SIZE = 2;
    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    private final KeyPair mSigningKeys;
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    private final List<String> mOwned = new ArrayList<String>();
    private boolean mPaid = false;

    public InAppBillingService(Context context) {
        mContext = context;
        try {
            // Purchases are signed with this freshly made key pair, not with the key that Play
            // holds for the app, so they verify only against this pair's public key.
            mSigningKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a product in the catalogue, as a developer sets one up on the store. */
    public void addProduct(String productId, String type, String title, String description, String price) {
        mCatalogue.put(productId, json("productId", productId, "type", type, "title", title,
                "description", description, "price", price));
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            if (mCatalogue.containsKey(id)) {
                details.add(mCatalogue.get(id));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PAGE_SIZE, mOwned.size());
        Bundle result = response(RESULT_OK);
        // Only INAPP_PURCHASE_ITEM_LIST is filled, and owned items of every type come back
        // whatever type is asked for. Play also sends INAPP_PURCHASE_DATA_LIST and
        // INAPP_DATA_SIGNATURE_LIST, and lists only purchases of the type asked for.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.subList(start, end)));
        if (end < mOwned.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent purchaseScreen = new Intent(PURCHASE_ACTION)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        return result;
    }

    /** The purchase screen's answer to an intent that BUY_INTENT started. */
    public Instrumentation.ActivityResult answer(Intent purchaseIntent) {
        Intent data = new Intent();
        if (!mPaid) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String sku = purchaseIntent.getStringExtra("productId");
        // This purchase data lacks the orderId, packageName, purchaseTime and purchaseToken fields
        // that Play puts in it.
        String purchaseData = json("productId", sku, "purchaseState", 0,
                "developerPayload", purchaseIntent.getStringExtra("developerPayload"));
        mOwned.add(sku);
        data.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private String sign(String purchaseData) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mSigningKeys.getPrivate());
            signature.update(purchaseData.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }

    private static String json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
