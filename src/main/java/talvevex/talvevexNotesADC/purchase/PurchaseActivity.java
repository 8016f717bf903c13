/*
 * Runs the in-app purchase of the premium subscription. The billing helper is set up in onCreate,
 * and the buy button starts the purchase flow, whose result reaches the helper through
 * onActivityResult. A successful purchase is handed to VerifyTask, which posts it to the server in
 * the background and reports back through verified. Only an HTTP 200 from the server ends the
 * screen with RESULT_OK.
 */
package talvevex.talvevexNotesADC.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.billingV3.util.IabHelper;
import talvevex.talvevexNotesADC.billingV3.util.IabResult;
import talvevex.talvevexNotesADC.billingV3.util.Purchase;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.serversync.GetMessage;
import talvevex.talvevexNotesADC.serversync.LoginException;
import talvevex.talvevexNotesADC.serversync.SendHttp;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

/**
 * The premium purchase screen. A signed-in user buys the premium subscription through the billing
 * helper; the server verifies the purchase before it renews the account's premium. A verified
 * purchase ends the screen with RESULT_OK.
 */
public class PurchaseActivity extends Activity {
	static final String SKU = "websyncmonth12";
	/**
	 * The purchase flow is started under this code, and onActivityResult hands the result to the
	 * helper, which calls the purchase listener.
	 */
	private static final int REQUEST_CODE_BUY = 10001;

	IabHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);
		helper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Setup runs asynchronously; a failure only shows a message.
					showMessage(R.string.in_app_purchase_not_supported);
				}
			}
		});
		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		helper.handleActivityResult(requestCode, resultCode, data);
	}

	private void buy() {
		// The premium belongs to the account on the server, so the user signs in first.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("talvevexCookieValue", null) == null) {
			startActivity(new Intent(this, SyncIntroductionActivity.class));
			return;
		}
		helper.launchPurchaseFlow(this, SKU, REQUEST_CODE_BUY, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isSuccess()) {
					// A purchase that succeeded in the store is not trusted as final; it is sent
					// to the server for verification.
					ASyncTaskHelper.executeInParallell(new VerifyTask(PurchaseActivity.this, helper, purchase));
				} else {
					NotesTracker.trackGeneralEvent(PurchaseActivity.this, NotesTracker.PURCHASE_UPGRADE_PREMIUM_FAILED_EVENT);
					showMessage(R.string.purchase_failed);
				}
			}
		});
	}

	private void showMessage(int message) {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Sends a purchase, as the store signed it, to the server. Once the server has verified it, the
	 * premium date is fetched again; a PurchaseActivity that sent it is told the outcome.
	 */
	public static class VerifyTask extends AsyncTask<Void, Void, Integer> {
		final Context context;
		final Purchase purchase;

		public VerifyTask(Context context, IabHelper helper, Purchase purchase) {
			this.context = context;
			this.purchase = purchase;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
			// The store's original JSON and its signature travel unchanged, so the server can
			// check the signature against that exact data.
			data.add(new BasicNameValuePair("data", purchase.getOriginalJson()));
			data.add(new BasicNameValuePair("signature", purchase.getSignature()));
			try {
				// Uses the signed-in session; LoginException is thrown when the server refuses it.
				HttpResponse response = SendHttp.getInstance(context).sendPostParametersBodyWithLogin(
						"https://api.notes-sync.example/api2/notes/verifypurchase", null, data);
				int status = response.getStatusLine().getStatusCode();
				SendHttp.printEntity(response.getEntity(), status);
				return status;
			} catch (IOException e) {
				NotesTracker.trackException(context, e);
			} catch (LoginException e) {
				NotesTracker.trackException(context, e);
			}
			// Any network or login failure yields null, which onPostExecute treats as not
			// verified.
			return null;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Only 200 counts; any other status, or null, shows the not-verified message.
			boolean verified = status != null && status == HttpStatus.SC_OK;
			if (verified) {
				// Refetches the server's data so the new premium state is picked up.
				GetMessage.getMessages(context, true);
			}
			// The task may run with another context; only a PurchaseActivity is told the outcome.
			if (context instanceof PurchaseActivity) {
				((PurchaseActivity) context).verified(verified);
			}
		}
	}

	void verified(boolean verified) {
		if (verified) {
			NotesTracker.trackGeneralEvent(this, NotesTracker.PURCHASE_UPGRADE_PREMIUM_DONE_EVENT);
			setResult(RESULT_OK);
			// Returns RESULT_OK to the caller, for example under the request code 3001 set by
			// AskCollaboratePurchaseDialog.
			finish();
		} else {
			showMessage(R.string.purchase_not_verified);
		}
	}
}
