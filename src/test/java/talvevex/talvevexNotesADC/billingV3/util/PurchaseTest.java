/*
 * Follows the paid path with one owned purchase put into IabHelper.sOwned. The purchase goes
 * through the purchase screen's buy button to a server that fails to verify it. The @After method
 * empties that map, so no other test sees an owned purchase. The test checks the error message,
 * that the screen stays open, and that no cookie refresh date was stored.
 */
package talvevex.talvevexNotesADC.billingV3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.Ui;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;

/** The paid path: this test alone gives the billing stand-in a purchase. */
@RunWith(NotesTestRunner.class)
public class PurchaseTest {
	private final Context app = Ui.app();
	@Rule
	public final Ui local = new Ui();

	@After
	public void noPurchase() {
		// The map is static, so without this the purchase would leak into later tests in the same
		// JVM.
		IabHelper.sOwned.mPurchaseMap.clear();
	}

	@Test
	public void aPurchaseTheServerCannotVerifyLeavesPremiumOff() {
		Ui.signIn(RegisterActivity.class, "dan@example.org", "secret");
		Purchase bought = new Purchase();
		bought.mSku = "websyncmonth12";
		bought.mOriginalJson = "{\"productId\":\"websyncmonth12\",\"purchaseState\":0}";
		bought.mSignature = "c2lnbmVk";
		// The purchase is keyed by its SKU, the same string set in mSku and in productId.
		IabHelper.sOwned.mPurchaseMap.put(bought.mSku, bought);

		PurchaseActivity purchase = Ui.start(PurchaseActivity.class, null);
		purchase.findViewById(R.id.buy).performClick();
		Ui.idle();
		assertEquals(app.getString(R.string.purchase_not_verified),
				Ui.message());
		// The screen stays open after a refused purchase.
		assertFalse(purchase.isFinishing());
		// The default of 0 means the key was never written, since no premium session followed.
		assertEquals(0, Ui.prefs().getLong("talvevexCookieRefreshDate", 0));
	}
}
