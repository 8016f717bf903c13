/*
 * Shows the app's title and version name in a dialog with a single OK button.
 */
package talvevex.talvevexNotesADC.views;

import android.app.AlertDialog;
import android.content.Context;

import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.NotesApp;
import talvevex.talvevexNotesADC.R;

/**
 * The app's name and version.
 */
public class AboutDialog extends AlertDialog {
	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.talvevex_notes);
		setMessage(NotesActivity.getVersionName(context.getApplicationContext(), NotesApp.class));
		// The cast chooses the OnClickListener overload of setButton; with a null listener, OK
		// just dismisses the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
	}
}
