/*
 * Restores a backup on creation without asking the user. PRO backups are tried first. Otherwise it
 * uses the PRO content provider's export if the provider answers, and then the LITE backups. The
 * action text then reports whether the LITE source or a backup was loaded, and OK closes the
 * screen.
 */
package talvevex.talvevexNotesADC;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.dialogs.DialogActivity;

public class BackupAutoActivity extends DialogActivity implements View.OnClickListener {

	protected static final String TAG = "BackupAutoActivity";
	DBoperations dbOperations;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_auto);

		Button ok = findViewById(R.id.ok);
		ok.setOnClickListener(this);
		
		dbOperations = DBoperations.getInstance(this);
		loadBackup();
	}

	/**
	 * The branches are exclusive: each one that starts a restore sets the label and stops, so at
	 * most one restore runs.
	 */
	private void loadBackup(){
		
		// Always null here. In the provider branch it is passed as the backup name, so that
		// restore is driven by the cursor alone.
		String firstBackup = null;
		
		//load first backup alternative
		if(BackupHandler.countBackups(true) > 0){
			//PRO backups exist: restored below
		}else{
			//check if the content provider can be reached. If it can, load from it right away	
			Uri uri = Uri.parse("content://com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider/hello");
			// A non-null cursor from the "hello" path shows the provider is reachable; it is
			// closed at once and a new query on "export" supplies the data.
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			//cursor is not null if the content provider is reachable
			boolean contentProviderAvailable = cursor != null;
			if(contentProviderAvailable){
				cursor.close();
			}
			
			if(contentProviderAvailable){
				uri = Uri.parse("content://com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider/export");
				cursor = getContentResolver().query(uri, null, null, null, null);
				BackupHandler.startBackupThread(this, dbOperations, firstBackup, null, false, false, cursor, false, false);
				setImportedFromText(true);
				return;
			}
			
			if(BackupHandler.countBackups(false) > 0){
				BackupHandler.startBackupThread(this, dbOperations, "automaticBackup", "manualBackup", false, false, null, false, true);
				setImportedFromText(true);
				return;
			}
			
			// Reached when no PRO backup, no provider and no LITE backup is found; nothing is
			// restored and the label keeps its layout text.
			Log.e(TAG, "ERROR! This should not happen!");
			return;
		}
		
		Log.d(TAG, "BackupAutoActivity begins backup");
		BackupHandler.startBackupThread(this, dbOperations, "automaticBackup", "manualBackup", true, false, null, false, false);
		setImportedFromText(false);
	}

	private void setImportedFromText(boolean liteBackup) {
		// true selects the LITE-loaded text, used for both the provider and the LITE-file
		// branches; false selects the backup text used after a PRO restore.
		int automaticallyLoadedID = liteBackup?R.string.automatically_loaded_lite:R.string.automatically_loaded_backup;
		String actionText = getString(automaticallyLoadedID);
		TextView action = findViewById(R.id.action);
		action.setText(actionText);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok: finish(); break;
		}
	}
}
