/*
 * Lists the notes backups found on storage and lets the user restore one. Once storage permission
 * is granted, a PRO section and a LITE section are built in that order. Each section gets one
 * button per backup file that exists, or a direct import button when the PRO content provider can
 * be reached. A click either opens PreviewActivity, whose OK result reopens the shared database
 * and closes this screen, or, below API 8, starts the restore at once through BackupHandler. A
 * background task fills in each button's file date.
 */
package talvevex.talvevexNotesADC;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.FixBanding;
import talvevex.talvevexNotesADC.common.PermissionCheck;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.dialogs.DialogActivity;
import talvevex.talvevexNotesADC.views.FuturaButton;

public class BackupActivity extends DialogActivity implements View.OnClickListener {


	private final static String TAG = "BackupActivity";
	/**
	 * Set in loadBackups before the sections are built, and shared by every button of that
	 * section; the type depends on isFroyo.
	 */
	private View.OnClickListener liteBackupOnClickListener;
	private View.OnClickListener proBackupOnClickListener;
	Button buttonCancel;
	TextView description;
	SharedPreferences preferences;
	LayoutInflater inflater;
	/**
	 * True from API 8 on; it selects the preview flow and keeps the default description text.
	 */
	final boolean isFroyo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	/**
	 * Set true when a section's backup folder resolves, and reset to false in addButtons when it
	 * holds no backups; when both flags end false the description shows the not-found text.
	 */
	boolean liteBackupsFound;
	boolean proBackupsFound;
	DBoperations dbOperations;

	/**
	 * Runs for any request code, but only a RESULT_OK result does anything. The shared
	 * DBoperations is closed and reopened before the freshness check, then the screen closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			dbOperations.close();
			dbOperations.open();
			dbOperations.ensureDatabaseFreshness();
			finish();
		}
	}

	private static final int PERMISSION_STORAGE_REQUEST = 400;
	@Override
	public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_STORAGE_REQUEST) {
			// An empty result array counts as a denial, so the screen closes instead of listing
			// backups.
			if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
				finish();
			} else {
				setupActivity();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same instance is used by the restore listeners and by onActivityResult.
		dbOperations = DBoperations.getInstance(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.backup);

		description = findViewById(R.id.description);
		buttonCancel = findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) FixBanding.fixBanding(this);

		//ensure 6.0 permission is given to access the storage
		if(!this.isFinishing())
			PermissionCheck.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_STORAGE_REQUEST, new DialogInterface.OnClickListener() {
				// Closing the permission dialog this way ends the screen, since nothing can be
				// listed without storage access.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
	}

	//track the screen view
	@Override
	protected void onStart() {
		super.onStart();
		NotesTracker.trackView(this, NotesTracker.RESTORE_BACKUP_VIEW);
	}

	/**
	 * Called only from onRequestPermissionsResult after a grant, so no storage is read before
	 * permission exists.
	 */
	private void setupActivity() {
		fixText();	
		loadBackups();
	}


	/**
	 * Change text from pre 2.2 if step needed
	 */
	private void fixText() {
		if(!isFroyo){		
			description.setText(R.string.backup_description_new_pre_froyo);
		}
	}

	//Constructs the buttons and right text
	private void loadBackups(){
		// Below API 8 a click restores at once instead of opening a preview.
		if(isFroyo){
			liteBackupOnClickListener = new PreviewButtonOnClickListener(this, false);
			proBackupOnClickListener = new PreviewButtonOnClickListener(this, true);
		}else{
			//restore right away if in Android v2.1
			liteBackupOnClickListener = new BackupButtonOnClickListener(this, false);
			proBackupOnClickListener = new BackupButtonOnClickListener(this, true);
		}
		// PRO first, then LITE; each call may set its found flag and then clear it again.
		loadBackupList(true);
		loadBackupList(false);
		if((!liteBackupsFound) && (!proBackupsFound)){
			description.setText(R.string.sd_card_not_found);	
		}
	}

	/**
	 * Find the backup folder and add a button for each backup found in it.
	 * @param ispro if true, list the PRO backups, else list the LITE backups
	 */
	private void loadBackupList(boolean ispro){
		// If getBackupDir throws, the found flag keeps its default false and the section's holder
		// gets no buttons.
		File sdCard = BackupHandler.getSdCardDir();
		File backupDir;
		try {
			backupDir = BackupHandler.getBackupDir(sdCard, ispro);
		} catch (IOException e) {
			NotesTracker.trackException(this, e);
			description.setText(R.string.sd_card_not_found);	
			return;
		}
		LinearLayout buttonHolder;
		// Set true here and cleared in addButtons if the count shows no backups.
		if(ispro){
			proBackupsFound = true;
			buttonHolder = findViewById(R.id.pro_backups_button_holder);
		}else{
			liteBackupsFound = true;
			buttonHolder = findViewById(R.id.lite_backups_button_holder);
		}
		View.OnClickListener backupClickListener = ispro?proBackupOnClickListener:liteBackupOnClickListener;
		addButtons(sdCard, ispro, backupDir, buttonHolder, backupClickListener);
	}
	
	private void addButtons(File sdCard, boolean ispro, File backupDir, LinearLayout buttonHolder, View.OnClickListener backupClickListener){
		ContentProviderClient cpClient;
		try{
			// A null result, or a SecurityException, means the PRO provider is not reachable and
			// no direct import is offered.
			cpClient = getContentResolver().acquireContentProviderClient("com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider");
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException from content provider!");			
			e.printStackTrace();
			NotesTracker.trackException(this, e);
			cpClient = null;
		}
		
		boolean showImport = false;
		//PRO can import directly when the content provider is reachable
		if((cpClient != null) && ispro){
			showImport = true;
			addBackupButton(null, buttonHolder, R.string.direct_import, backupClickListener, true, ispro);
		}
		//close content provider.
		if (cpClient != null) {
			cpClient.release();
		}
					
		// The count is taken only when there is no import button, so a PRO section with an import
		// button is never hidden.
		if(!showImport){
			int numberOfBackups = BackupHandler.countBackups(sdCard, backupDir);
			switch(numberOfBackups){
			// A count of -1 hides the section and clears its flag without touching the folder.
			case -1: if(ispro){ proBackupsFound=false;findViewById(R.id.pro_backups).setVisibility(View.GONE); }else{ liteBackupsFound=false;findViewById(R.id.lite_backups).setVisibility(View.GONE); }; return;
			// A count of 0 does the same and also deletes the backup folder.
			case 0: if(ispro){ proBackupsFound=false;findViewById(R.id.pro_backups).setVisibility(View.GONE); }else{ liteBackupsFound=false;findViewById(R.id.lite_backups).setVisibility(View.GONE); }; backupDir.delete(); return;
			default: Log.e(TAG, "unknown number of backups: " + numberOfBackups); break;
			}
		}
		
		// Only the first file button gets full top padding, and only when no import button is
		// above it.
		boolean firstButton = !showImport;

		// Buttons appear in this fixed order: automatic, older automatic, manual, previous
		// install, then the undo backup.
		if(BackupHandler.checkForBackup(backupDir, "automaticBackup")){
			addBackupButton("automaticBackup", buttonHolder, R.string.automatic_backup, backupClickListener, firstButton, ispro);
			firstButton = false;
		}

		if(BackupHandler.checkForBackup(backupDir, "automaticBackupOld")){
			addBackupButton("automaticBackupOld", buttonHolder, R.string.older_automatic_backup, backupClickListener, firstButton, ispro);
			firstButton = false;
		}

		if(BackupHandler.checkForBackup(backupDir, "manualBackup")){
			addBackupButton("manualBackup", buttonHolder, R.string.manually_created_backup, backupClickListener, firstButton, ispro);
			firstButton = false;
		}
		
		if(BackupHandler.checkForBackup(backupDir, "previousInstallBackup")){
			addBackupButton("previousInstallBackup", buttonHolder, R.string.previous_install_backup, backupClickListener, firstButton, ispro);
			firstButton = false;
		}
		
		if(BackupHandler.checkForBackup(backupDir, "databaseReplacedByBackup")){
			addBackupButton("databaseReplacedByBackup", buttonHolder, R.string.undo_last_backup, backupClickListener, firstButton, ispro);	
		}
	}

	/**
	 * Add button to this screen so user can restore it
	 * @param databaseSuffix if not null, add onclick handling and dbdate
	 * @param buttonHolder add button to this LinerLayout holder
	 * @param textId text id to use for this button
	 * @param backupClickListener onclickhandler
	 * @param firstButton if false, the button gets a smaller top padding
	 * @param ispro if true, the backup is loaded from the PRO backup folder
	 */
	private void addBackupButton(String databaseSuffix, LinearLayout buttonHolder, int textId, View.OnClickListener backupClickListener, boolean firstButton, boolean ispro) {
		// Inflated without a parent, and only then added to the holder.
		ViewGroup buttonView = (ViewGroup) inflater.inflate(R.layout.backup_list_item, null);
		if(!firstButton){
			buttonView.setPadding(1, 0, 1, 1);//left, top, right, bottom
		}
		FuturaButton currentButton = buttonView.findViewById(R.id.button);
		currentButton.setText(textId);
		currentButton.setOnClickListener(backupClickListener);
		// The listeners read this tag to learn which backup to restore.
		currentButton.setTag(databaseSuffix);
		//add button to screen
		buttonHolder.addView(buttonView);

		//fix seperator
		for(int i=0; i<buttonHolder.getChildCount(); i++){
			ViewGroup viewHolder = (ViewGroup) buttonHolder.getChildAt(i);
			if(i==buttonHolder.getChildCount()-1){
				//hide seperator if last one
				View divider = viewHolder.findViewById(R.id.backup_seperator);
				divider.setVisibility(View.GONE);
			}else{
				//make seperator visible
				View divider = viewHolder.findViewById(R.id.backup_seperator);
				divider.setVisibility(View.VISIBLE);
			}
		}

		if(databaseSuffix != null){
			//add last edit date from database
			TextView dateLastEdit = buttonView.findViewById(R.id.date);
			// Reading the file date on the UI thread is avoided; the result is written into this
			// button's date view.
			ASyncTaskHelper.executeInParallell(new LoadDatabaseLastEditedThread(dateLastEdit, databaseSuffix, ispro));
		}
	}

	/**
	 * Load file modification date from database and add it to the button
	 */
	private class LoadDatabaseLastEditedThread extends AsyncTask<Void, Void, Void>{
		/**
		 * Stays 0 when the file is missing or getBackupDir throws, so onPostExecute leaves the
		 * date view empty.
		 */
		long lastEdited;
		TextView dateView;
		String backupName;
		boolean loadFromPRO;

		public LoadDatabaseLastEditedThread(TextView dateView, String backupName, boolean loadFromPRO){ 
			this.dateView = dateView; 
			this.backupName = backupName;
			this.loadFromPRO = loadFromPRO;
		} 

		@Override
		protected Void doInBackground(Void... params) {
			//read date
			try {
				File sdCard = BackupHandler.getSdCardDir();
				File backupDir = BackupHandler.getBackupDir(sdCard, loadFromPRO);
				// The backup name plus ".json", for example "manualBackup.json" for the manual
				// backup.
				File databaseFile = new File(backupDir, backupName + ".json");
				if(!databaseFile.isFile()){ 
					return null;
				}
				lastEdited = databaseFile.lastModified();
			} catch (IOException e) {
				NotesTracker.trackException(BackupActivity.this, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Uses the pattern day, short month, then a two-digit year after a dash.
			if(lastEdited != 0){
				//build string
				CharSequence dateString = DateFormat.format("dd MMM -yy", lastEdited);
				//add it to the view	
				dateView.setText(dateString);
			}
		}
	}

	/**
	 * Class to handle backup button press when at Android > v2.1
	 */
	private class PreviewButtonOnClickListener implements View.OnClickListener{

		Activity activity;
		boolean loadFromPRO;

		public PreviewButtonOnClickListener(Activity activity, boolean loadFromPRO){
			this.activity = activity;
			this.loadFromPRO = loadFromPRO;
		}

		@Override
		public void onClick(View v) {
			// Refuses below API 8, the level from which this listener is used.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { Toast.makeText(activity, "Sorry, Android v2.2 (Froyo) needed", Toast.LENGTH_LONG).show(); return; }
			String databaseSuffix = (String) v.getTag();
			Intent previewIntent = new Intent(activity, PreviewActivity.class);
			// The tag may be null for a provider import; PreviewActivity gets it unchanged along
			// with the PRO flag.
			previewIntent.putExtra("mapkey_database", databaseSuffix);
			previewIntent.putExtra("mapkey_ispro", loadFromPRO);
			// Request code 0; only a RESULT_OK result is acted on in onActivityResult.
			activity.startActivityForResult(previewIntent, 0);
		}
	}

	/**
	 * Class to handle backup button press when at Android <= v2.1
	 */
	private class BackupButtonOnClickListener implements View.OnClickListener{

		private final Activity activity;
		boolean loadFromPRO;
		private String databaseSuffix;

		public BackupButtonOnClickListener(Activity backupActivity, boolean loadFromPRO){
			this.activity = backupActivity;
			this.loadFromPRO = loadFromPRO;
		}

		@Override
		public void onClick(View v) {
			databaseSuffix = (String) v.getTag();
			//restore either ContentProvider or database version
			//backupButtons have db suffix, contentProvider has no db suffix
			Cursor cursor = null;
			// A null tag means the provider import, so the export cursor is fetched here; file
			// backups pass a null cursor.
			if(databaseSuffix == null){
				Uri exportUri = Uri.parse("content://com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider/export");
				cursor = getContentResolver().query(exportUri, null, null, null, null);
			}
			BackupHandler.startBackupThread(activity, dbOperations, databaseSuffix, null, loadFromPRO, false, cursor, true, true);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is registered with this listener; it closes the screen.
		switch(v.getId()){
		case R.id.cancel: finish(); break;
		}
	}
}
