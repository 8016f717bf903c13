package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import java.util.concurrent.Semaphore;

import talvevex.talvevexNotesADC.SyncThread;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;

/**
 * Base for the sync tasks. A subclass does the work in doTask on the background thread, and this
 * class drives the progress dialog and cloud icon on the UI thread.
 */
abstract class TalvevexSyncThread extends SyncThread {
    protected static final String TAG = "TalvevexSyncThread";

    /** Only one sync task performed at one time. */
    final static Semaphore lock = new Semaphore(1);

    Activity activity;
    SharedPreferences preferences;

    final boolean showProgressDialog;
    final ProgressDialog progressDialog;
    private CloudSyncIcon mIcon;

    int status = 0;
    String resourceID;
    boolean inProgress = false;

    TalvevexServerAPI talvevexServerAPI;

    /** Set through reportProgress by the child classes. */
    int progress,total;



    protected TalvevexSyncThread(Activity activity, SharedPreferences preferences,
                                boolean showProgressDialog, boolean printStat, CloudSyncIcon icon) {
        super(printStat);
        this.activity = activity;
        this.preferences = preferences;

        this.showProgressDialog = showProgressDialog;
        // Uses the shared API instance, which is built from the application context and outlives
        // this activity. A task started without an activity (GetAllSharedThread) needs none.
        this.talvevexServerAPI = activity == null ? null : TalvevexServerAPI.getInstance(activity);

        // progressDialog is final, so it is either created here or stays null for the whole life
        // of the task.
        if(showProgressDialog)
            progressDialog = new ProgressDialog(activity);

        else
            progressDialog = null;

        mIcon = icon;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The icon spinner starts only when the server is reported available. onPostExecute hides
        // it either way.
        if (mIcon != null && ServerCommunicationState.isServerAvailable()) {
            mIcon.setProgressbarVisible(true, false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        doTask(true);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if(progressDialog != null)
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        if (mIcon != null) {
            mIcon.setProgressbarVisible(false, true);
        }
    }

    /**
     * Abstract method to be implemented by child class
     *
     */
    protected abstract void doTask(boolean printStat);

    /**
     * Updates the progress shown in the progress dialog.
     *
     * @param progress The current progress value.
     * @param total The total value needed to complete the set task
     */
    public void reportProgress(int progress, int total) {
        // Progress is dropped without a dialog. onProgressUpdate dereferences progressDialog, so
        // publishProgress must only run when showProgressDialog is true.
        if(showProgressDialog) {
            this.progress = progress;
            this.total = total;
            publishProgress();
        }
    }

    @Override
    protected void onProgressUpdate(Void... v) {
        progressDialog.setMessage(progress + "/" + total);
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * A new activity can take over the reference here, but the dialog stays bound to the activity
     * given to the constructor.
     */
    @Override
    public void setParentActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Counterpart of getDiff, which clears this flag after a successful getdiff.
     */
    protected void registerFolderSyncFail() {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("folder_upload_failed", true);
        preferencesEditor.commit();
    }


    @Deprecated
    protected void showProgressbar() {}
}
