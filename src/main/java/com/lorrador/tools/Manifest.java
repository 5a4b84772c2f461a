/*
 * Holds the billing permission name as a nested string constant.
 */
package com.lorrador.tools;

public final class Manifest {
    
    public static final class permission {
        public static final String BILLING = "com.android.vending.BILLING";
    }
}
