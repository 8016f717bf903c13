/*
 * Checks that web links under BuildConfig.WEB_URL resolve to RedirectUrlActivity, the router, and
 * where it sends each one. A getnote path becomes a mobislenotes link for WebInterceptActivity.
 * The purchase path opens PurchaseActivity, and other paths such as help go to the store page for
 * the app.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.getshared.WebInterceptActivity;

@RunWith(NotesTestRunner.class)
public class RedirectUrlActivityTest {
	@Test
	public void webLinksReachTheSharedNoteAndPurchaseScreensOrTheStore() {
		Intent note = open("/getnote/abc123");
		assertEquals(WebInterceptActivity.class.getName(), note.getComponent().getClassName());
		// The hash after /getnote/ is carried over as the host of the mobislenotes URI.
		assertEquals(Uri.parse("mobislenotes://abc123"), note.getData());
		assertEquals(PurchaseActivity.class.getName(), open("/purchase").getComponent().getClassName());
		assertEquals(Uri.parse("market://details?id=talvevex.talvevexNotesADC"), open("/help").getData());
	}

	/** Resolves the link as Android would and returns what the router starts. */
	private static Intent open(String path) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_URL + path))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity matches the link against the manifest's intent filters, as a browser tap
		// would.
		ResolveInfo handler = Ui.app().getPackageManager().resolveActivity(link, 0);
		assertEquals(RedirectUrlActivity.class.getName(), handler.activityInfo.name);
		return Ui.started(Ui.start(RedirectUrlActivity.class, link));
	}
}
