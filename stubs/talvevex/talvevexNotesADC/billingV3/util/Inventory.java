// Stand-in for the in-app billing helper's inventory (stubs/): the purchases owned, by SKU.
package talvevex.talvevexNotesADC.billingV3.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
