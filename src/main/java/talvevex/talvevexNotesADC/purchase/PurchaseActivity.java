package talvevex.talvevexNotesADC.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import talvevex.talvevexNotesADC.billingV3.util.IabHelper;
import talvevex.talvevexNotesADC.billingV3.util.Purchase;

/**
 * The premium purchase screen.
 */
public class PurchaseActivity extends Activity
{
	public static class VerifyTask extends AsyncTask<Void, Void, Void>
	{
		public VerifyTask(Context context, IabHelper helper, Purchase purchase)
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
	}
}
