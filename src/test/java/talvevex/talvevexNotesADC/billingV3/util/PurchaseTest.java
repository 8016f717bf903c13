package talvevex.talvevexNotesADC.billingV3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import talvevex.talvevexNotesADC.NotesTestRunner;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;
import talvevex.talvevexNotesADC.serversync.ServerTesting;

/** The paid path: this test alone gives the billing stand-in a purchase. */
@RunWith(NotesTestRunner.class)
public class PurchaseTest {
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServerTesting local = new ServerTesting();

	@After
	public void noPurchase() {
		IabHelper.sOwned.mPurchaseMap.clear();
	}

	@Test
	public void aPurchaseTheServerCannotVerifyLeavesPremiumOff() throws Exception {
		ServerTesting.signIn(new Intent(app, RegisterActivity.class), "dan@example.org", "secret");
		Purchase bought = new Purchase();
		bought.mSku = "websyncmonth12";
		bought.mOriginalJson = "{\"productId\":\"websyncmonth12\",\"purchaseState\":0}";
		bought.mSignature = "c2lnbmVk";
		IabHelper.sOwned.mPurchaseMap.put(bought.mSku, bought);

		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		purchase.findViewById(R.id.buy).performClick();
		ServerTesting.settle();
		assertEquals(app.getString(R.string.purchase_not_verified),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(purchase.isFinishing());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("talvevexCookieRefreshDate", 0));
	}
}
