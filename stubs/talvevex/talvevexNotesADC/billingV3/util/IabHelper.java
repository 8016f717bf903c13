// Stand-in for the in-app billing helper (stubs/): no billing service is reached. Setup succeeds,
// the inventory holds no purchase and a purchase fails as billing unavailable, so the app answers as
// for a user who has not paid.
package talvevex.talvevexNotesADC.billingV3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The purchases the billing service holds for the user: none (only a test puts one here). */
    static final Inventory sOwned = new Inventory();

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK),
                sOwned);
    }

    /** Buying answers with the purchase the user holds already, else fails: billing is unavailable. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Purchase owned = sOwned.getPurchase(sku);
        listener.onIabPurchaseFinished(owned != null ? new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK)
                : new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), owned);
    }

    /** No billing screen is started, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
