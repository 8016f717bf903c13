/*
 * Tells the user that collaboration requires premium, using the shared ask dialog, whose OK opens
 * PurchaseActivity for a result.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Activity;
import android.content.Intent;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;

/**
 * Tells that collaboration needs premium; OK opens the purchase screen for request 3001.
 */
public class AskCollaboratePurchaseDialog {
	/**
	 * The caller's onActivityResult gets this code, with RESULT_OK once the purchase was verified.
	 */
	public static final int PURCHASE_REQUEST_CODE = 3001;

	/**
	 * When finishOnCancel is set, cancelling also closes the calling screen.
	 */
	public static void showMustBePremiumToCollaborate(Activity activity, boolean finishOnCancel) {
		AskLoginDialog.show(activity, R.string.must_be_premium_to_collaborate,
				new Intent(activity, PurchaseActivity.class), PURCHASE_REQUEST_CODE, finishOnCancel);
	}

	public static void showCreatorOfNoteMustBePremium(Activity activity, boolean finishOnCancel) {
		AskLoginDialog.show(activity, R.string.creator_of_note_must_be_premium,
				new Intent(activity, PurchaseActivity.class), PURCHASE_REQUEST_CODE, finishOnCancel);
	}
}
