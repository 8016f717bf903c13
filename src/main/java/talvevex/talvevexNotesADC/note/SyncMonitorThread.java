package talvevex.talvevexNotesADC.note;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.Semaphore;

/**
 * Both constants and lastLocalEdit are in milliseconds, as compared with
 * System.currentTimeMillis().
 */
public class SyncMonitorThread {
	/**
	 * Amount of time to wait after an edit before uploading the changes.
	 */
	protected static final long SLEEP_TIME_BEFORE_UPLOAD = 2000; // 2 seconds ...
	private LastLocalChangeTrackerThread lastLocalChangeTrackerThread;
	private SyncSingleNoteThread syncSingleNoteThread;
	/** Lock to prevent concurrent modification by multiple threads */
	final Semaphore lock;
    /** When the currently open note was last edited */
	protected volatile long lastLocalEdit = 0;
    // parent
    final NoteActivity parent;
    protected volatile boolean parentIsRunning;

    protected static final long SLEEP_TIME_BETWEEN_DOWNLOAD_CHECK = 7000; // 7 seconds ...
    protected static final String TAG = "SyncMonitorThread";

    final SharedPreferences preferences;

    public SyncMonitorThread(NoteActivity parent) {
    	this.parent = parent;
    	// The permit count is one, so at most one holder at a time.
    	lock = new Semaphore(1);
    	preferences = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
	}


	/**
	 * Clearing this ends the tracker loop at its next check.
	 */
	protected void pause() {
		parentIsRunning = false;
	}


	protected void resume() {
	}


	/**
	 * Thread which waits until the note has not been edited for a while.
	 */
	private class LastLocalChangeTrackerThread extends Thread {
		
		/** Whether this thread is still running */
		volatile boolean isRunning = true;
		/** Flag to indicate that this upload has been aborted */
		volatile boolean aborted = false;
		
						
		public LastLocalChangeTrackerThread() {
			
		}
			
		@Override
		public void run() {
			acquireLock();
			// This debounces edits: it sleeps until two seconds have passed since the last edit
			// and repeats if another edit arrived meanwhile. For an edit at t=0 checked at t=500,
			// it sleeps 1500.
			while(parentIsRunning && !aborted) {
				long currentTime = System.currentTimeMillis();
				long previousLastLocalEdit = lastLocalEdit;
				long sleepTime = (currentTime - lastLocalEdit);
				sleepTime = SLEEP_TIME_BEFORE_UPLOAD - sleepTime;
				if(sleepTime > 0)
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}						

				// something has changed during pause
				if(previousLastLocalEdit != lastLocalEdit)
					continue;

				break;
			}

			isRunning = false;
		}


		private void acquireLock() {			
		}
	}
	
	private class SyncSingleNoteThread extends Thread {

		/** Whether this thread is still running */
		boolean isRunning = true;
		
						
		public SyncSingleNoteThread() {
			
		}
			
		@Override
		public void run() {
			isRunning = false;
		}
	}


	protected void updateLastLocalEdit() {
	}


    /**
     * This only raises a flag; a sleeping tracker notices it after its sleep ends.
     */
    protected void abortUploadThreads() {
        if(lastLocalChangeTrackerThread != null && lastLocalChangeTrackerThread.isRunning) {
	    	lastLocalChangeTrackerThread.aborted = true;
        }
	}
}
