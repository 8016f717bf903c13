// Stand-in for the in-app billing helper's purchase (stubs/): one purchase of a SKU.
package talvevex.talvevexNotesADC.billingV3.util;

public class Purchase {
    String mSku;
    int mPurchaseState;

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(sku:" + mSku + ", state:" + mPurchaseState + ")";
    }
}
