package talvevex.talvevexNotesADC.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import talvevex.talvevexNotesADC.BackupHandler;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.ShortcutHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton access layer over DBconnector for lists, notes, folders, shares and shortcuts. Most
 * methods are synchronized on the one instance.
 */
public class DBoperations{
	/**
	 * Debugging tag.
	 */
	protected static final String TAG = "DBoperations";

	/**
	 * Name of the keys of the list database.
	 */
	public static final String[] listTableKey = {"listPosition", "lastEdited","plainText","synced","trash","alarm","alarmTime", "lock", "manualOrder"};

	/**
	 * Name of the keys of the notes database.
	 */
	public static final String[] noteTableKey = {"listPosition", "notePosition","note","checked","indentation"};

	/**
	 * Counter of the currently open transactions.
	 */
	int transactions = 0;

	/**
	 * Database interface.
	 */
	private DBconnector dbC;

	/**
	 * The context the application is started from.
	 */
	private final Context context;

	/**
	 * The difference in time between the server and the mobile device
	 */
	long serverTimeDiff;

	/**
	 * The singleton instance of this class.
	 */
	private static DBoperations instance;

	/**
	 * Calls getInstance to return the singleton instance of this class.
	 * @return The DBoperations singleton instance.
	 */
	public static synchronized DBoperations getInstance(final Context con) {
		// The application context is kept, so the Context passed in is not retained by the
		// singleton.
		if (instance == null) {
			instance = new DBoperations(con.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Calls getInstance to return the singleton instance of this class. The method requires 
	 * getInstance(Context) to have been called prior to calling this method.
	 * @return The DBoperations singleton instance
	 * @throws IllegalAccessException If getInstance(Context) has not been called first 
	 */
	public static synchronized DBoperations getInstance() throws IllegalAccessException {
		// Fails until getInstance(Context) has created the instance.
		if(instance == null) {
			throw new IllegalAccessException("This singleton has not been instanciated with a context!");
		}
		return instance;
	}

	/**
	 * Constructor to initialize the database with a context.
	 * @param con The context in which the database is initialized in.
	 */
	private DBoperations(final Context con) {
		context = con;
		//Stored difference between server and device time
		serverTimeDiff = PreferenceManager.getDefaultSharedPreferences(con).getLong("server_time_diff", 0);
		dbC = new DBconnector(con);
	}

	/**
	 * Initializes the database interface used by this class.
	 */
	public synchronized void open() {
		// Recreates the connector if needed and opens it only when closed, so repeated calls do no
		// harm.
		if (dbC == null) {
			dbC = new DBconnector(context);
		}
		if(dbC.isClosed()) {
			dbC.open();
		}
	}

	/**
	 * Create the database tables, if not existing already.
	 */
	public synchronized void createTables() {
		dbC.createTables();
	}

	/**
	 * Set the difference in time between the server and the mobile device.
	 * @param serverTimeDiff The time difference.
	 */
	public void setServerTimeDiff(final long serverTimeDiff) {
		this.serverTimeDiff = serverTimeDiff;
	}
	
	/**
	 * Switches the global database to one that is stored on the SD-card.
	 * @param act The activity this call is made from, can be used to invoke Android API's which requires Context.
	 * @param filename The filename from the SD-card.
	 * @param backup The backup filter.
	 */
	public void switchToBackupDatabase(final Activity act, final String filename, final boolean backup) {
		File sdPath = BackupHandler.getSdCardDir();
		File backupDir;
		try {
			backupDir = BackupHandler.getBackupDir(sdPath, backup);
		} catch (IOException e) {
			NotesTracker.trackException(context, e);
			// Without an activity the failure is only tracked and the current database stays in
			// use.
			if(act != null) {
				Toast.makeText(act,act.getString(R.string.sd_card_not_found),  Toast.LENGTH_LONG).show();
				act.finish();
			}
			return;
		}
		File selectedBackupFile = new File(backupDir, filename);
		// Directories and missing paths are rejected here before any switch.
		if(!selectedBackupFile.isFile()) {
			if(act != null) {
				Toast.makeText(act,act.getString(R.string.no_backups_found),  Toast.LENGTH_LONG).show();
				act.finish();
			}
			return;
		}
		try {
			startConnectionToExternalDatabase(selectedBackupFile.getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
		}
	}

	/**
	 * Connect to an external database, used for loading a backup.
	 * @param path The SD-card path to the external database.
	 */
	public synchronized void startConnectionToExternalDatabase(final String path) {
		dbC.switchDatabase(path);
	}

	/**
	 * Change back to the global default database after an external database has been loaded,
	 * reload any view (Activity or Cursor) after calling this!.
	 */
	public synchronized void stopConnectionToExternalDatabase() {
		// Switches by file name back to the default database; open cursors still point at the old
		// one.
		dbC.switchDatabase("ToDoDB.sqlite");
	}

	// function for sqllite database interface

	/**
	 * Executes the raw select SQL statement.
	 * @param sql The SQL sting to be executed.
	 * @param selectionArgs The arguments for the SQL query.
	 * @return A valid cursor with the result of the SQL statement.
	 */
	public synchronized Cursor rawQuery(final String sql, final String[] selectionArgs) {
		return dbC.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * Executes the non-returning SQL statement.
	 * @param sql The SQL string to be executed.
	 */
	public synchronized void execSQL(final String sql) {
		dbC.execSQL(sql);
	}

	////////////////////////////////////////////////////////////////////////////////
	//															 /INTEGRITY\
	////////////////////////////////////////////////////////////////////////////////
	// all the basic functions to start/end transactions or check for data corruption

	public synchronized void validateDatabase() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The validation runs as one transaction. Any exception is logged and tracked, not
		// rethrown, and the transaction ends without being marked successful.
		beginTransaction();
		try {
			DatabaseValidation.validateDatabase(context, this, settings, settings.edit());
			setTransactionSuccessful();
		} catch (Exception  e) {
			Log.e(TAG, "validateDatabase failed, stopping quitely...");
			e.printStackTrace();
			NotesTracker.trackException(context, e);
		} finally {
			endTransaction();
		}
	}

	public synchronized boolean checkDatabaseIntegrity() {
		return DatabaseValidation.checkDatabaseIntegrity(context);
	}

	////////////////////////////////////////////////////////////////////////////////
	//															  /ADD DATA\
	////////////////////////////////////////////////////////////////////////////////
	// Functions used to add all data to the database

	public synchronized void createList(final long listPosition, final String title, final String content, final String folderName) {
		dbC.beginTransaction();
		String workingContent = content;
		try { 
			//Remove all heading spaces...
			while(workingContent.startsWith(" ")) workingContent = workingContent.substring(1);
			//The list is not plain text if it starts with:
			//[ ]
			//[X]
			//[]
			//Otherwise it is treated as plain text, no matter what it starts with
			boolean plainText = true;
			// Only these three prefixes switch to checkbox mode; lowercase "[x]" is not among them
			// here.
			if(workingContent.startsWith("[ ]") || workingContent.startsWith("[X]") || workingContent.startsWith("[]")) plainText = false;

			// The title is always stored at notePosition 0. addNotes numbers the body lines from
			// 1.
			addNote(listPosition, 0, title, false, 0);
			// The original content is split, not the trimmed copy, so the first line keeps its
			// leading spaces for indentation. String.split drops trailing empty strings, so
			// "a\n\n" gives only the note "a".
			addNotes(listPosition, plainText, content.split("\n"));

			// The listPosition doubles as the lastEdited time. The list is stored as synced with
			// manualOrder 1000, and serverSync is false, so serverTimeDiff is not added.
			addList(listPosition, listPosition, plainText, true,false, false,0L, false, 1000,false);

			// A null folder name stores no relation; addFolderListRelation returns -1 in that
			// case.
			addFolderListRelation(folderName, listPosition);

			dbC.setTransactionSuccessful();
		} finally {
			dbC.endTransaction();
		}
	}
	
	/**
	 * Parses the given text lines and adds notes to the database based on the content of the lines of text and the given listPosition and applies the correct note positions automatically.
	 * @param listPosition The listPosition the notes should be added for, e.g the list they are relation to.
	 * @param plainText If the original text was plain text or not.
	 * @param text The text in a String array, divided by newline as an array.
	 */
	private void addNotes(final long listPosition, final boolean plainText, final String[] text) {
		// notePosition is incremented before each insert, so body rows get positions 1..n. Empty
		// lines in the middle still become rows.
		int notePosition = 0;
		for (int i = 0; i < text.length; i++) {
			String note = text[i];
			boolean check = false;
			int indentation = 0;
			if(!plainText) {
				// Two leading spaces make one indentation step, rounding up: 0 spaces give 0, 1 or
				// 2 give 1, 3 or 4 give 2.
				while(note.startsWith(" ")) {
					indentation++;
					note = note.substring(1);
				}
				indentation++;
				indentation /= 2;
				// The forms with a trailing space are tested before the shorter forms, so the
				// separating space is stripped too. "[] " must also be tested before "[]" for the
				// same reason.
				if(note.startsWith("[X] ") || note.startsWith("[x] ")) {
					check = true;
					note = note.substring(4);
				} else if(note.startsWith("[ ] ")) {
					note = note.substring(4);
				} else if(note.startsWith("[X]") || note.startsWith("[x]")) {
					check = true;
					note = note.substring(3);
				} else if(note.startsWith("[ ]") || note.startsWith("[] ")) {
					note = note.substring(3);
				} else if(note.startsWith("[]")) {
					note = note.substring(2);
				}

			}
			notePosition++;
			addNote(listPosition, notePosition, note, check, indentation);
		}
	}

	/**
	 * Adds a list with relation to the note content at the same listPosition.
	 * @param listPosition The listPosition and ID value of this note list, ID is same as the listPosition.
	 * @param lastEdited The timestamp of when the list was last edited.
	 * @param plainText If the list is in the native format plaintext (used to render UI, and share accordingly)
	 * @param synced The synced status of this list.
	 * @param trash True if the list is put in the trash.
	 * @param alarm True if the alarm has been activated for this list.
	 * @param alarmTime The UNIX timestamp when the alarm should be activated.
	 * @param lock True if this list is locked.
	 * @param manualOrder The manual sort order of this list.
	 * @param serverSync True if the server time difference is to be added to lastEdited.
	 * @return The date of when this note list was last edited.
	 */
	public synchronized long addList(long listPosition, final long lastEdited, final boolean plainText, final boolean synced, final boolean trash, final boolean alarm, final long alarmTime, final boolean lock, final int manualOrder, final boolean serverSync) {
		// -1 is replaced by the current time so the row still gets an id.
		if(listPosition == -1) {
			Log.e(TAG, "TRIED TO SAVE LIST WITH NO ID!!!");
			listPosition = System.currentTimeMillis();
		}
		// Example: lastEdited 1,000 with serverTimeDiff 250 and serverSync true stores 1,250.
		final long newLastEdited = lastEdited+(serverSync ? serverTimeDiff : 0);
		// Values are put by index into listTableKey, so the order of that array must not change.
		ContentValues values = new ContentValues(listTableKey.length);
		values.put(listTableKey[0], listPosition);
		values.put(listTableKey[1], newLastEdited);
		values.put(listTableKey[2], plainText?1:0);
		values.put(listTableKey[3], synced?1:0);
		values.put(listTableKey[4], trash?1:0);
		values.put(listTableKey[5], alarm?1:0);
		values.put(listTableKey[6], alarmTime);
		values.put(listTableKey[7], lock?1:0);
		values.put(listTableKey[8], manualOrder);
		
		dbC.addRow("list", values);
		return newLastEdited;
	}
	
	public synchronized void addListLockedMode(final long listPosition, final boolean locked, final boolean forced) {
		if(listPosition == -1) {
			Log.e(TAG, "addListLockedMode failed do to NO_ID");
			return;
		}
		final ContentValues values = new ContentValues(3);
		values.put("listPosition", listPosition);
		values.put("locked", locked?1:0);
		values.put("forced", forced?1:0);
		// Deleting before inserting keeps at most one locked_mode row per list.
		dbC.deleteRow("locked_mode", "listPosition=?",new String[] {String.valueOf(listPosition)});
		dbC.addRow("locked_mode", values);
	}

	/**
	 * Stores lists received as JSON objects (short keys) in the local database, replacing the rows,
	 * folder relations and shares of lists with the same listPosition.
	 * @param lists The JSON objects of the lists.
	 * @throws JSONException Will throw if it does not manage to extract the needed JSON tags.
	 */
	public synchronized void addLists(final List<JSONObject> lists) throws JSONException {
		beginTransaction();
		try {
			//We will populate this data with the data from the JSON string.
			long listPosition;
			long lastEdited;
			int plainText;
			//Restore the list into the database as is
			int trash;
			int manualOrder;
		
			final int listsSize = lists.size();
			
			String folder;
			final HashMap<String, Long> folderMap = new HashMap<String, Long>();
			Long knownFolderId;
			
			final ContentValues values = new ContentValues(5);
			
			//Setup standard values shared by all lists
			final ContentValues listInsert = new ContentValues(listTableKey.length);
			// These values are put once and reused for every list in this call, so every stored
			// list is marked synced with no alarm.
			listInsert.put(listTableKey[3], 1);//synced
			listInsert.put(listTableKey[5], 0);//alarm
			listInsert.put(listTableKey[6], 0);//alarmTime
			//Loop index
			int newListJSONIndex;
			//Restore every note into the database as is
			JSONObject list;
			JSONArray rows;
			JSONObject row;
			String title;
			int checkboxes;
			int indentation;
			int size;
			for(newListJSONIndex = 0; newListJSONIndex < listsSize; newListJSONIndex++) {
				list = lists.get(newListJSONIndex);

				//Read the data from the JSONObject and store locally
				listPosition = list.getLong("cr");
				lastEdited = list.getLong("le");
				plainText = list.getInt("tt");
				trash = list.getInt("tr");
				manualOrder = list.getInt("mo");
				folder = list.getString("f");
				final int ownerLevel = list.getInt("ol");
				final int shared = list.getInt("sh");
				//Rows will be handled separatly
				rows = list.getJSONArray("r");//Get the JSON note array below the JSON note list object

				//Renew the note list data
				listInsert.put(listTableKey[0], listPosition);
				listInsert.put(listTableKey[1], lastEdited);
				listInsert.put(listTableKey[2], plainText);
				listInsert.put(listTableKey[4], trash);//trashed
				listInsert.put(listTableKey[8], manualOrder);
				
				// An existing row is updated in place. lock is not part of listInsert yet, so the
				// update keeps the local lock value.
				if(dbC.updateRow("list", listInsert, "listPosition="+listPosition, null) < 1) {
					listInsert.put(listTableKey[7], 0);//lock <- IS DEFAULT VALUE for new lists to start with anyway...
					deleteList(listPosition);
					
					dbC.addRow("list", listInsert);
					// Taken out again, so a later existing list keeps its local lock.
					listInsert.remove(listTableKey[7]);
					Log.d(TAG, "Note does not exist added!");
				} else {
					Log.d(TAG, "Note exists updated, deleting related data! trashed:"+ trash);
					// Notes and folder relations of an existing list are removed and rebuilt below
					// from the JSON rows. Share rows are kept, because addShare updates them.
					deleteListRelationsAndRows(listPosition);
				}
				
				// Trashed lists get no folder relation. folderMap caches the folder id per name
				// within this call, so the folder lookup runs once per name; a name that gave no
				// folder (-1) gets no relation.
				if(trash == 0) {
					knownFolderId = folderMap.get(folder);
					if(knownFolderId == null) {
						long folderId = addFolderListRelation(folder, listPosition);
						folderMap.put(folder, folderId);
					} else if(knownFolderId != -1) {
						addFolderListRelation(knownFolderId, listPosition);
					}
				}
				// An owner level of 0 writes no share row. Otherwise sh 16 gives shared only, 20
				// collaborated only, 36 both, and any other value neither.
				if(ownerLevel != 0) {
					if(shared == 16) {
						addShare(listPosition, ownerLevel, true, false, null);
					} else if(shared == 20) {
						addShare(listPosition, ownerLevel, false, true, null);
					} else if(shared == 36) {
						addShare(listPosition, ownerLevel, true, true, null);
					} else {
						addShare(listPosition, ownerLevel, false, false, null);
					}
				}
				
				size = rows.length();

				// listPosition is set once per list, and the other note keys are overwritten for
				// every row.
				values.put(noteTableKey[0], listPosition);//listPosition
				for (int i = 0; i < size; i++) {
					row = rows.getJSONObject(i);//Has keys: t(title),c(checked),i(intendation)
					title = "";
					// A row without "t" is stored with an empty text rather than failing the
					// import.
					try {
						//Can be missing, if it is the "add note" button
						title = row.getString("t");
					} catch(JSONException e) {
						//The title stays empty
					}
					// "c" is accepted either as an int or as a boolean.
					try {
						checkboxes = row.getInt("c");
					} catch(JSONException e) {
						checkboxes = (row.getBoolean("c")?1:0);
					}
					// A missing "i" throws a JSONException. The whole call then ends without
					// setTransactionSuccessful, so no list of the batch is committed.
					indentation = row.getInt("i");

					// The notePosition is the index in the JSON array, so row 0 becomes the title
					// row.
					values.put(noteTableKey[1], i);//notePosition
					values.put(noteTableKey[2], title);//note
					values.put(noteTableKey[3], checkboxes);//checked
					values.put(noteTableKey[4], indentation);//indentation
					
					dbC.addRow("notes", values);
				}
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}
	public synchronized void addListsVerbose(final ArrayList<JSONObject> lists) throws JSONException  {
		beginTransaction();
		
		try {
			//We will populate this data with the data from the JSON string.
			long listPosition;
			long lastEdited;
			int plainText;
			//Restore the list into the database as is
			int trash;
			int manualOrder;
			
			String folder;
			
			final int listsSize = lists.size();
			
			final HashMap<String, Long> folderMap = new HashMap<String, Long>();
			Long knownFolderId;
			
			final ContentValues values = new ContentValues(5);
			
			ContentValues listInsert = new ContentValues(listTableKey.length);
			listInsert.put(listTableKey[3], 1);
			listInsert.put(listTableKey[5], 0);
			listInsert.put(listTableKey[6], 0);
			listInsert.put(listTableKey[7], 0);
			//Loop index
			int newListJSONIndex;
			//Restore every note into the database as is
			JSONObject jsonNoteList;
			JSONArray rows;
			JSONObject row;
			String title;
			int checkboxes;
			int indentation;
			int size;
			for(newListJSONIndex = 0; newListJSONIndex < listsSize; newListJSONIndex++) {
				jsonNoteList = lists.get(newListJSONIndex);

				//Read the data from the JSONObject and store locally
				listPosition = jsonNoteList.getLong("created");
				lastEdited = jsonNoteList.getLong("last_edited");
				plainText = jsonNoteList.getInt("text_type");
				trash = jsonNoteList.getInt("trash");
				manualOrder = jsonNoteList.getInt("manual_order");
				folder = jsonNoteList.getString("folder");
				final int ownerLevel = jsonNoteList.getInt("owner_level");
				final int shared = jsonNoteList.getInt("shared");
				//Rows will be handled separatly
				rows = jsonNoteList.getJSONArray("rows");//Get the JSON note array below the JSON note list object

				//Renew the note list data
				listInsert.put(listTableKey[0], listPosition);
				listInsert.put(listTableKey[1], lastEdited);
				listInsert.put(listTableKey[2], plainText);
				listInsert.put(listTableKey[4], trash);//trashed
				listInsert.put(listTableKey[8], manualOrder);
				
				// Unlike addLists, every list is deleted and re-inserted here. lock is always
				// reset to 0, and rows need all of text, checked and indentation.
				deleteList(listPosition);
				
				dbC.addRow("list", listInsert);
				
				if(trash == 0) {
					knownFolderId = folderMap.get(folder);
					if(knownFolderId == null) {
						long folderId = addFolderListRelation(folder, listPosition);
						folderMap.put(folder, folderId);
					} else if(knownFolderId != -1) {
						addFolderListRelation(knownFolderId, listPosition);
					}
				}
				
				if(ownerLevel != 0) {
					if(shared == 16) {
						addShare(listPosition, ownerLevel, true, false, null);
					} else if(shared == 20) {
						addShare(listPosition, ownerLevel, false, true, null);
					} else if(shared == 36) {
						addShare(listPosition, ownerLevel, true, true, null);
					} else {
						addShare(listPosition, ownerLevel, false, false, null);
					}
				}
				
				size = rows.length();

				values.put(noteTableKey[0], listPosition);//listPosition
				for (int i = 0; i < size; i++) {
					row = rows.getJSONObject(i);//Has keys: text, checked, indentation
					title = row.getString("text");
					checkboxes = row.getInt("checked");
					indentation = row.getInt("indentation");

					values.put(noteTableKey[1], i);//notePosition
					values.put(noteTableKey[2], title);//note
					values.put(noteTableKey[3], checkboxes);//checked
					values.put(noteTableKey[4], indentation);//indentation
					
					dbC.addRow("notes", values);
				}
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Inserts a row in the notes table.
	 * @param listPosition The listPosition for the note to belong with, combined with the notePosition to construct a identifier row.
	 * @param notePosition The notePosition for the note to belong with, combined with the listPosition to construct a identifier row.
	 * @param note The text for the note to be inserted.
	 * @param checked If this note is checked(true) or empty(false).
	 * @param indentation The indentation.
	 */
	public synchronized void addNote(final long listPosition, final int notePosition, final String note, final boolean checked, final int indentation) {
		final ContentValues values = new ContentValues(5);
		values.put(noteTableKey[0], listPosition);
		values.put(noteTableKey[1], notePosition);
		values.put(noteTableKey[2], note);
		values.put(noteTableKey[3], checked?1:0);
		values.put(noteTableKey[4], indentation);

		dbC.addRow("notes", values);
	}

	/**
	 * Add a shortcut to homescreen call.
	 * @param listPosition The listPosition associated with the shortcut.
	 * @param title The row name of the shortcut, based on the shortcut name on the homescreen.
	 */
	public synchronized void addShortcutNote(final long listPosition, final String title) {
		final ContentValues values = new ContentValues(2);
		values.put("listPosition", listPosition);
		values.put("title", title);

		dbC.addRow("shortcut", values);
	}

	/**
	 * Add a shortcut to homescreen call.
	 * @param folderPosition The folderPosition associated with the shortcut.
	 * @param title The row name of the shortcut, based on the shortcut name on the homescreen.
	 */
	public synchronized void addShortcutFolder(final long folderPosition, final String title) {
		final ContentValues values = new ContentValues(2);
		values.put("folder_id", folderPosition);
		values.put("title", title);

		dbC.addRow("shortcut_folder", values);
	}

	/**
	 * Adds a entry of a folder.
	 * @param folderName The name of the folder to be created.
	 * @param trashed The status of the folder.
	 * @param lastEdited The date of when the folder was last edited.
	 */
	public synchronized long addFolder(final String folderName, final int trashed, final long lastEdited, final boolean serverDiff, final boolean updateExisting) {
		// Folders added through this overload get manual_order 1000.
		return addFolder(folderName, trashed, lastEdited, 1000, serverDiff, updateExisting);
	}

	/**
	 * Adds a entry of a folder.
	 * @param folderName The name of the folder to be created.
	 * @param trashed The status of the folder.
	 * @param lastEdited The date of when the folder was last edited.
	 * @param manualOrder The manual order placement order.
	 */
	public synchronized long addFolder(final String folderName, final int trashed, final long lastEdited, final int manualOrder, final boolean serverDiff, final boolean updateExisting) {
		// Null, blank or longer-than-50-character names store nothing and return -1.
		if(folderName == null) {
			//TODO search database for this folder
			return -1;
		} else if("".equals(folderName.trim())) {
			//TODO search database for this folder
			return -1;
		} else if(folderName.length() > 50) {
			//TODO search database for this folder
			return -1;
		}
		Cursor existingFolder = null; 
		try {
			existingFolder = getFolder(folderName);
			// getFolder does not filter on trash, so a trashed folder with the same name is reused
			// and its id returned. It is only modified when updateExisting is set.
			if(existingFolder.moveToFirst()) {
				final long folderId = existingFolder.getLong(0);
				if(updateExisting) {
					updateFolder(folderId, trashed, lastEdited, serverDiff);
				}
				return folderId;
			}
			final ContentValues folderValues = new ContentValues(4);
			folderValues.put("folder_name", folderName);
			folderValues.put("last_edited", lastEdited+(serverDiff ? serverTimeDiff : 0));
			folderValues.put("trash", trashed);
			folderValues.put("manual_order", manualOrder);

			return dbC.addRow("folder", folderValues);
		} finally {
			if(existingFolder != null) {
				existingFolder.close();
			}
		}
	}
	
	public synchronized boolean addFolders(final JSONArray folders) throws JSONException {
		beginTransaction();
		try {
			boolean foldersWereAdded = false;
			JSONObject folder;
			final int size = folders.length();
			for (int i = 0; i < size; i++) {
				folder = folders.getJSONObject(i);
				// Folder keys: n = name, tr = trash, le = last edited, mo = manual order. Existing
				// folders are updated, and server timestamps are stored without serverTimeDiff.
				addFolder(folder.getString("n"), folder.getInt("tr"), folder.getLong("le"), folder.getInt("mo"), false, true);
				foldersWereAdded = true;
			}
			setTransactionSuccessful();
			// The result is true whenever the array had an entry, even if addFolder rejected every
			// name.
			return foldersWereAdded;
		} finally {
			endTransaction();
		}
	}

	/**
	 * Adds a entry connection a folder to a list, if the folder does not exist, it is created.
	 * @param folderName The name of the folder to connect the list to, if the folder does not exist it will be created.
	 * @param listPosition The listPosition integer that refers to a list.
	 * @return The folder id, or -1 if no folder could be used.
	 */
	public synchronized long addFolderListRelation(final String folderName, final long listPosition) {
		if(folderName == null) {
			//TODO some how alert the user this note is saved in no folder...
			return -1;
		}
		// A missing folder is created, and an existing one is reused as is, including a trashed
		// one.
		final long folderId = addFolder(folderName, 0, System.currentTimeMillis(), true, false);
		if(folderId != -1) {
			addFolderListRelation(folderId, listPosition);
		}
		return folderId;
	}

	/**
	 * Adds a entry connection a folder to a list. Both the folder and list must be preexisting and initiated.
	 * @param folderId The id of the folder to connect the list to.
	 * @param listPosition The listPosition integer that refers to a list.
	 */
	public synchronized void addFolderListRelation(final long folderId, final long listPosition) {
		final ContentValues folderRelationValues = new ContentValues(2);
		folderRelationValues.put("folder_id", folderId);
		folderRelationValues.put("listPosition", listPosition);

		dbC.addRow("folder_list_relation", folderRelationValues);	
	}

	/**
	 * Add a message from the server to show on screen after startup.
	 * @param timestamp The timestamp when the message was aquired.
	 * @param type The type of message.
	 * @param message The message to be displayed if available.
	 * @param url The url that belongs to the message if available.
	 */
	public synchronized void addMessage(final long timestamp, final int type, final String message, final String url) {
		final ContentValues values = new ContentValues(4);
		// Only the non-null one of message and url is stored.
		if(message != null && url != null) {
			values.put("timestamp", timestamp);
			values.put("type", type);
			values.put("message", message);
			values.put("url", url);
		} else if(message == null) {
			values.put("timestamp", timestamp);
			values.put("type", type);
			values.put("url", url);
		} else if(url == null) {
			values.put("timestamp", timestamp);
			values.put("type", type);
			values.put("message", message);
		} else {
			Log.e(TAG, "message and url was null, aborting!");
		}

		dbC.addRow("messages", values);
	}

	/**
	 * Add list to share list, or update if it already exists.
	 * @param listPosition The listPosition associated with this share token.
	 * @param ownerLevel The owner level associated with this list.
	 * @param shared True if the list is shared publicly, otherwise false.
	 * @param collaborated True if the list is collaborated.
	 * @param collaborationIntroducationMessage An introduction message of the collaboration.
	 */
	public synchronized void addShare(final long listPosition, final int ownerLevel, final boolean shared, final boolean collaborated, final String collaborationIntroducationMessage) {
		// Updating first makes this an upsert. A new row is inserted only when no share row exists
		// for the list.
		if(updateShare(listPosition, ownerLevel, shared, collaborated, collaborationIntroducationMessage) == 0) {
			addShare(listPosition, ownerLevel, shared, collaborated, collaborationIntroducationMessage, false);
		}
	}

	/**
	 * Add list to share list.
	 * @param listPosition The listPosition associated with this share token.
	 * @param ownerLevel The owner level associated with this list.
	 * @param shared True if the list is shared publicly, otherwise false.
	 * @param collaborated True if the list is collaborated.
	 * @param collaborationIntroducationMessage An introduction message of the collaboration.
	 * @param clean True to delete the existing share of the list first.
	 */
	private synchronized void addShare(final long listPosition, final int ownerLevel, final boolean shared, final boolean collaborated, final String collaborationIntroducationMessage, final boolean clean) {
		if(clean) {
			deleteShare(listPosition);
		}

		final ContentValues values = new ContentValues(5);
		values.put("listPosition", listPosition);
		values.put("owner_level", ownerLevel);
		values.put("shared", shared ? 1 : 0);
		values.put("collaborated", collaborated ? 1 : 0);
		values.put("with", collaborationIntroducationMessage);

		dbC.addRow("share", values);
	}

	public synchronized void addShares(final JSONArray jsonArray) throws JSONException {
		final int shareArraySize = jsonArray.length();
		// First delete the existing shares
		try {
			// Deletes and inserts run in two separate transactions. If the second pass throws, the
			// deletes from the first pass are already committed.
			dbC.beginTransaction();
			for (int i = 0; i < shareArraySize; i++) {
				JSONObject share = jsonArray.getJSONObject(i);
				deleteShare(share.getLong("cr"));
			}
			dbC.setTransactionSuccessful();
		} finally {
			dbC.endTransaction();
		}
		// Then second for the insert
		try {
			dbC.beginTransaction();
			for (int i = 0; i < shareArraySize; i++) {
				JSONObject share = jsonArray.getJSONObject(i);
				long listPosition = share.getLong("cr");
				int ownerLevel = share.getInt("ol");
				int editLevel = share.getInt("el");
				boolean shared;
				boolean collaborated;
				// editLevel uses the same codes as "sh" in addLists: 36 means shared and
				// collaborated, 20 collaborated only, 16 shared only, anything else neither.
				if(editLevel == 36) {
					shared = true;
					collaborated = true;
				} else if(editLevel == 20) {
					shared = false;
					collaborated = true;
				} else {
					shared = editLevel == 16;
					collaborated = false;
				}

				addShare(listPosition, ownerLevel, shared, collaborated, null, false);
			}
			dbC.setTransactionSuccessful();
		} finally {
			dbC.endTransaction();	
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//															  /UPDATE DATA\
	////////////////////////////////////////////////////////////////////////////////
	// Functions used to modify and update information in the database

	/**
	 * Update the sync status of a entire list.
	 * @param listPosition The ID of the list to be updated.
	 * @param synced The new synced status.
	 */
	public synchronized void updateListSynced(final long listPosition, final boolean synced) {
		final ContentValues values = new ContentValues(1);
		values.put("synced", (synced?1:0));

		dbC.updateRow("list", values, "listPosition=" + listPosition, null);
	}

	/**
	 * Marks the given lists as synced.
	 * @param listIds The listIds of the lists
	 * @return The rows affected.
	 */
	public long updateListSynced(final List<Long> listIds) {
		StringBuilder where = new StringBuilder(48);
		where.append("list.listPosition");
		where.append(" IN (");
		boolean first = true;
		for(Long id : listIds) {
			if(first) {
				first = false;
			} else {
				where.append(",");
			}
			where.append(id);
		}
		where.append(")");
		
		final ContentValues values = new ContentValues(1);
		values.put("synced", 1);
		return dbC.updateRow("list", values, where.toString(), null);
	}

	/**
	 * Update the sync status of a entire database.
	 * @param synced The new synced status.
	 */
	public synchronized void updateAllListSynced(final boolean synced) {
		final ContentValues values = new ContentValues(1);
		values.put("synced", (synced?1:0));

		dbC.updateRow("list", values,null,null);
	}

	/**
	 * Updated the entire list to trashed or not.
	 * @param listPosition The listPosition value of the list to trash.
	 * @param trashed The new trashed value, trashed has Integer values:</ br>
	 * 0: Not trashed. </ br>
	 * 1: Trashed, and visible within GUI. </ br>
	 * 2: Trashed, and is therefor not visible and considered to be gone. </ br>
	 * @param lastEdited The last edit time of the list, set here in correlation to modifying it (trashed).
	 */
	public synchronized void updateListDeletion(final long listPosition, final int trashed, final long lastEdited) {
		final ContentValues values = new ContentValues(4);
		values.put("listPosition", listPosition);
		values.put("trash", trashed);
		// Always adds serverTimeDiff and marks the list unsynced.
		values.put("lastEdited", lastEdited+serverTimeDiff);
		values.put("synced", 0);

		dbC.updateRow("list", values, "listPosition=" + listPosition, null);
		// A failed shortcut removal is tracked but does not undo the trash update.
		if(trashed != 0) {
			try {
				ShortcutHandler.removeShortcutsNote(context, listPosition);
			} catch (SQLiteException e) {
				e.printStackTrace();
				NotesTracker.trackException(context, e);
			}
		}
	}

	/**
	 * Increase the editTime of the list by one.
	 * @param listPosition The note list value.
	 */
	public synchronized void updateListIncreaseLastEdited(final long listPosition) {
		// Adds 1 ms so the list compares as newer without using the clock.
		dbC.execSQL("UPDATE list SET lastEdited=(lastEdited+1) WHERE listPosition=" + listPosition);
	}

	/**
	 * Updated all GUI trashed list to be considered gone.
	 */
	public synchronized void updateListTrashedToGone() {
		final long lastEdited = System.currentTimeMillis();
		final ContentValues values = new ContentValues(2);
		values.put("trash", 2);
		values.put("lastEdited", lastEdited+serverTimeDiff);

		// Moves lists from visible trash (1) to gone (2).
		dbC.updateRow("list", values, "trash= 1", null);
	}

	/**
	 * Updates the manual ordering of a at row of the list table.
	 * @param manualOrder The new row number of this ID.
	 * @param listPosition The note ID that is to be move in the row key name.
	 * @param lastEdited The last edit time of the list, set here in correlation to modifying it (new row number = a changed list).
	 */
	public synchronized void updateListOrdering(final int manualOrder, final long listPosition, final long lastEdited) {
		final ContentValues values = new ContentValues(2);
		values.put("manualOrder", manualOrder);
		values.put("lastEdited", lastEdited+serverTimeDiff);

		dbC.updateRow("list", values, "listPosition=" + listPosition, null);
	}

	/**
	 * Updates the folder of a list.
	 * @param oldFolderId The old folder id.
	 * @param newFolderId The new folder id.
	 */
	public synchronized void updateListFolder(final long oldFolderId, final long newFolderId) {
		final ContentValues values = new ContentValues(1);
		values.put("folder_id", newFolderId);

		dbC.updateRow("folder_list_relation", values, "folder_id=?", new String [] {String.valueOf(oldFolderId)});	
	}

	/**
	 * Updates the name of a folder.
	 * @param oldFolderName The old folder name stored in database.
	 * @param newFolderName The new folder name to be used.
	 */
	public synchronized void updateFolderName(final String oldFolderName, final String newFolderName) {
		// The lookup includes trashed folders, so renaming onto the name of a trashed folder
		// merges into that folder.
		final long newFolderId = getFolderId(newFolderName, true);

		final long lastEdited = System.currentTimeMillis();

		if(newFolderId == -1) {
			//This is simples, just rename
			final ContentValues values = new ContentValues(2);
			values.put("folder_name", newFolderName);
			values.put("last_edited", lastEdited);

			// The folder row is renamed in place, so its id and list relations stay. A new trashed
			// folder with the old name is then added so the old name reads as removed.
			dbC.updateRow("folder", values, "folder_name=?", new String [] {oldFolderName});
			//Add the old folder name as a trashed folder,
			//by marking as trash the old folder effectively removes it from the user's view 
			addFolder(oldFolderName, 1, lastEdited, true, true);
			//Set all lists with this folder as the new edited time (effectively marking for sync)
			updateListLastEditedInFolder(getFolderId(newFolderName, true),lastEdited);
		} else {
			Cursor oldFolder = null;
			try {
				//Find the lists that uses this folder that we want to change and use them bulk update and trash their old folder
				oldFolder = getFolder(oldFolderName);
				if(oldFolder.moveToFirst()) {
					final long oldFolderId = oldFolder.getLong(0);
					// Column 3 of getFolder is manual_order.
					final int oldManualOrder = oldFolder.getInt(3);
					
					//Set all lists with the old folder as the new edited time (effectively marking for sync)
					updateListLastEditedInFolder(oldFolderId,lastEdited);
					//Bulk move all lists to the new folder
					updateListFolder(oldFolderId, newFolderId);
					//Trash the old folder, this will not be of any use to the user now
					updateFolderTrash(oldFolderId, 1, lastEdited, null);
					//The existing folder takes over the order of the old folder
					updateFolderTrash(newFolderId, 0, lastEdited, oldManualOrder);
				} else {
					Log.e(TAG, "updateFolderName failed read from db");
				}
			} finally {
				if(oldFolder != null) {
					oldFolder.close();
				}
			}
		}		
	}

	/**
	 * Updates the manual display order of a folder.
	 * @param folderId The folder id stored in the database.
	 * @param manualOrder The new position of the folder.
	 * @param lastEdited The last date time.
	 */
	public synchronized void updateFolderManualOrder(final long folderId, final int manualOrder, final long lastEdited) {
		final ContentValues values = new ContentValues(2);
		values.put("manual_order", manualOrder);
		values.put("last_edited", lastEdited+serverTimeDiff);

		dbC.updateRow("folder", values, "folder_id=" + folderId, null);
	}

	/**
	 * Mark folder as trash.
	 * @param folderId The folder id stored in the database.
	 * @param trash The <code>trash</code> field of the folder.
	 * @param lastEdited The last date time.
	 * @param manualOrder The new manual order, or null to keep it.
	 */
	public synchronized void updateFolderTrash(final long folderId, final int trash, final long lastEdited, Integer manualOrder) {
		// Lists are trashed but their relations are kept, unlike updateFolder, which also removes
		// them.
		if(trash != 0) {
			trashListsInFolder(folderId);
		}
		final ContentValues values = new ContentValues(3);
		values.put("trash", trash);
		values.put("last_edited", lastEdited+serverTimeDiff);
		if(manualOrder != null) {
			values.put("manual_order", manualOrder);
		}

		dbC.updateRow("folder", values, "folder_id=?", new String [] {String.valueOf(folderId)});
	}

	/**
	 * Mark folder as trash and all lists related to it...
	 * @param folderId The folder id stored in the database.
	 * @param trash The <code>trash</code> field of the folder.
	 * @param lastEdited The last date time of the folder.
	 * @param serverDiff True if the server time difference is to be added to lastEdited.
	 */
	public synchronized void updateFolder(final long folderId, final int trash, final long lastEdited, final boolean serverDiff) {
		// A non-zero trash trashes every list in the folder and drops all its relations.
		if(trash != 0) {
			trashListsInFolder(folderId);
			//= != 0, clean up folder list raltions. All or nothing approach..
			deleteFolderListRelations(folderId);
		}
		final ContentValues values = new ContentValues(2);
		values.put("trash", trash);
		values.put("last_edited", lastEdited+(serverDiff ? serverTimeDiff : 0));

		dbC.updateRow("folder", values, "folder_id=?", new String [] {String.valueOf(folderId)});
	}

	/**
	 * Updates the locked status of list.
	 * @param toLockList True for locking the selected lists, false for unlocking them.
	 * @param whereClause The SQL where clause selecting the lists to (un)lock, if null all lists will be affected.
	 */
	public synchronized void updateLockStatus(final boolean toLockList, final String whereClause) {
		final ContentValues values = new ContentValues(1);
		values.put("lock", toLockList?1:0);
		// A null clause locks or unlocks every list.
		dbC.updateRow("list", values, whereClause,null);
	}

	public synchronized void updateNewlyGoneNotesToNoContent() {
		// Lists that went to trash state 2 within the last 10,000 ms keep only their title row,
		// with the text "a". The title row stays so the list still matches joins on notePosition
		// 0. Each statement computes its own current time.
		dbC.execSQL("UPDATE notes SET note = \"a\" WHERE notePosition=0 AND listPosition IN (SELECT listPosition FROM list WHERE trash=2 AND lastEdited>"+(System.currentTimeMillis()-10000)+" )");
		dbC.execSQL("DELETE FROM notes WHERE notePosition!=0 AND listPosition IN (SELECT listPosition FROM list WHERE trash=2 AND lastEdited>"+(System.currentTimeMillis()-10000)+" )");		
	}
	
	/**
	 * Updates the list alarm data for a given query.
	 * @param whereClause Query for selecting which lists to set.
	 * @param status True to set the alarm status for a list.
	 * @param alarmTime The time when the alarm goes off.
	 * @return True if the operation was a success.
	 */
	public synchronized boolean updateListAlarm(final String whereClause, final boolean status, final long alarmTime) {
		final ContentValues values = new ContentValues(2);
		values.put("alarm", status?1:0);
		values.put("alarmTime", alarmTime);
		try {
			dbC.updateRow("list", values, whereClause, null);
		} catch(final SQLException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			// Returns false only on an SQLException; the alarm is then unchanged.
			return false;
		}
		return true;
	}

	/**
	 * Stores the last time a list was edited.
	 * @param listPosition The listPosition of the list to update the last edit time for.
	 * @param lastEdited UNIX timestamp for when the last edit was made.
	 */
	public synchronized void updateListLastEdited(final long listPosition, final long lastEdited) {
		String[] args = {String.valueOf(listPosition)};
		final ContentValues values = new ContentValues(1);
		values.put("lastEdited", lastEdited+serverTimeDiff);
		dbC.updateRow("list", values, "listPosition=?",args);
	}

	/**
	 * Stores the last edit time for all lists in a folder.
	 * @param folderId The folder whose lists are updated.
	 * @param lastEdited UNIX timestamp for when the last edit was made.
	 */
	public synchronized void updateListLastEditedInFolder(final long folderId, final long lastEdited) {
		final String[] args = {String.valueOf(lastEdited+serverTimeDiff), String.valueOf(folderId)};
		final String query = "UPDATE list SET lastEdited = ? WHERE list.listPosition IN (SELECT listPosition FROM folder_list_relation WHERE folder_id=?)";
		final Cursor c = dbC.rawQuery(query, args);
		// The UPDATE runs only when the cursor is stepped.
		c.moveToFirst();
		c.close();
	}

	/**
	 * Sets the rows without listPosition (because an internal error) them as part of the next row.
	 * @param listPosition The listPosition to set the notes with
	 */
	public synchronized void updateNoIDNotes(final long listPosition) {
		final ContentValues values = new ContentValues(1);
		values.put("listPosition", listPosition);
		// Notes stored with listPosition -1 are moved to the given list.
		dbC.updateRow("notes", values, "listPosition=-1", null);
	}

	/**
	 * Stores the new check status for a desired note.
	 * @param listPosition The listPosition of the note to be changed.
	 * @param notePosition The notePosition that combined with the listPosition creates the unique index.
	 * @param checked The new check status.
	 */
	public synchronized void updateNoteCheck(final long listPosition, final int notePosition, final boolean checked) {
		final ContentValues values = new ContentValues(noteTableKey.length);
		values.put("checked", checked?1:0);
		dbC.updateRow("notes", values, "listPosition=? and notePosition = ?",new String[] {String.valueOf(listPosition), String.valueOf(notePosition)});
	}
	
	/**
	 * Update a share, can be handy because of the return value indicates if it exists, this avoids extra queries.
	 * @param listPosition The listPosition associated with this share token.
	 * @param ownerLevel The owner level associated with this list.
	 * @param shared True if the list is shared publicly, otherwise false.
	 * @param collaborated True if the list is collaborated.
	 * @param collaborationIntroducationMessage An introduction message of the collaboration.
	 * @return The rows affected.
	 */
	public synchronized long updateShare(final long listPosition, Integer ownerLevel, Boolean shared, Boolean collaborated, String collaborationIntroducationMessage) {
		final ContentValues values = new ContentValues(4);
		// A null argument leaves that column unchanged. The returned count tells whether a share
		// row existed: 0 means none.
		if(ownerLevel != null) {
			values.put("owner_level", ownerLevel);
		}
		if(shared != null) {
			values.put("shared", shared ? 1:0);
		}
		if(collaborated != null) {
			values.put("collaborated", collaborated ? 1:0);
		}
		if(collaborationIntroducationMessage != null) {
			values.put("with", collaborationIntroducationMessage);
		}
		return dbC.updateRow("share", values, "listPosition=?", new String[] {String.valueOf(listPosition)});
	}
	
	/**
	 * Stops sharing and collaboration of all lists.
	 */
	public synchronized void updateShareStopAllShare() {
		final ContentValues values = new ContentValues(3);
		values.put("shared", 0);
		values.put("collaborated", 0);
		values.putNull("with");
		
		dbC.updateRow("share", values, null, null);
	}

	/**
	 * Sets all shares as paused and asks to sign in again for collaborated lists.
	 */
	public synchronized void updateShareSetAsPaused(final String userName) {
		final ContentValues values = new ContentValues(1);
		values.put("shared", 0);
		dbC.updateRow("share", values,null,null);
		
		final ContentValues collaboratedValues = new ContentValues(1);
		// The user name is put between <b> tags inside the message.
		collaboratedValues.put("with", context.getString(R.string.sign_in_to_continue_collaboration_start)+" <b>"+userName+"</b> "+context.getString(R.string.sign_in_to_continue_collaboration_end));
		dbC.updateRow("share", collaboratedValues, "collaborated!=0", null);
	}

	////////////////////////////////////////////////////////////////////////////////
	//															   /SEARCH DATA\
	////////////////////////////////////////////////////////////////////////////////
	// All search functions for getting information from the database

	/**
	 * Gets a summary of the note data used to present the user the lists.
	 * @param folder The order to get the note lists after folder.
	 * @param orderBy The order to get the note lists after.
	 * @return The note list with that ID: listPosition, lastEdited, noteText
	 */
	public synchronized Cursor getLists(final String folder, final String orderBy, final boolean trying) {
		try {
			if(folder == null) {
				// Without a folder the cursor has 7 columns, with a folder it has 8, including
				// locked. Inner joins leave out lists without a title row or a folder relation.
				final String[] columns = {"notes.listPosition", "lastEdited", "note", "alarm", "lock", "shared", "collaborated"};
				return dbC.getEntriesCustomJoin(
						"notes "+
								"JOIN list ON (notes.listPosition = list.listPosition) "+
								"JOIN folder_list_relation ON (list.listPosition = folder_list_relation.listPosition) "+
								"JOIN folder ON (folder_list_relation.folder_id = folder.folder_id) "+
								"LEFT JOIN share ON (notes.listPosition = share.listPosition)"
						, columns, "notePosition = 0 and list.trash = 0", null, null, null, orderBy, null);
			} else {
				final String[] columns = {"notes.listPosition", "lastEdited", "note", "alarm", "lock", "shared", "collaborated", "locked"};
				return dbC.getEntriesCustomJoin(
						"notes "+
								"JOIN list ON (notes.listPosition = list.listPosition) "+
								"JOIN folder_list_relation ON (list.listPosition = folder_list_relation.listPosition) "+
								"JOIN folder ON (folder_list_relation.folder_id = folder.folder_id) "+
								"LEFT JOIN share ON (notes.listPosition = share.listPosition) "+
								"LEFT JOIN locked_mode ON (notes.listPosition = locked_mode.listPosition)"
						, columns, "folder.folder_name=? and notePosition=0 and list.trash=0", new String [] {folder}, null, null, orderBy, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			// One repair attempt only: the retry passes false, so a second failure is rethrown
			// instead of recursing.
			if(trying) {
				Log.e(TAG, "database error in getMainMenuList... trying to repair");
				validateDatabase();
				return getLists(folder, orderBy, false);
			} else {
				Log.e(TAG, "database error in getMainMenuList...");
				throw e;
			}
		}
	}

	/**
	 * Gets the note lists that are not synced.
	 * @return The note list locals ID.
	 */
	public synchronized List<Long> getListsNotSynced() {
		final String[] columns = {"listPosition"};
		Cursor res = null;
		try {
			res = dbC.getEntries("list", columns, "synced=0", null, null, null, null, null);
			final List<Long> toSync = new ArrayList<Long>();
			while(res.moveToNext()) {
				toSync.add(res.getLong(0));
			}
			return toSync;
		} finally {
			if(res != null) {
				res.close();
			}
		}
	}

	/**
	 * Gets the note last edited times, trashed and get the root note of all GUI trashed list only.
	 * @return The note list with that ID: listPosition, lastEdited, noteText, alarm, lock
	 */
	public synchronized Cursor getTrashedLists() {
		try {
			final String[] columns = {"notes.listPosition", "lastEdited", "note", "alarm", "lock"};
			return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", columns, "notePosition = 0 and trash = 1", null, null, null, "list.lastEdited DESC", null);
		} catch (SQLException e) {
			Log.e(TAG, "database error in getTrashedLists");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the root note and last edited time of all GUI trashed list only.
	 * @return The note list with that ID: listPosition, noteText, lastEdited
	 */
	public synchronized Cursor getTrashedListsBasicColumns() {
		try {
			final String[] columns = {"notes.listPosition", "note", "lastEdited"};
			return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", columns, "notePosition=0 and trash = 1", null, null, null, "list.lastEdited DESC", null);
		} catch (SQLException e) {
			Log.e(TAG, "database error in getTrashedListsBasicColumns");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Gets a summary of all note data limited by the given folder name.
	 * @param folder The folder name to get the data related to, can be null to get all data.
	 * @return All notes from a specific folder.
	 */
	public synchronized Cursor getAllLists(final String folder, final String orderBy, final boolean trying) {
		try {
			final String[] columns = {"notes.listPosition", "lastEdited", "note", "alarm", "lock"};
			if(folder == null) {
				return dbC.getEntriesJoin("notes", "list" , "notes.listPosition", "list.listPosition", columns, "notePosition = 0", null, null, null, orderBy, null);
			} else {
				return dbC.getEntriesTripleJoin("notes", "list","folder_list_relation", "notes.listPosition", "list.listPosition", "notes.listPosition", "folder_list_relation.listPosition", columns, "folder_list_relation.folder_name = ? and notePosition = 0", new String[] {folder}, null, null, orderBy, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			if(trying) {
				Log.e(TAG, "database error in getMainMenuList... trying to repair");
				validateDatabase();
				return getAllLists(folder, orderBy, false);
			} else {
				Log.e(TAG, "database error in getMainMenuList...");
				throw e;
			}
		}
	}

	/**
	 * Gets the lists with at least the given owner level or no share.
	 * @return The listPosition and lastEdited of the lists.
	 */
	public synchronized Cursor getAllLists(int minOwnerLevel) {
		final String[] columns = {"list.listPosition", "lastEdited"};
		final String[] args = {String.valueOf(minOwnerLevel)};
		// Lists without a share row have a NULL owner_level and are always included.
		return dbC.getEntriesLeftJoin("list", "share", "list.listPosition", "share.listPosition", columns, "owner_level>=? OR owner_level IS NULL", args, null, null, "list.listPosition", null);

	}

	/**
	 * Gets the note last edited times of all list only.
	 * @return The note list with that ID: listPosition, lastEdited, noteText, trashed status
	 */
	public synchronized Cursor getMainMenuListLight(final String orderBy) {
		try {
			// The projection is a single comma-separated string, which yields the six columns. The
			// retry after validation is not guarded, so a second failure propagates.
			return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", new String[]{"notes.listPosition, lastEdited, note, trash, alarm, lock"}, "notePosition = 0", null, null, null, orderBy, null);
		} catch (final SQLException e) {
			Log.e(TAG, "database error in getMainMenuList... trying to repair");
			NotesTracker.trackException(context, e);
			validateDatabase();
			return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", new String[]{"notes.listPosition, lastEdited, note, trash, alarm, lock"}, "notePosition = 0", null, null, null, orderBy, null);
		}
	}

	/**
	 * @param listPosition The listPosition of the desired title.
	 * @return The title of the desired listPosition.
	 */
	public synchronized String getTitle(final long listPosition) {
		final String query = "notePosition = 0 and listPosition = "+ listPosition;
		Cursor res = dbC.getEntries("notes", new String [] {"note"}, query, null, null, null, null, null);
		// The title is the row at notePosition 0; null means the list has no title row.
		if(res.moveToFirst()) {
			String title = res.getString(0);
			res.close();
			return title;
		}
		res.close();
		return null;
	}

	/**
	 * Gets the last edited time of a list.
	 * @return The lastEdited of the list.
	 */
	public synchronized Cursor getLastEdited(final long listPosition) {
		final String query = "listPosition="+ listPosition;
		return dbC.getEntries("list", new String[] {"lastEdited"}, query, null, null, null, null, null);
	}

	/**
	 * Gets a summary of the note data for the desired listPosition.
	 * @param listPosition The ID integer to fetch the note from.
	 * @return The note list with that ID: lastEdited, plainText, alarm, alarmTime, lock, manualOrder, trash, <code>locked</code>,
	 * <code>owner_level</code>, <code>with</code>, <code>shared</code> and <code>collaborated</code>
	 */
	public synchronized Cursor getList(final long listPosition, final boolean includeTrash) {
		String[] columns = {"lastEdited", "plainText", "alarm", "alarmTime", "lock", "manualOrder" , "trash", "locked", "owner_level", "with", "shared", "collaborated"};
		String whereClause = includeTrash ? "list.listPosition=?" : "trash = 0 and list.listPosition=?";
		String[] whereArgs = {String.valueOf(listPosition)};
		try {
			// Now get the actual list
			return dbC.getEntriesLeftJoinAndLeftJoin("list", "locked_mode", "share", "list.listPosition", "locked_mode.listPosition", "list.listPosition", "share.listPosition", columns, whereClause, whereArgs, null, null, null, null);
		} catch (SQLiteException e) {
			// LEFT JOINs return the list even without a locked_mode or share row; those columns
			// are then null.
			NotesTracker.trackException(context, e);
			validateDatabase();
			// Now get the actual list
			return dbC.getEntriesLeftJoinAndLeftJoin("list", "locked_mode", "share", "list.listPosition", "locked_mode.listPosition", "list.listPosition", "share.listPosition", columns, whereClause, whereArgs, null, null, null, null);
		}
	}

	/**
	 * Gets the last edit time for a list
	 * @param listPosition The listPosition of the desired list
	 * @return Returns the last edit time stamp
	 */
	public synchronized Cursor getListLastEdited(final long listPosition) {
		final String[] columns = {"lastEdited"};
		String whereClause = "listPosition=" + listPosition;
		return dbC.getEntries("list", columns, whereClause, null, null, null, null, null);
	}

	/**
	 * @return The number of lists in trash.
	 */
	public synchronized int getListTrashCount() {
		final String[] columns = {"COUNT(list.listPosition)"};
		Cursor res = null;
		try {
			res = dbC.getEntries("list", columns, "trash = 1", null, null, null, null, null);
			int ret = 0;
			if(res.moveToFirst()) {
				ret = res.getInt(0);
			}
			return ret;
		}finally {
			if(res != null) res.close();
		}
	}

	/**
	 * Get the notes to a certain note list, used to display the list to the user.
	 * @param listPosition The listPosition of the list.
	 * @return A list with: note text, checked, indentation.
	 */
	public synchronized Cursor getListNotes(final long listPosition) {
		final String[] columns = {"note", "checked", "indentation"};
		final String query = "listPosition="+ listPosition;
		try {
			return dbC.getEntries("notes", columns, query, null, null, null, null, null);
		} catch (final SQLiteException e) {
			NotesTracker.trackException(context, e);
			validateDatabase();
			return dbC.getEntries("notes", columns, query, null, null, null, null, null);
		}
	}

	/**
	 * Queries for all <code>listPosition</code> in the notes database.
	 * @return A list with all the listPosition for the notes.
	 */
	public synchronized Cursor getAllListFromNotes() {
		final String[] columns = {"listPosition"};
		// Grouping returns each listPosition once, newest id first.
		return dbC.getEntries("notes", columns, null, null, "listPosition", null, "listPosition DESC", null);
	}

	/**
	 * Gets the lists that are not trashed with their Google Docs data.
	 * @return A cursor with resourceID, eTag, listPosition, plainText and lastEdited.
	 */
	public synchronized Cursor getListsAsGoogleDocsObjects() {
		String[] columns = {"resourceID", "eTag", "listPosition", "plainText", "lastEdited"};
		return dbC.getEntries("list", columns, "trash = 0", null, null, null, "resourceID ASC", null);
	}

	public Cursor getLists(List<Long> listIDs) {
		final String[] columns = {"list.listPosition", "lastEdited", "plainText", "list.trash", "list.manualOrder", "folder_name"};
		boolean first = true;
		StringBuilder where = new StringBuilder(48);
		where.append("list.listPosition");
		where.append(" IN (");
		for(Long id : listIDs) {
			if(first) {
				first = false;
			} else {
				where.append(",");
			}
			where.append(id);
		}
		where.append(")");
		// Left joins keep lists without a folder, with a null folder_name. A list with several
		// relations appears once per relation.
		return dbC.getEntriesTripleJoinAllLeft("list", "folder_list_relation", "folder", "list.listPosition", "folder_list_relation.listPosition", "folder_list_relation.folder_id", "folder.folder_id", columns, where.toString(), null, null, null, null, null);
	}

	public Cursor getLists() {
		final String[] columns = {
				"list.listPosition", "lastEdited", "plainText", "list.trash", 
				"list.manualOrder", "folder_name", "alarm", "alarmTime",
				"lock", "shared", "collaborated", "owner_level"};

		return dbC.getEntriesCustomJoin(
				"list "+
						"LEFT JOIN folder_list_relation ON (list.listPosition = folder_list_relation.listPosition) "+
						"LEFT JOIN folder ON (folder_list_relation.folder_id = folder.folder_id) "+
						"LEFT JOIN share ON (list.listPosition=share.listPosition)"
				, columns, null, null, null, null, null, null);
	}

	/**
	 * Get all rows of the lists that are not trashed.
	 * @return All not trashed lists.
	 */
	public synchronized Cursor getAllRowsNotTrashed() {
		final String[] columns = {"notes.listPosition", "note"};
		return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", columns, "trash=0", null, null, null, null, null);
	}

	/**
	 * Gets all rows of the lists that are trashed and visible in the GUI.
	 * @return All trashed lists.
	 */
	public synchronized Cursor getAllRowsTrashed() {
		final String[] columns = {"notes.listPosition", "note"};
		return dbC.getEntriesJoin("notes", "list", "notes.listPosition", "list.listPosition", columns, "trash=1", null, null, null, null, null);
	}

	/**
	 * Gets all rows of the lists that are not trashed, related to a specific folder.
	 * @return All note data from list of a specific folder.
	 */
	public synchronized Cursor getAllRowsForFolderNotTrashed(final String folderName) {
		final String[] columns = {"notes.listPosition", "note"};
		final String[] args = {folderName};
		return dbC.getEntriesCustomJoin(
				"folder "+
						"LEFT JOIN folder_list_relation ON (folder.folder_id = folder_list_relation.folder_id) "+
						"LEFT JOIN list ON (folder_list_relation.listPosition = list.listPosition) "+
						"JOIN notes ON (list.listPosition=notes.listPosition)"
				, columns, "folder_name=? and list.trash=0", args, null, null, null, null);
	}

	/**
	 * Get the shortcut for a desired list.
	 * @param listPosition The listPosition of the desired list.
	 * @return The shortcut, contains only the row data: title.
	 */
	public synchronized Cursor getShortcutsNotes(final long listPosition) {
		final String[] columns = {"title"};
		final String query = "listPosition="+ listPosition;
		return dbC.getEntries("shortcut", columns, query, null, null, null, null, null);
	}

	/**
	 * Get the shortcut for a desired folder.
	 * @param folderPosition The folderPosition of the desired folder.
	 * @return The shortcut, contains only the row data: title.
	 */
	public synchronized Cursor getShortcutsFolders(final long folderPosition) {
		final String[] columns = {"title"};
		final String query = "folder_id="+ folderPosition;
		return dbC.getEntries("shortcut_folder", columns, query, null, null, null, null, null);
	}

	/**
	 * Get the lists with an alarm set.
	 * @return All data with the alarm data set to true.
	 */
	public synchronized Cursor getAlarms() {
		final String[] columns = {"listPosition", "alarmTime"};
		final String query = "alarm = 1";
		return dbC.getEntries("list", columns, query, null, null, null, "alarmTime", null);
	}

	/**
	 * Retrieves all folders that are not trashed.
	 * @return The database folder cursor.
	 */
	public synchronized Cursor getFolders() {
		final String[] columns = {"folder_name","folder_id"};
		return dbC.getEntries("folder", columns, "trash=0", null, null, null, "manual_order,last_edited,folder_name", null);
	}

	/**
	 * Retrieves all folders, selected by their ids.
	 * @return The database folder cursor.
	 */
	public synchronized Cursor getFolders(final List<Long> folderIDs) {
		final String[] columns = {"folder_name", "trash", "last_edited", "manual_order"};
		boolean first = true;
		StringBuilder where = new StringBuilder(48);
		where.append("folder_id");
		where.append(" IN (");
		for(Long id : folderIDs) {
			if(first) {
				first = false;
			} else {
				where.append(",");
			}
			where.append(id);
		}
		where.append(")");
		return dbC.getEntries("folder", columns, where.toString(), null, null, null, null, null);
	}

	/**
	 * Retrieves all folders, no matter what trash state they have.
	 * @return Retrieves all folders.
	 */
	public synchronized Cursor getAllFolders() {
		final String[] columns = {"folder_name", "trash", "last_edited", "manual_order"};
		return dbC.getEntries("folder", columns, null, null, null, null, "folder_name", null);
	}

	/**
	 * Retrieves the folder with the given name, no matter what trash state it has.
	 * @return The folder id, last_edited, trash and manual_order.
	 */
	public synchronized Cursor getFolder(final String name) {
		final String[] columns = {"folder_id", "last_edited", "trash", "manual_order"};
		final String[] args = {name};
		return dbC.getEntries("folder", columns, "folder_name=?", args, null, null, null, null);
	}

	public synchronized Cursor getFoldersWithListCount() {
		// SUM(list.trash = 0) counts the untrashed lists. A folder without any relation gives NULL
		// rather than 0.
		final String[] columns = {"folder_name", "folder.folder_id", "SUM(list.trash = 0)"};
		return dbC.getEntriesTripleJoinAllLeft("folder", "folder_list_relation", "list", "folder.folder_id", "folder_list_relation.folder_id", "folder_list_relation.listPosition", "list.listPosition", columns, "folder.trash=0", null, "folder.folder_name", null, "manual_order,last_edited,folder_name", null);
	}

	/**
	 * Return a folder ID from a folder name.
	 * @param folderName The folder name of the desired folder ID.
	 * @param includeTrashed True to also find trashed folders.
	 * @return The ID of the folder, or -1 if not found.
	 */
	public synchronized int getFolderId(final String folderName, final boolean includeTrashed) {
		final String[] columns = {"folder_id", "trash"};
		final String selection = includeTrashed ? "folder_name=?" : "trash=0 and folder_name=?";
		final String[] args = {folderName};
		final Cursor res = dbC.getEntries("folder", columns, selection, args, null, null, null, null);
		int folderId = -1;
		// Not found, including a trashed folder when includeTrashed is false, gives -1.
		if(res.moveToFirst()) {
			folderId = res.getInt(0);
		}
		res.close();
		return folderId;
	}

	/**
	 * Gets the folders for the listPosition.
	 * @param listPosition The listPosition of the list.
	 * @return A cursor with the folder ids.
	 */
	public synchronized Cursor getListFolders(final long listPosition) {
		final String[] columns = {"folder_id"};
		final String query = "listPosition="+ listPosition;
		return dbC.getEntries("folder_list_relation", columns, query, null, null, null, null, null);
	}

	/**
	 * Gets the folder name for the listPosition.
	 * @param listPosition The listPosition of the list.
	 * @return The folder name, or null if none.
	 */
	public synchronized String getListFolderName(final long listPosition) {
		final String[] args = {String.valueOf(listPosition)};
		Cursor res = dbC.getEntriesJoin("folder", "folder_list_relation", "folder.folder_id", "folder_list_relation.folder_id", new String[] {"folder_name"}, "listPosition=?", args, null,  null, null, null);
		try {
			if(res.moveToFirst()) {
				// Only the first related folder is returned.
				return res.getString(0);
			} else {
				return null;
			}
		} finally {
			res.close();
		}
	}

	/**
	 * Returns the lists that are not in a folder.
	 * @return A cursor with the lists.
	 */
	public synchronized Cursor getListsWithoutFolder() {
		return dbC.getEntriesLeftJoinAndJoin(
				"list", 
				"folder_list_relation", 
				"notes", 
				"list.listPosition", 
				"folder_list_relation.listPosition", 
				"list.listPosition", 
				"notes.listPosition", 
				new String[] {"notes.listPosition", "lastEdited", "note", "trash", "alarm", "lock", "resourceID"}, 
				"folder_list_relation.folder_name IS NULL and trash = 0 and notePosition = 0", 
				null, null, null, null, null);
	}

	/**
	 * Returns the ids of the lists that are not in a folder.
	 * @return A cursor with the list ids.
	 */
	public synchronized Cursor getListIDsWithoutFolder() {
		return dbC.getEntriesLeftJoin("list", "folder_list_relation", "list.listPosition", "folder_list_relation.listPosition", 
				new String[] {"list.listPosition"}, 
				"folder_list_relation.folder_id IS NULL",
				null, null, null, null, null);
	}
	
	public synchronized Cursor getRows(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		try {
			return dbC.getEntries(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch(SQLException e) {
			NotesTracker.trackException(context, e);
			Log.e(TAG, "database error in getMainMenuList... trying to repair");
			validateDatabase();
			return dbC.getEntries(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	}
	
	/**
	 * Gets the data for an export of all the list.
	 * @return The data to export.
	 */
	public synchronized Cursor getDataForExport() {
		return dbC.rawQuery("SELECT * FROM notes INNER JOIN list ON notes.listPosition = list.listPosition ORDER BY notes.listPosition", null);
	}

	/**
	 * Gets the data for the messages.
	 * @return The message data for the user.
	 */
	public synchronized Cursor getMessages() {
		return dbC.getEntries("messages", new String[] {"timestamp", "type", "message", "url"}, null, null, null, null, "timestamp ASC", null);
	}

	/**
	 * The shared state of a desired list.
	 * @param listPosition The list to be checked if it exist on the shared list.
	 * @return -1 if not in the share list, otherwise 1 if shared plus 2 if collaborated.
	 */
	public synchronized int getSharedType(final long listPosition) {
		final String[] args = {String.valueOf(listPosition)};
		final Cursor res = dbC.getEntries("share", new String[] {"shared", "collaborated"}, "listPosition=?", args, null, null, null, null);
		try {
			if(res.moveToFirst()) {
				// Returns shared (1) plus collaborated (2): 0 is neither, 3 is both, and -1 means
				// no share row.
				final int shared = res.getInt(0) == 0 ? 0 : 1;
				final int collaborated = res.getInt(1) == 0 ? 0 : 2;
				return shared + collaborated;
			} else {
				return -1;
			}
		} finally {
			res.close();
		}
	}

	/**
	 * Checks if the given listPosition is a plain text document.
	 * @param listPosition The listPosition of the desired list.
	 * @return A boolean that verifies is the list is plain text or not.
	 */
	public synchronized boolean isPlainText(final long listPosition) {
		final String query = "listPosition=" + listPosition;
		final Cursor res = dbC.getEntries("list", new String[] {"plainText"}, query, null, null, null, null, null);
		try {
			if(res.moveToFirst()) {
				return res.getInt(0) != 0;
			} else {
				// A missing list counts as not plain text.
				return false;
			}
		} finally {
			res.close();
		}
	}

	/**
	 * Checks if the given note is checked
	 * @param listPosition The listPosition of the note
	 * @param notePosition The notePosition of the note
	 * @return True if the note is checked, otherwise false
	 */
	public synchronized boolean isNoteChecked(final long listPosition, final int notePosition) {
		final String[] columns = {"checked"};
		final Cursor res = dbC.getEntries("notes", columns, "listPosition = ? " + "and notePosition = ?",new String[] {String.valueOf(listPosition), String.valueOf(notePosition)},null,null,null,null);
		boolean isChecked = false;
		if (res.moveToFirst()) {
			if(res.getInt(0) != 0) {
				isChecked = true;
			}
		}
		res.close();
		return isChecked;
	}

	/**
	 * Check if list-folder relations exists.
	 * @return True if list-folder relations exists.
	 */
	public synchronized boolean isListFolderRelationsExisting() {
		final String[] columns = {};
		final Cursor res = dbC.getEntries("folder_list_relation", columns, null, null, null, null, null, null);
		boolean exists = false;
		if (res.getCount() > 0) {
			exists = true;
		}
		res.close();
		return exists;
	}

	public synchronized boolean isListsWithoutTagsExisting() {
		final String[] columns = {"list.listPosition"}; 
		final Cursor res = dbC.getEntriesLeftJoin("list", "folder_list_relation", "list.listPosition", "folder_list_relation.listPosition", columns, "folder_list_relation.folder_name IS NULL and trash = 0", null, null, null, null, null);
		boolean exists = false;
		if (res.getCount() > 0) {
			exists = true;
		}
		res.close();
		return exists;
	}

	////////////////////////////////////////////////////////////////////////////////
	//															DELETE SPECIFIC DATA\
	////////////////////////////////////////////////////////////////////////////////
	// Functions used to delete specific data from the database

	/**
	 * Delete rows from a table.
	 * @param table The table to delete from.
	 * @param query The where clause selecting the rows.
	 * @return The number of deleted rows.
	 */
	public synchronized long deleteRow(final String table, final String query) {
		return dbC.deleteRow(table, query, null);
	}

	/**
	 * Deletes a entry of a list share status.
	 * @param listPosition The listPosition of the list to remove from the share list.
	 */
	public synchronized void deleteShare(final long listPosition) {
		dbC.deleteRow("share", "listPosition=" + listPosition, null);
	}

	/**
	 * Removes a shortcut of a note from the shortcut database.
	 * @param listPosition The list to remove the shortcut from.
	 */
	public synchronized void deleteShortcutNote(final long listPosition) {
		dbC.deleteRow("shortcut", "listPosition=" + listPosition, null);
	}

	/**
	 * Removes a shortcut of a folder from the shortcut database.
	 * @param folderPosition The folder to remove the shortcut from.
	 */
	public synchronized void deleteShortcutFolder(final long folderPosition) {
		dbC.deleteRow("shortcut_folder", "folder_id=" + folderPosition, null);
	}

	/**
	 * Removes a relation of a list-folder from the folder database.
	 * @param folderId The folder to remove the list from.
	 * @param listPosition The list to remove relation to the folder from.
	 */
	public synchronized long deleteFolderListRelation(final int folderId, final long listPosition) {
		return dbC.deleteRow("folder_list_relation", "folder_id=? and listPosition=?", new String[] {String.valueOf(folderId), String.valueOf(listPosition)});
	}

	/**
	 * Removes a relation of a list-folder from the folder database.
	 * @param listPosition The list to remove relation to the folder from.
	 */
	public synchronized long deleteFolderListRelation(final long listPosition) {
		return dbC.deleteRow("folder_list_relation", "listPosition=?",new String[] {String.valueOf(listPosition)});
	}

	/**
	 * Removes all list relations of a folder from the folder database.
	 * @param folderId The folder to remove the lists from.
	 */
	public synchronized long deleteFolderListRelations(final long folderId) {
		return dbC.deleteRow("folder_list_relation", "folder_id=?", new String[] {String.valueOf(folderId)});
	}

	public synchronized void trashListsInFolder(final long folderId) {
		// Only untrashed lists of the folder are touched. They are marked unsynced, and the device
		// time is stored without serverTimeDiff.
		dbC.execSQL(
				"UPDATE list SET " +
						"trash = 1, synced = 0, lastEdited = "+System.currentTimeMillis()+" " + 
						"WHERE list.listPosition IN (" + 
						"SELECT list.listPosition " +
						"from list,folder_list_relation " +
						"WHERE trash = 0 and list.listPosition = folder_list_relation.listPosition and " + 
						"folder_list_relation.folder_id = "+folderId+")"
				);
	}

	/**
	 * Deletes a entire list from the database.
	 * @param listPosition The listPosition of the corresponding list.
	 */
	public synchronized void deleteList(final long listPosition) {
		final String[] args = {String.valueOf(listPosition)};
		// Notes and folder relations are removed only when a list row existed. Share, locked_mode
		// and shortcut rows are left in place.
		final long removed = dbC.deleteRow("list", "listPosition=?", args);
		if(removed > 0) {
			dbC.deleteRow("notes", "listPosition=?", args);
			deleteFolderListRelation(listPosition);
		}
	}

	/**
	 * Deletes the rows and folder relations of a list.
	 * @param listPosition The list to remove the connection from.
	 */
	public synchronized void deleteListRelationsAndRows(final long listPosition) {
		final String[] args = {String.valueOf(listPosition)};
		// The list row itself is kept; callers re-add notes and relations afterwards.
		dbC.deleteRow("notes", "listPosition=?", args);
		deleteFolderListRelation(listPosition);
	}

	/**
	 * Removes all data of the collaborated lists with an owner level below 24.
	 */
	public synchronized void deleteListsCollaboratedNotOwning() {
		String[] columns = {"list.listPosition"}; 
		Cursor collabList = dbC.getEntriesJoin("list", "share", "list.listPosition", "share.listPosition", columns, "collaborated!= 0 AND owner_level<24", null, null, null, null, null);
		if(collabList.moveToFirst()) {
			StringBuilder where = new StringBuilder(48);
			where.append(" IN (");
			boolean first = true;
			do {
				if(!first) {
					where.append(',');
				} else {
					first = false;
				}
				where.append(collabList.getLong(0));
			} while(collabList.moveToNext());//Pick all the reference first...
			where.append(")");
			
			//Delete the Reference in list
			String whereQuery = "listPosition"+where.toString();
			dbC.deleteRow("list", whereQuery, null);
			//Delete the content
			whereQuery = "listPosition"+where.toString();
			dbC.deleteRow("notes", whereQuery, null);
			//Delete the Reference in list once more
			whereQuery = "listPosition"+where.toString();
			dbC.deleteRow("list", whereQuery, null);
			//Delete all the relations the list had 
			whereQuery = "listPosition"+where.toString();
			dbC.deleteRow("folder_list_relation", whereQuery, null);
		}
		collabList.close();
	}

	/**
	 * Removes every list that is marked as trashed and with a last-edited timestamp that is too old.
	 * The unit is in milliseconds and 4 weeks are considered removable, if it is longer ago.
	 */
	public synchronized void deleteOldEntries() {
		final long currentTime = System.currentTimeMillis();
		// 1000L*60*60*24*28 is 2,419,200,000 ms. The L suffix keeps the product in long
		// arithmetic; as int it would exceed 2,147,483,647 and overflow.
		final long maxTrashAge = 1000L*60*60*24*28;//milliseconds in 4 weeks
		final String selection = "trash != 0 and ("+currentTime+" - lastEdited) > " + maxTrashAge;
		final String[] columns = {"listPosition"};
		beginTransaction();
		Cursor res = null;
		try {
			res = dbC.getEntries("list", columns, selection, null, null, null, null, null);
			if(res.moveToFirst()) {
				final int size = res.getCount();
				for (int i = 0; i < size; i++) {
					long listPosition = res.getLong(0);
					// Notes are removed first, while the list rows that select them still exist.
					// The list rows are then deleted with the same selection.
					dbC.deleteRow("notes", "listPosition=" + listPosition, null);
					res.moveToNext();
				}
			}
			dbC.deleteRow("list", selection, null);
			setTransactionSuccessful();
		} finally {
			if(res != null) {
				res.close();
			}
			endTransaction();
		}
	}

	/**
	 * Removes a message from the database.
	 * @param timestamp The timestamp of the message to be removed.
	 */
	public synchronized void deleteMessage(final long timestamp) {
		final String[] args = {String.valueOf(timestamp)};
		dbC.deleteRow("messages", "timestamp=?", args);
	}

	////////////////////////////////////////////////////////////////////////////////
	//															   /CLEAR DATA\
	////////////////////////////////////////////////////////////////////////////////
	// Functions used to clear/delete all the data from all or specific tables

	/**
	 * Deletes all data from all tables.
	 */
	public synchronized void deleteEverything() {
		dbC.deleteRow("notes", null, null);
		dbC.deleteRow("list", null, null);
		dbC.deleteRow("shortcut", null, null);
		dbC.deleteRow("shortcut_folder", null, null);
		dbC.deleteRow("folder_list_relation", null, null);
		dbC.deleteRow("locked_mode",null,null);
		dbC.deleteRow("share", null, null);
	}

	////////////////////////////////////////////////////////////////////////////////
	//															 /IMPORT AND LOAD\
	////////////////////////////////////////////////////////////////////////////////
	// Function to load backups

	/**
	 * Replaces all notes and lists with the data of a backup cursor.
	 * @param cur The cursor to load from, it is closed afterwards.
	 * @return True if the backup was successfully loaded, otherwise false.
	 */
	public synchronized boolean loadBackupWithCursor(final Cursor cur) {
		try {
			dbC.beginTransaction();
			try {
				//Remove all residing data.
				dbC.dropAllNoteTables();
				createTables();
				//Restore every note into the database as is
				String prevListPos = "";
				String currentListPos;
				while(cur.moveToNext()) {
					currentListPos = String.valueOf(cur.getLong(cur.getColumnIndex("listPosition")));
					// New lists are detected only when listPosition changes, so the cursor must
					// keep each list's rows together. getDataForExport orders by
					// notes.listPosition for this. The initial "" never equals a number string, so
					// the first row always adds its list.
					if(!prevListPos.contentEquals(currentListPos)) {//This is new cursor higher level, add row first
						addList(
								cur.getLong(cur.getColumnIndex("listPosition")),
								cur.getLong(cur.getColumnIndex("lastEdited")),
								cur.getInt(cur.getColumnIndex("plaintext"))== 1,
								cur.getInt(cur.getColumnIndex("synced"))== 1,
								cur.getInt(cur.getColumnIndex("trash"))== 1,
								cur.getInt(cur.getColumnIndex("alarm"))== 1,
								cur.getLong(cur.getColumnIndex("alarmTime")),
								cur.getInt(cur.getColumnIndex("lock"))== 1,
								cur.getInt(cur.getColumnIndex("manualOrder")),
								false);
					}
					prevListPos = currentListPos;
					addNote(
							cur.getLong(cur.getColumnIndex("listPosition")),
							cur.getInt(cur.getColumnIndex("notePosition")),
							cur.getString(cur.getColumnIndex("note")),
							cur.getInt(cur.getColumnIndex("checked"))==1,
							cur.getInt(cur.getColumnIndex("indentation"))
							);
				}
				dbC.setTransactionSuccessful();
			} finally {
				dbC.endTransaction();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			return false;
		} finally {
			cur.close();
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////
	//															 /TRANSACTION CONTROL\
	////////////////////////////////////////////////////////////////////////////////
	// Functions for handling transactions (thus keeping database integrity)

	/**
	 * Begin a database transaction, every beginTransaction call requires a matching endTransaction call.
	 */
	public synchronized void beginTransaction() {
		// The counter only tracks calls through these wrappers; direct dbC.beginTransaction calls,
		// as in createList, are not counted. Every begin needs a matching endTransaction.
		transactions++;
		dbC.beginTransaction();
	}

	/**
	 * Marks the current transaction as successful.
	 */
	public synchronized void setTransactionSuccessful() {
		dbC.setTransactionSuccessful();
	}

	/**
	 * End a database transaction, the changes are committed if the transaction has been marked as successful.
	 */
	public synchronized void endTransaction() {
		transactions--;
		dbC.endTransaction();
	}

	////////////////////////////////////////////////////////////////////////////////
	//															  /CONNECTION TO DB\
	////////////////////////////////////////////////////////////////////////////////
	// Functions used to communicate with the databse, close and test connection

	/**
	 * Closes the database.
	 */
	public synchronized void close() {
		dbC.close();
	}

	/**
	 * Check if the database is clossed.
	 * @return True if the database is clostd.
	 */
	public synchronized boolean isClosed() {
		return dbC.isClosed();
	}

	////////////////////////////////////////////////////////////////////////////////
	//															 /SETTERS AND GETTERS\
	////////////////////////////////////////////////////////////////////////////////
	// Java setters and getters methods

	/**
	 * Sets the version of the database.
	 * @param version The version number to set the database too.
	 */
	public synchronized void setVersion(final int version) {
		dbC.setVersion(version);
	}

	/**
	 * Retrieves the version of the database.
	 * @return The version of the database.
	 */
	public synchronized int getVersion() {
		return dbC.getVersion();
	}

	////////////////////////////////////////////////////////////////////////////////
	//															 /CLEANUP\
	////////////////////////////////////////////////////////////////////////////////
	// Functions helping in cleaning up stuff automatically (outside normal use of this class)

	public synchronized void placeNotesInFolders(final boolean retry) {
		beginTransaction();
		Cursor folderlessLists = null;
		Exception error = null;
		try {
			folderlessLists = getListIDsWithoutFolder();

			if(folderlessLists.moveToFirst()) {
				//Put the lists without a folder into the default folder
				final long folderId = addFolder(context.getString(R.string.folder_my_notes), 0, System.currentTimeMillis(), true, false);
				do {
					final long listId = folderlessLists.getLong(0);
					addFolderListRelation(folderId, listId);
				} while(folderlessLists.moveToNext());
			}

			setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			error = e;
		} catch (Exception e) {
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			error = e;
		} finally {
			if(folderlessLists != null) {
				folderlessLists.close();
			}
			endTransaction();
		}
		
		// The retry happens only for a missing folder_id column and only once: the recursive call
		// passes false. It runs after endTransaction, so the failed transaction is closed first.
		if(error != null && error.getMessage() != null && error.getMessage().startsWith("no such column: folder_id") && retry) {
			DatabaseValidation.validateFolders(this);
			placeNotesInFolders(false);
		}
	}

	public synchronized void ensureDatabaseFreshness() {
		// Version 2 is the only version treated as valid without a validation pass.
		if(getVersion() != 2) {
			validateDatabase();
		}
		// Old trashed lists are pruned before folder assignment, so they are not given a folder
		// just before removal.
		deleteOldEntries();
		placeNotesInFolders(true);
	}
}
