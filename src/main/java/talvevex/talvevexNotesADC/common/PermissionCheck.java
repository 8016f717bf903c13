/*
 * Requests one runtime permission and checks whether a permission is granted. When the platform
 * says a rationale is due, an explanation dialog is shown first. The outcome of a request arrives
 * in the activity's permission callback under requestCode.
 */
package talvevex.talvevexNotesADC.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;

public class PermissionCheck {

	private PermissionCheck() {
	}

	public static void request(final Activity context, final String permission,
			final int requestCode, DialogInterface.OnClickListener listenerNegativeButton) {
		// True typically after an earlier denial where the user did not choose never to ask again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(context,
				permission)) {
			// The dialog always uses the external-storage wording, whatever permission is passed.
			DialogFactory.buildAlertDialog(context, context
					.getString(R.string.alert_permission_external_storage_title),
					context.getString(R.string.alert_permission_external_storage_description),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is closed before the system permission prompt appears;
							// the negative button runs the caller's listener instead.
							dialog.cancel();
							ActivityCompat.requestPermissions(context,
									new String[] { permission }, requestCode);
						}
					}, listenerNegativeButton).show();
		} else {
			ActivityCompat.requestPermissions(context,
					new String[] { permission }, requestCode);
		}
	}

	public static boolean hasGranted(Context context, String permission) {
		// Granted only when the check returns PERMISSION_GRANTED; any other result counts as not
		// granted.
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

}
