/*
 * Abstract AsyncTask base for sync work that takes no input and returns no result; it records at
 * construction whether a progress bar should be shown, and subclasses take the hosting activity
 * and report whether they are still running.
 */
package talvevex.talvevexNotesADC;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Base class for sync threads.
 */
public abstract class SyncThread extends
		AsyncTask<Void, Void, Void> {

	public final boolean showProgressBar;

	public SyncThread(boolean showProgressBar) {
		this.showProgressBar = showProgressBar;
	}

	public abstract void setParentActivity(Activity parentActivity);

	public abstract boolean isInProgress();
}
