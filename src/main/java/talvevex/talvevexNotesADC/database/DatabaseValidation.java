package talvevex.talvevexNotesADC.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.serversync.GetAllSharedThread;

public class DatabaseValidation {
	private static final String TAG = "DatabaseValidation";

    protected static void validateDatabase(Context context, DBoperations db,
            SharedPreferences sp, Editor sE) {
    	db.open();
		// Clearing the flag first means the V2 step can only run if the V1 step completes in this
		// call, not because of a flag left from an earlier launch.
		sE.remove("dbv4");
		sE.commit();
			
		try {
			validateDatabaseFromV1(context, db, sp, sE);
		} catch (SQLiteException e) {
			NotesTracker.trackException(context, e);
			validateDatabaseFromV1(context, db, sp, sE);
		}
			
		if(sp.getBoolean("dbv4", false))
		{
			try {
				validateDatabaseFromV2(context, db, sp, sE);
			} catch (SQLiteException e) {
				NotesTracker.trackException(context, e);
				validateDatabaseFromV2(context, db, sp, sE);
			}
		}
		
		if (db.getVersion() != 2){ //Unless the db is at version 2, the folder and folder_list_relation tables are rebuilt.
			// validateFolders sets the version to 2, so later launches skip this rebuild.
			validateFolders(db);
		}
		
		db.createTables();
		
		try{
			// Failures here are reported and swallowed so the sharing steps below still run.
			fixMissingList(context, db);
		}catch(Exception e){
			e.printStackTrace();
			NotesTracker.trackException(context, e);
		}
		
		// Without a stored cookie, lists collaborated on but not owned are deleted;
		// updateShareStopAllShare runs in both cases, and only with a cookie is a
		// GetAllSharedThread started.
		String cookie =  sp.getString("talvevexCookieValue", null);
		if(cookie == null){
			db.deleteListsCollaboratedNotOwning();
		}
		db.updateShareStopAllShare();
		
		if(cookie != null){
			ASyncTaskHelper.executeInParallell(new GetAllSharedThread(context));
		}
		
	}

	/**
	 * Rebuilds the list and notes tables when list lacks a manualOrder column. Copied lists keep
	 * position, lastEdited, plainText, synced and trash, and get false or 0 for every remaining
	 * addList argument.
	 */
	private static void validateDatabaseFromV1(Context context, DBoperations db, SharedPreferences sp, Editor sE)
			throws SQLiteException {
		
		Log.i(TAG, "DO WE NEED DATABASE UPDATE FROM V1?");
		
		boolean hasManualOrder = false;
		
		//If a change in the tables have been made, we need to update. Otherwise, skip database update.
		Cursor cursor = db.rawQuery("pragma table_info(list)", null);
		
		if (cursor.moveToFirst()) {
		    do {
		    	String value = cursor.getString(1);
		        if(value.equals("manualOrder")){
		        	hasManualOrder = true;
		        	break;
		        }
		    } while (cursor.moveToNext());
		}
		cursor.close();
		//The list table has no manualOrder column yet
		if(!hasManualOrder)
		{
			Log.i(TAG, "UPDATE OF DATABASE FROM V1!");
			// Get data from the old  database version and remove old tables
			// create new tables and insert the old data to the new listTables
			// and notesTables
			db.execSQL("DROP TABLE IF EXISTS notesold");
			db.execSQL("DROP TABLE IF EXISTS listold");
			
			// Renaming keeps the old rows readable while a new list table is created under the
			// original name.
			db.execSQL("alter table list rename to listold");
			//Delete or create the tables		
			db.execSQL("create table if not exists list(listPosition long primary key,lastEdited long not null,plainText boolean not null,synced boolean not null,trash boolean not null,alarm boolean not null default 0,alarmTime long not null default 0,lock boolean not null default 0,manualOrder int not null default 1000)");
		
			try {
				cursor = db.getRows("listold", new String[] {"listPosition",
						"lastEdited", "plainText", "synced", "trash"}, null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						boolean plainText = false;
						boolean synced = false;
						boolean trash = false;

						// Stored integers become booleans only when exactly 1, so a stored 2 is
						// copied as false.
						if (cursor.getInt(2) == 1) {
							plainText = true;
						}
						if (cursor.getInt(3) == 1) {
							synced = true;
						}
						if (cursor.getInt(4) == 1) {
							trash = true;
						}

						db.addList(cursor.getLong(0), cursor.getLong(1),
								plainText, synced, trash, false, 0, false, 0, false);
						
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				Log.e(TAG, "ERROR! Aborting!");
				e.printStackTrace();
				// Android's SQLiteException extends SQLException, so a rethrown SQLiteException
				// reaches the retry in validateDatabase.
				throw e;
			}

			db.execSQL("DROP TABLE IF EXISTS listold");

			// Notes are moved only after listold has been copied and dropped; each copied note
			// gets 0 as the last addNote argument.
			db.execSQL("ALTER TABLE notes RENAME TO notesold");

			db.execSQL("create table if not exists notes(" + "_id"
					+ " integer primary key autoincrement," + "listPosition"
					+ " long not null," + "notePosition" + " integer not null,"
					+ "note" + " text not null," + "checked"
					+ " boolean not null," + "indentation"
					+ " integer not null default 0);");

			try {
				cursor = db.getRows("notesold", new String[] {"listPosition",
						"notePosition", "note", "checked" }, null,
						null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						boolean checked = false;
						if (cursor.getInt(3) == 1)
							checked = true;

						db.addNote(cursor.getLong(0), cursor.getInt(1),
								cursor.getString(2), checked, 0);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				Log.e(TAG, "ERROR! Aborting!");
				e.printStackTrace();
				throw e;
			}

			db.execSQL("DROP TABLE IF EXISTS notesold");
			Log.i(TAG, "UPDATE OF DATABASE FROM V1 COMPLETE!");
		}else
			Log.i(TAG, "NO UPDATE OF DATABASE FROM V1!");

		
		// The flag is set whether or not a rebuild happened, marking the V1 step as finished for
		// the gate in validateDatabase.
		sE.putBoolean("dbv4", true);
		sE.commit();
	}
	
	/**
	 * Same rebuild as the V1 step, but triggered by a notes table without an indentation column.
	 * Here the list rows also carry manualOrder, alarm, alarmTime and lock from listold, read by
	 * column index 5 to 8.
	 */
	private static void validateDatabaseFromV2(Context context, DBoperations db, SharedPreferences sp, Editor sE)
			throws SQLiteException {
		
		Log.i(TAG, "DO WE NEED DATABASE UPDATE FROM V2?");

		boolean hasIndentation = false;
		
		//If a change in the tables have been made, we need to update. Otherwise, skip database update.
		Cursor cursor = db.rawQuery("pragma table_info(notes)", null);
		
		if (cursor.moveToFirst()) {
		    do {
		    	String value = cursor.getString(1);
		        if(value.equals("indentation")){
		        	hasIndentation = true;
		        	break;
		        }
		    } while (cursor.moveToNext());
		}
		cursor.close();
		
		//The notes table has no indentation column yet
		if(!hasIndentation)
		{
			Log.i(TAG, "UPDATE OF DATABASE FROM V2!");
			// Get data from the old  database version and remove old tables
			// create new tables and insert the old data to the new listTables
			// and notesTables
			db.execSQL("DROP TABLE IF EXISTS notesold");
			db.execSQL("DROP TABLE IF EXISTS listold");
			
			db.execSQL("alter table list rename to listold");
			//Delete or create the tables		
			db.execSQL("create table if not exists list(listPosition long primary key,lastEdited long not null,plainText boolean not null,synced boolean not null,trash boolean not null,alarm boolean not null default 0,alarmTime long not null default 0,lock boolean not null default 0,manualOrder int not null default 1000)");
		
			try {
				cursor = db.getRows("listold", new String[] {"listPosition",
						"lastEdited", "plainText", "synced", "trash", "manualOrder", "alarm", "alarmTime", "lock"}, null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						boolean plainText = false;
						boolean synced = false;
						boolean trash = false;

						if (cursor.getInt(2) == 1) {
							plainText = true;
						}
						if (cursor.getInt(3) == 1) {
							synced = true;
						}
						if (cursor.getInt(4) == 1) {
							trash = true;
						}

						// Example: a listold row with manualOrder 3, alarm 1, alarmTime 1500 and
						// lock 0 is added with true, 1500, false and 3 in those argument
						// positions.
						db.addList(cursor.getLong(0), cursor.getLong(1),
								plainText, synced, trash, cursor.getInt(6) == 1, cursor.getLong(7), cursor.getInt(8) == 1, cursor.getInt(5), false);
						
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				Log.e(TAG, "ERROR! Aborting!");
				e.printStackTrace();
				throw e;
			}

			db.execSQL("DROP TABLE IF EXISTS listold");

			db.execSQL("ALTER TABLE notes RENAME TO notesold");

			db.execSQL("create table if not exists notes(" + "_id"
					+ " integer primary key autoincrement," + "listPosition"
					+ " long not null," + "notePosition" + " integer not null,"
					+ "note" + " text not null," + "checked"
					+ " boolean not null," + "indentation"
					+ " integer not null default 0);");

			try {
				cursor = db.getRows("notesold", new String[] {"listPosition",
						"notePosition", "note", "checked" }, null,
						null, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						boolean checked = false;
						if (cursor.getInt(3) == 1)
							checked = true;

						// The old notes table has no indentation column in this branch, so each
						// note is copied with 0 as the last argument.
						db.addNote(cursor.getLong(0), cursor.getInt(1),
								cursor.getString(2), checked, 0);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				Log.e(TAG, "ERROR! Aborting!");
				e.printStackTrace();
				throw e;
			}

			db.execSQL("DROP TABLE IF EXISTS notesold");
			Log.i(TAG, "UPDATE OF DATABASE FROM V2 COMPLETE!");
		}else
			Log.i(TAG, "NO UPDATE OF DATABASE FROM V2!");
			
		sE.putBoolean("dbv4", true);
		sE.commit();
	}
	
    /**
     * Drops the folder and folder_list_relation tables with all their rows, lets createTables
     * recreate them, and records version 2.
     */
    protected static void validateFolders(DBoperations db) {
		//Delete and create database folder and folder_list_relation tables
		db.execSQL("DROP TABLE IF EXISTS folder");
		db.execSQL("DROP TABLE IF EXISTS folder_list_relation");
	
		db.createTables();
		
		db.setVersion(2);
	}

	public static void setupLockSystem(DBoperations db, SharedPreferences sp) {
		// A missing "toolSize" preference is taken as the first launch.
		if (sp.getString("toolSize", null) == null) { // First time app is
														// opened
			Log.i(TAG, "REMOVING ALL LOCKS!!");
			db.updateLockStatus(false, null); // Remove all locks
		}
	}
	
	protected static boolean checkDatabaseIntegrity(Context c){
		try{
			//Check that everything is not corrupt.
			SQLiteDatabase db = c.openOrCreateDatabase("ToDoDB.sqlite", Context.MODE_PRIVATE, null);
			db.inTransaction(); //touch the database to make sure it is not damaged
			db.close();
		}catch(SQLiteDatabaseCorruptException ed){
			Log.e(TAG, "DB-ERROR! SQLiteDatabaseCorruptException!");
			NotesTracker.trackException(c, ed);
			return false;
		}catch(SQLException e){
			Log.e(TAG, "DB-ERROR! SQLException!");
			NotesTracker.trackException(c, e);
			return false;
		}
		
		return true;//NO CORRUPT ERROR THROWN, LETS ASSUME ALL IS RIGHT
	}

	/**
	 * Adds list rows for list ids that notes refer to but the list table lacks, and gives notes
	 * with list id -1 a new timestamp id. It only acts when the notes cursor has more rows than
	 * the list cursor. Both cursors are walked together against the list ids in descending order.
	 */
	public static void fixMissingList(Context c, DBoperations db) throws Exception{	
		Cursor cLists = db.getAllListFromNotes();
		Cursor cAllLists = db.getAllLists(null, "list.listPosition DESC", false);
		
		// A null list cursor ends the repair with no changes after closing the notes cursor.
		if(cAllLists == null){
			cLists.close();
			return;
		}
		
		if(cLists.getCount() > cAllLists.getCount()){
			boolean hasListRow = cAllLists.moveToFirst();
			boolean hasNotesRow = cLists.moveToFirst();
			while(hasNotesRow && hasListRow){
				long notesListId = cLists.getLong(0);
				long listId = cAllLists.getLong(0);
								
				// Notes without a list get the current time in milliseconds as their list id; a
				// list for that id is added only when the current list id is not -1.
				if(notesListId==-1){
					long newListId = System.currentTimeMillis();
					db.updateNoIDNotes(newListId);
					
					if(listId != -1){
						Log.e(TAG, "-1 NOTES DETECTED WITHOUT LIST! Adding list: " + notesListId);
						db.addList(newListId, System.currentTimeMillis(), false, false, false, false, 0, false, 0, false);
					}
				}else if(notesListId > listId){
					// Steps the list cursor back, so the step at the end of the loop leaves it on
					// listId for the next notes id.
					cAllLists.moveToPrevious();
					Log.e(TAG, "MISSING LIST DETECTED! Adding list: " + notesListId);
					db.addList(notesListId, System.currentTimeMillis(), false, false, false, false, 0, false, 0, false);
				}
				
				hasListRow = cAllLists.moveToNext();
				hasNotesRow = cLists.moveToNext();
			}
			
			// Note ids left after the list cursor runs out all get a new list, with -1 first
			// replaced by a timestamp id.
			while(hasNotesRow){
				Log.e(TAG, "MISSING LIST DETECTED! Adding list...");
				Long notesListId = cLists.getLong(0);
				
				// notesListId is unboxed here, so this compares values, not references.
				if(notesListId == -1){
					notesListId = System.currentTimeMillis();
					db.updateNoIDNotes(notesListId);
				}
				
				db.addList(notesListId, System.currentTimeMillis(), false, false, false, false, 0, false, 0, false);
				hasNotesRow = cLists.moveToNext();
			}
		}
		
		cLists.close();
		cAllLists.close();

	}
}
