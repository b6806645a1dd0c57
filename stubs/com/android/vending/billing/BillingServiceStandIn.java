// Stand-in for Google Play's billing service (a billing service is not rebuilt): it answers
// unpaid. Nothing is owned and no buy intent is given; only a test's own call to own() makes it
// report a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final ArrayList<String> owned = new ArrayList<>();

    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Only the SKU list is returned; Play billing also returns purchase data and signature
        // lists, which this stub leaves out.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return bundle;
    }

    /** Billing unavailable (3): no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }

    /** 0 when the item was owned, else item not owned (8). */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) ? 0 : 8;
    }
}
