/*
 * Constants for the billing store: a request code, the service action and package, bundle keys,
 * and enums whose ordinals name integer codes from the billing service, each with an index lookup
 * that copes with out-of-range values.
 */
package com.lorrador.tools;

public class Consts {
    public static final boolean DEBUG = true;
    
    /**
     * Matched against requestCode in ItemStore.handleStoreActivityResult, so the result of a buy
     * flow started with it is recognised when it returns.
     */
    public static final int REQUEST_CODE = 104213;
    
    public static final String MARKET_BILLING_PACKAGE_NAME = "com.android.vending";
    public static final String MARKET_BILLING_SERVICE_ACTION = MARKET_BILLING_PACKAGE_NAME + ".billing.InAppBillingService.BIND";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    
    /**
     * Declaration order matters: ItemStore compares service codes with ordinal(), so RESULT_OK
     * must stay first (0) and RESULT_ITEM_NOT_OWNED last (8).
     */
    public enum ResponseCode {
        RESULT_OK, 
        RESULT_USER_CANCELED, 
        RESULT_UNUNSED_0, 
        RESULT_BILLING_UNAVAILABLE, 
        RESULT_ITEM_UNAVAILABLE, 
        RESULT_DEVELOPER_ERROR, 
        RESULT_ERROR, 
        RESULT_ITEM_ALREADY_OWNED, 
        RESULT_ITEM_NOT_OWNED;
        
        /**
         * Out-of-range codes fall back to RESULT_ERROR, so valueOf(9) or valueOf(-1) gives
         * RESULT_ERROR while valueOf(7) gives RESULT_ITEM_ALREADY_OWNED.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }        
    }
    
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        /**
         * Returns null, not a default, for an index outside 0..2.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return null;
            }
            return values[index];
        } 
    }
    
    public enum PurchaseType {
        PERMANENT, CONSUMABLE, SUBSCRIPTION;
        
        /**
         * Unknown indexes default to CONSUMABLE instead of failing.
         */
        public static PurchaseType valueOf(int index) {
            PurchaseType[] values = PurchaseType.values();
            if (index < 0 || index >= values.length) {
                return PurchaseType.CONSUMABLE;
            }
            return values[index];
        } 
    }
}
