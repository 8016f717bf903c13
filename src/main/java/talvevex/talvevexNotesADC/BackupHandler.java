/*
 * Saves the notes database to a backup folder on external storage, both as a JSON export of
 * folders and lists and as a byte copy of the SQLite file, and restores from either form. Each
 * backup has a raw base name to which ".json" or ".sqlite" is added, and it counts as present when
 * either file exists. A restore starts in startBackupThread, which calls loadBackup on a worker
 * thread. loadBackup saves the current data as a temporary backup, checks that the chosen SQLite
 * file opens, restores from JSON with the file copy as fallback, then rebuilds validation, locks
 * and reminders. The static backupSuccessful flag carries the result to the UI task, and a
 * semaphore orders the two.
 */
package talvevex.talvevexNotesADC;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.PermissionCheck;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.DatabaseValidation;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.reminders.ReminderManager;
import talvevex.talvevexNotesADC.serversync.FoldersToJson;
import talvevex.talvevexNotesADC.serversync.GetDiffThread;
import talvevex.talvevexNotesADC.serversync.ListsToJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupHandler {
    private static final String TAG = "BackupHandler";

	/**
	 * Folder name added to the canonical storage path: the first when loadFromPRO is true, the
	 * second otherwise.
	 */
	private static final String BACKUP_DIRECTORY_GOOGLE_DOCS = "/TalvevexNotesBackup/";
	private static final String BACKUP_DIRECTORY_FREE = "/TalvevexNotesFreeBackup/";
	private static final String AUTOMATIC_BACKUP_SQLITE = "automaticBackup.sqlite";
	/**
	 * Callers pass these raw names, and the methods below add SQLITE or JSON to them.
	 */
	public static final String AUTOMATIC_BACKUP_RAW = "automaticBackup";
	private static final String AUTOMATIC_BACKUP_JSON = "automaticBackup.json";
	public static final String OLD_AUTOMATIC_BACKUP_RAW = "automaticBackupOld";
	private static final String OLD_AUTOMATIC_BACKUP_SQLITE = "automaticBackupOld.sqlite";
	private static final String OLD_AUTOMATIC_BACKUP_JSON = "automaticBackupOld.json";
	private static final String PREVIOUS_INSTALL_BACKUP_SQLITE = "previousInstallBackup.sqlite";
	private static final String PREVIOUS_INSTALL_BACKUP_JSON = "previousInstallBackup.json";
	public static final String PREVIOUS_INSTALL_BACKUP_RAW = "previousInstallBackup";
	private static final String MANUAL_BACKUP_SQLITE = "manualBackup.sqlite";
	private static final String MANUAL_BACKUP_JSON = "manualBackup.json";
	public static final String MANUAL_BACKUP_RAW = "manualBackup";
	private static final String TEMPORARY_BACKUP_SQLITE = "temporaryBackup.sqlite";
	private static final String TEMPORARY_BACKUP_JSON = "temporaryBackup.json";
	private static final String TEMPORARY_BACKUP_RAW = "temporaryBackup";

	/**
	 * The temporary backup taken before a restore is renamed to these names once the restore
	 * succeeds, so the data that was replaced stays on disk.
	 */
	private static final String DATABASE_REPLACED_BY_BACKUP_SQLITE = "databaseReplacedByBackup.sqlite";
	private static final String DATABASE_REPLACED_BY_BACKUP_JSON = "databaseReplacedByBackup.json";
	public static final String DATABASE_REPLACED_BY_BACKUP_RAW = "databaseReplacedByBackup";

	public static final String SQLITE = ".sqlite";
	public static final String JSON = ".json";

	/**
	 * Written by the worker thread in startBackupThread and read in its onPostExecute; it is one
	 * flag for every call, not one per restore.
	 */
	protected static boolean backupSuccessful;

	/**
	 * Returns Environment.getExternalStorageDirectory().
	 */
	public static File getSdCardDir(){
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Uses the loadFromPRO false directory, which is where every backup written by this class
	 * goes.
	 */
	public static File getBackupDir(File sdCard) throws IOException{
		return getBackupDir(sdCard,false);
	}


	/**
	 * Returns the backup directory below the given sdcard directory, creating it if needed.
	 */
	public static File getBackupDir(File sdCard, boolean loadFromPRO) throws IOException{
		try{
			String backupDirectory= loadFromPRO?BACKUP_DIRECTORY_GOOGLE_DOCS : BACKUP_DIRECTORY_FREE;
			File backup=new File(sdCard.getCanonicalPath() + backupDirectory);
			// mkdirs creates missing parents and does nothing when the folder exists; an
			// IOException from getCanonicalPath is logged and rethrown.
			backup.mkdirs();
			return backup;
		}catch(IOException e){
			e.printStackTrace();
			throw e;

		}
	}

	/**
	 * Asks before writing the manual backup, with a title that warns of an overwrite when either
	 * file of that name exists; on OK the backup runs on the UI thread and a toast reports the
	 * result.
	 */
	public static void performManualBackup(final Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		File backup;
		try {
			backup = getBackupDir(getSdCardDir());
		} catch (IOException e) {
			Toast.makeText(context, context.getString(R.string.sd_card_not_found),Toast.LENGTH_LONG).show();
			return;
		}
		boolean backupFound = checkForBackup(backup, MANUAL_BACKUP_RAW);
		if (backupFound)
			adb.setTitle(context.getString(R.string.overwrite_current_manual_backup));
		else
			adb.setTitle(context.getString(R.string.create_backup));
		adb.setIcon(R.drawable.ic_dialog_alert);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean success = BackupHandler.backupToSDcard(context,MANUAL_BACKUP_RAW, false);
				if (success) {
					Toast.makeText(context,	context.getString(R.string.backup_created), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,	R.string.backup_failed_sorry, Toast.LENGTH_LONG).show();
				}
			}
		});
		adb.setNegativeButton(R.string.cancel, null);
		adb.create().show();
	}

	/**
	 * Run as the app's first screen opens, when storage may be used: a backup found for an empty
	 * database (a new install) is restored by BackupAutoActivity, else the automatic backup is
	 * written in the background.
	 */
	public static void startAutomaticBackup(Activity activity) {
		// Without write permission nothing happens: no backup and no offer to restore.
		if (!PermissionCheck.hasGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return;
		}
		// A database with notes is backed up on a background thread; an empty one with a backup in
		// either folder opens the restore screen. countBackups returns -1 on error, which the > 0
		// tests treat as no backup.
		if (NoteStore.getNoteCount(activity) > 0) {
			backupToSDcard(activity, AUTOMATIC_BACKUP_RAW, true);
		} else if (countBackups(true) > 0 || countBackups(false) > 0) {
			activity.startActivity(new Intent(activity, BackupAutoActivity.class));
		}
	}

	public static boolean checkForBackup(File backup, String name) {
		boolean backupExists = false;
		File backupJson = new File(backup,name +  BackupHandler.JSON);
		File backupSqlite = new File(backup,name + BackupHandler.SQLITE);
		if (backupJson.isFile() || backupSqlite.isFile()) //either json or sqlite file lets you load the backup
			backupExists = true;
		return backupExists;
	}


	/**
	 * Writes one JSON object with keys folders and lists, built from the database, and returns
	 * false when the file can't be written or the JSON can't be built. The file is created first
	 * so that canWrite tests an existing file.
	 */
	private static boolean backupToJson(Context context, File backup) {
		DBoperations database = DBoperations.getInstance(context);
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			backup.createNewFile();
			if (backup.canWrite()) {
				fw = new FileWriter(backup);
				bw = new BufferedWriter(fw);
				final JSONArray folders = FoldersToJson.generateDataParameter(database);
				final JSONArray lists = ListsToJson.listsToJson(database);

				JSONObject toJson = new JSONObject();
				toJson.put("folders", folders);
				toJson.put("lists", lists);
				String json = toJson.toString();


				bw.write(json);
			} else {
				Log.e(TAG, "backup.canWrite(): " + backup.canWrite());
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			return false;
		} finally{
			// Both writers are closed on every path; closing bw flushes its buffer, so the JSON is
			// complete only after this.
			try {
				if (bw!=null)
					bw.close();
				if (fw!=null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
				NotesTracker.trackException(context, e);
			}
		}
		return true;

	}
	/**
	 * Replaces all data with the contents of backupRaw.json inside one transaction, and returns
	 * false without touching the database when the file can't be read. setTransactionSuccessful is
	 * reached only after every list and folder is added, and endTransaction runs on every path.
	 * synchronized on the class keeps two restores from interleaving.
	 */
	private static synchronized boolean loadFromJson(Context context, File backupDir, String backupRaw) {
		DBoperations dbOperations = DBoperations.getInstance(context);
		File json = new File(backupDir, backupRaw + JSON);
		if (json.canRead()) {
			dbOperations.beginTransaction();
			try {
				final String jsonString = getJsonFromFile(json);
				JSONObject backupJson = new JSONObject(jsonString);

				// Both arrays are read before deleteEverything, so a backup missing either key
				// throws JSONException before anything is deleted.
				JSONArray listsJson = backupJson.getJSONArray("lists");
				JSONArray foldersJson = backupJson.getJSONArray("folders");

				dbOperations.deleteEverything();
				int listCount = listsJson.length();
				// addListsVerbose takes a list of JSONObjects, so the array is unpacked here;
				// folders are passed on as the JSONArray.
				ArrayList<JSONObject> lists = new ArrayList<JSONObject>(listCount);
				for (int i = 0; i < listCount; i++)
					lists.add(listsJson.getJSONObject(i));
				dbOperations.addListsVerbose(lists);
				dbOperations.addFolders(foldersJson);

				dbOperations.setTransactionSuccessful();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
		    	NotesTracker.trackException(context,e);
				return false;
			} catch (IOException e) {
				e.printStackTrace();
		    	NotesTracker.trackException(context,e);
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
		    	NotesTracker.trackException(context,e);
				return false;
			} finally{
				dbOperations.endTransaction();
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole file line by line and appends "\n" after each line, so every line ending
	 * becomes a newline and the text always ends with one; an empty file gives an empty string.
	 * IOException from opening or reading propagates, while one from close is only logged.
	 */
	public static String getJsonFromFile(File file) throws IOException {
		BufferedReader reader = null;
		String ret = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			String line;
			StringBuilder stringBuilder = new StringBuilder(128);
			line = reader.readLine();
			while (line != null) {
				stringBuilder.append(line);
				stringBuilder.append("\n");
				line = reader.readLine();
			}
			ret = stringBuilder.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}


	/**
	 * Copies the file byte by byte and returns true if successful.
	 */
	static boolean copyFiles(File from, File to) {
		try {
			if (!from.isFile()){
				Log.e(TAG, "from.isFile(): " + from.isFile());
				Log.e(TAG, "from.getAbsolutePath(): " + from.getAbsolutePath());
				return false;
			}
			// createNewFile makes to exist so canWrite can be tested, and does nothing if it is
			// already there.
			to.createNewFile();

			if (from.canRead() && to.canWrite()) {
				InputStream in = new FileInputStream(from);
				OutputStream out = null;
				try {
					out = new FileOutputStream(to);
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					if (out != null) out.close();
				}
				return true;
			} else {
				Log.e(TAG, "from.canRead(): " + from.canRead());
				Log.e(TAG, "to.canWrte(): " + to.canWrite());
				return false;

			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows a progress dialog, restores on a plain thread, and runs an AsyncTask that waits on a
	 * semaphore for that thread, then dismisses the dialog and reports on the UI thread. When data
	 * is given, loadBackupWithCursor restores from it instead of from files.
	 */
	public synchronized static void startBackupThread(final Activity activity, final DBoperations dbOperations, final String backupRaw, final String oldFreeBackupRaw, final boolean loadFromPRO, final boolean syncAfter, final Cursor data, final boolean killActivityUponLoad, final boolean showSuccessToast){
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(R.string.loading_backup);
		pd.show();

		// With zero permits, acquire waits for the worker's release, which follows the write of
		// backupSuccessful, so onPostExecute reads this restore's result.
		final Semaphore lock = new Semaphore(0);
		//Do lockey work in a seperate thread to stop freezing
		new Thread(){
			public void run(){
				if (data!=null){
					backupSuccessful = dbOperations.loadBackupWithCursor(data);
				} else {
					backupSuccessful = BackupHandler.loadBackup(activity, dbOperations, backupRaw,oldFreeBackupRaw, loadFromPRO, true);
				}
				// After a successful restore the database is refreshed and its tables created; a
				// server diff sync starts only when syncAfter is true and a cookie value is stored
				// in preferences.
				if (backupSuccessful) {
					dbOperations.ensureDatabaseFreshness();
					dbOperations.createTables();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					String talvevexCookieValue = preferences.getString("talvevexCookieValue", null);
					if (talvevexCookieValue!= null && syncAfter) {
						ASyncTaskHelper.executeInParallell(new GetDiffThread(activity, preferences, false, true, true, true, null));
					}
				}
				// Reached after both success and failure, so the waiting task is freed either way.
				lock.release();
			}
		}.start();

		ASyncTaskHelper.executeInParallell(new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					lock.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				pd.dismiss();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On success with killActivityUponLoad the activity finishes with RESULT_OK for
				// its caller; on failure only a toast is shown.
				if (backupSuccessful) {
					if (showSuccessToast)
						Toast.makeText(activity, R.string.backup_loaded, Toast.LENGTH_LONG).show();
					if (killActivityUponLoad){
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
					}
				} else {
					Toast.makeText(activity, R.string.backup_failed_sorry, Toast.LENGTH_LONG).show();
				}
			}});
	}

	/**
	 * Returns true when the backup named raw, or else oldFreeBackupRaw, passes the integrity check
	 * and restores. With backupPrimaryDBFirst the current data is first saved as the temporary
	 * backup, and the restore is refused if that save fails, so the data being replaced can be
	 * recovered.
	 */
	public static boolean loadBackup(Activity activity, DBoperations dbOperations, String raw, String oldFreeBackupRaw, boolean loadFromPRO, boolean backupPrimaryDBFirst){
		boolean success;
		if (backupPrimaryDBFirst){
			success = backupToSDcard(activity, TEMPORARY_BACKUP_RAW,false);
			if (!success){
				Log.e(TAG, "backupToSDcard failed due to temporary backup fail");
				return false;
			}
		}
		// After restoring, the database is validated, the lock and alarm systems are set up again
		// from it, and the temporary files get the replaced-by-backup names so the next temporary
		// backup doesn't reuse them.
		if (checkBackupIntegrity(dbOperations, raw, loadFromPRO)){ 
			success = restoreFromSDcard(activity, raw, loadFromPRO);
			if ( success ) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				dbOperations.validateDatabase();
				DatabaseValidation.setupLockSystem(dbOperations, preferences);
				ReminderManager.setupAlarmSystem(activity, dbOperations, preferences, true);
				renameBackup(TEMPORARY_BACKUP_SQLITE, DATABASE_REPLACED_BY_BACKUP_SQLITE);
				renameBackup(TEMPORARY_BACKUP_JSON, DATABASE_REPLACED_BY_BACKUP_JSON);
				return true;
			}		
		}
		// The fallback is also tried when raw passed the check but its restore failed.
		if (oldFreeBackupRaw!=null && checkBackupIntegrity(dbOperations, oldFreeBackupRaw, loadFromPRO)){
			success = restoreFromSDcard(activity, oldFreeBackupRaw, loadFromPRO);
			if ( success ) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				dbOperations.validateDatabase();
				DatabaseValidation.setupLockSystem(dbOperations, preferences);
				ReminderManager.setupAlarmSystem(activity, dbOperations, preferences, true);
				renameBackup(TEMPORARY_BACKUP_SQLITE, DATABASE_REPLACED_BY_BACKUP_SQLITE);
				renameBackup(TEMPORARY_BACKUP_JSON, DATABASE_REPLACED_BY_BACKUP_JSON);
				return true;
			}		
		}
		Log.e(TAG, "backupToSDcard failed");
		return false;
	}


	/**
	 * Counts a backup as sound when switchToBackupDatabase opens raw.sqlite without throwing; any
	 * exception marks it corrupt. The external connection is closed in finally for both outcomes.
	 */
	private static boolean checkBackupIntegrity(DBoperations dbOperations,
			String raw, boolean loadFromPRO) {
		boolean backupFailed = false;
		try {
			dbOperations.switchToBackupDatabase(null, raw + SQLITE, loadFromPRO);
		} catch (Exception e) {
			Log.e(TAG, "checkBackupIntegrity: database corrupt");
			backupFailed = true;
		} finally {
			dbOperations.stopConnectionToExternalDatabase();
		}
		return !backupFailed;
	}


	/**
	 * With runInBackground the backup runs on a new thread and true is returned at once, before it
	 * finishes and whatever its outcome; otherwise the backup's own result is returned.
	 */
	public static boolean backupToSDcard(final Context context,final String filename, boolean runInBackground) {
		if (runInBackground){
			new Thread(){
				public void run(){
					backupToSDcard(context, filename);
				}
			}.start();
			return true;
		}
		else
			return backupToSDcard(context, filename);
	}


	/**
	 * Writes filename.json and filename.sqlite into the default backup folder; the results are
	 * ORed, so true means at least one of the two was written.
	 */
	private static boolean backupToSDcard(Context context,
			String filename) {
		File backup;
		boolean success;
		try {
			backup = getBackupDir(getSdCardDir());
		} catch (IOException e) {
			NotesTracker.trackException(context, e);
			return false;
		}
		File database = new File(Constant.DATABASE_PATH);
	   File backupFileSqlite = new File(backup, filename + SQLITE);
	   File backupFileJson = new File(backup, filename + JSON);

		// The current automatic backup is kept as the old one when the last move was more than two days ago.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long timeNow = System.currentTimeMillis();
		long timeSinceLastBackup = timeNow - sp.getLong("timeSinceLastOldAutomaticBackup", 0);
		// Worked example: the limit is 1000*60*60*24*2 = 172,800,000 ms, which fits in an int;
		// when the preference is absent it defaults to 0, so the first automatic backup moves any
		// existing files to the old names.
		if (filename.equals(AUTOMATIC_BACKUP_RAW) && timeSinceLastBackup > (1000 * 60 * 60 * 24 *2)){ // if two days haveve passed
			//take the automatic Backup
			if (backupFileSqlite.isFile()){
				File oldAutomaticBackup = new File(backup, OLD_AUTOMATIC_BACKUP_SQLITE);
				// A successful rename stores the current time and starts the two-day count again,
				// and the new backup is then written at the original path.
				boolean moveBackup = backupFileSqlite.renameTo(oldAutomaticBackup);
				if (moveBackup) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("timeSinceLastOldAutomaticBackup", timeNow);
					edit.commit();
					backupFileSqlite = new File(backup, filename + SQLITE);
				}
			}
			// The JSON file moves on its own, and each successful rename writes the time again.
			if (backupFileJson.isFile()){
				File oldAutomaticBackup = new File(backup, OLD_AUTOMATIC_BACKUP_JSON);
				boolean moveBackup = backupFileJson.renameTo(oldAutomaticBackup);
				if (moveBackup) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("timeSinceLastOldAutomaticBackup", timeNow);
					edit.commit();
					backupFileJson = new File(backup, filename + JSON);
				}
			}
		}
		
		success = backupToJson(context, backupFileJson);
		success |= copyFiles(database, backupFileSqlite);
		return success;
	}


	/**
	 * Renames within the loadFromPRO false folder; returns false when the folder can't be resolved
	 * or renameTo fails, for example when from is absent.
	 */
	private static boolean renameBackup(String from, String to) {
		File backup;
		try {
			backup = getBackupDir(getSdCardDir());
		} catch (IOException e) {
			return false;
		}

		File old = new File(backup, from);
		File newFile = new File(backup, to);
		return old.renameTo(newFile);
	}

	/**
	 * JSON is tried first; only when loadFromJson fails is the SQLite file copied over the live
	 * database at Constant.DATABASE_PATH.
	 */
	private static boolean restoreFromSDcard(Context context,
			String filename, boolean loadFromPRO) {
		File backup = getSdCardDir();
		try {
			backup = getBackupDir(backup,loadFromPRO);
		} catch (IOException e) {
	    	NotesTracker.trackException(context, e);
		}

		if (loadFromJson(context, backup, filename))
			return true;
		File database = new File(Constant.DATABASE_PATH);
		File backupFile = new File(backup, filename + SQLITE);
		if (copyFiles(backupFile, database))		
			return true;
		return false;

	}





	/**
	 * 
	 * @return returns -1 if the backup directory can't be resolved or the sdcard isn't a directory
	 */
	public static int countBackups(boolean loadFromPRO) {
		// Resolves the storage root and the folder for the given flag, and turns an IOException
		// into -1.
		try {
			File sdCard = getSdCardDir();
			return countBackups(sdCard, getBackupDir(sdCard, loadFromPRO));
		}
		catch (IOException e){ return -1; }
	}
	/**
	 * Counts four backup kinds (automatic, old automatic, manual, previous install) once each when
	 * the JSON or SQLite file exists, so the result runs from 0 to 4, or -1 when sdCard is not a
	 * directory. Example: automaticBackup.json, automaticBackup.sqlite and manualBackup.sqlite
	 * give 2. Temporary and replaced-by-backup files are not counted.
	 */
	public static int countBackups(File sdCard, File backup){
		boolean backupFound = false;
		int backups = 0;
		if (!sdCard.isDirectory()){
			return -1;
		}
		
		backupFound = new File(backup, BackupHandler.AUTOMATIC_BACKUP_JSON).isFile();
		backupFound |= new File(backup, BackupHandler.AUTOMATIC_BACKUP_SQLITE).isFile();
		if (backupFound)
			backups++;

		if (new File(backup, OLD_AUTOMATIC_BACKUP_JSON).isFile())
			backups++;
		else if (new File(backup, OLD_AUTOMATIC_BACKUP_SQLITE).isFile())
			backups++;

		if (new File(backup, MANUAL_BACKUP_JSON).isFile())
			backups++;
		else if (new File(backup, MANUAL_BACKUP_SQLITE).isFile())
			backups++;

		if (new File(backup, PREVIOUS_INSTALL_BACKUP_JSON).isFile())
			backups++;
		else if (new File(backup, PREVIOUS_INSTALL_BACKUP_SQLITE).isFile())
			backups++;

		return backups;
	}
}
