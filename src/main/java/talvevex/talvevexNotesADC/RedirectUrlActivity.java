/*
 * Routes an incoming link by its URI path and then finishes without showing its own screen:
 * /purchase opens PurchaseActivity, /getnote/<id> passes the id on to WebInterceptActivity, and
 * any other or missing path opens the app's store listing.
 */
package talvevex.talvevexNotesADC;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.getshared.WebInterceptActivity;

public class RedirectUrlActivity extends Activity {
	static final String TAG = "RedirectUrlActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getPath();
		if (path != null && path.startsWith("/purchase")) {
			startActivity(new Intent(this, PurchaseActivity.class));
		} else if (path != null && path.startsWith("/getnote/")) {
			final String noteId = path.replaceFirst("/getnote/", "");
			Intent i = new Intent(this, WebInterceptActivity.class);
			i.setData(Uri.parse("mobislenotes://" + noteId));
			startActivity(i);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=talvevex.talvevexNotesADC")));
		}
		this.finish();
	}

	private String getPath() {
		// Requires the launching intent to carry a data URI; getPath may still return null, which
		// onCreate checks.
		return getIntent().getData().getPath();
	}
}
