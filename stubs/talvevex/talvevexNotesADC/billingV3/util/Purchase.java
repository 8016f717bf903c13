// Stand-in for the in-app billing helper's purchase (stubs/): one purchase of a SKU, as the store
// signed it.
package talvevex.talvevexNotesADC.billingV3.util;

public class Purchase {
    String mSku;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(sku:" + mSku + ", state:" + mPurchaseState + ")";
    }
}
