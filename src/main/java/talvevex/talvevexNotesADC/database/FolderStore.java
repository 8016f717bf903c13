/*
 * Gives static access to folder rows through one shared DBoperations that is opened lazily on
 * first use. Each public method obtains it through getDbOperations, which shows a toast and
 * returns null when opening fails. Most callers then return -1, 0 or nothing. getAll turns the
 * folder cursor into FolderListItem objects, and the other methods forward single updates (name,
 * manual order, trash flag) with the current time.
 */
package talvevex.talvevexNotesADC.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.FolderListItem;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;

/**
 * Interface to the folders in the database
 * 
 * Does not cache any data.
 * 
 */
public class FolderStore {
	/**
	 * Kept once set; a failed open leaves it null, so the next call tries again.
	 */
	private static DBoperations sDbOperations;
	private static final String TAG = "FolderStore";

	/**
	 * Load all folders from the database
	 * 
	 * @param ctx
	 *            Context to get the database from
	 * @return A list of all folders
	 */
	public static List<FolderListItem> getAll(Context ctx) {
		Cursor cFolders;
		
		FolderListItem folder;
		List<FolderListItem> folders = new ArrayList<FolderListItem>();
		
		// Any error is reported and the folders read so far are returned, so the result can be
		// partial; only SQLite errors show a toast.
		try{
			cFolders = getDbOperations(ctx).getFoldersWithListCount();
			while(cFolders.moveToNext()){
				// Column 1 is the id, 0 the title and 2 the list count; every folder is built with
				// false in the position createFolder fills from isTrash.
				folder = new FolderListItem(
						cFolders.getLong(1),
						cFolders.getString(0),
						cFolders.getInt(2),
						false);
				folders.add(folder);
			}
			cFolders.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			NotesTracker.trackException(ctx, e);
			Log.e(TAG, "getFoldersWithListCount sql error");
			Toast.makeText(ctx, "Database read failed!", Toast.LENGTH_LONG).show();
		}catch(Exception e){
			e.printStackTrace();
			NotesTracker.trackException(ctx, e);
			Log.e(TAG, "getFoldersWithListCount error");
		}
			
		return folders;
	}
	
	public static int getFolderId(Context ctx, String folderName, boolean includeTrashed){
		DBoperations db = getDbOperations(ctx);
		if(db == null){
			// -1 means the database could not be opened; otherwise the value from DBoperations is
			// returned as is.
			return -1;
		}
		return db.getFolderId(folderName, includeTrashed);
	}
	
	public static int getTrashCount(Context ctx){
		DBoperations db = getDbOperations(ctx);
		if(db == null){
			return 0;
		}
		return db.getListTrashCount();
	}

	public static void updateName(Context ctx, String newTitle, String oldTitle){
		DBoperations db = getDbOperations(ctx);
		if(db == null){
			return;
		}
		db.updateFolderName(newTitle, oldTitle);
	}


	/**
	 * Create a new folder item and store it in the database
	 * 
	 * @param ctx
	 *            Context to get the database from
	 * @param folderListItem
	 *            The new folder to create
	 * @return A refreshed version of the new folder
	 */
	public static FolderListItem createFolder(Context ctx, FolderListItem folderListItem) {
		DBoperations dbOperations = getDbOperations(ctx);
		
		// The id comes from addFolder; the returned item takes its title, listCount and isTrash
		// from the argument.
		long id = dbOperations.addFolder(folderListItem.getTitle(), 0, System.currentTimeMillis(), true, true);
		return new FolderListItem(
				id,
				folderListItem.getTitle(),
				folderListItem.listCount,
				folderListItem.isTrash);
	}
	
	public static void updateOrder(Context ctx, List<FolderListItem> allFolders){
		DBoperations dbOperations = getDbOperations(ctx);
		if(dbOperations == null){
			Log.e(TAG, "DbOperations was null!");
			return;
		}
		
		// One timestamp is shared by the whole batch, and each folder's manual order is its index:
		// folders A, B, C get 0, 1, 2.
		long lastEdited = System.currentTimeMillis();
		
		int size = allFolders.size();
		for(int i = 0;i < size; i++){
			FolderListItem item = allFolders.get(i);
			dbOperations.updateFolderManualOrder(item.id, i, lastEdited);
		}
	}
	
	public static void deleteFolder(Context ctx, long folderId){
		DBoperations dbo = getDbOperations(ctx);
		if(dbo == null){
			return;
		}
		// Deleting sets the trash flag to 1 instead of removing the row.
		dbo.updateFolderTrash(folderId, 1, System.currentTimeMillis(), null);
	}

	private FolderStore() {

	}

	/**
	 * On first success the instance is opened, reopened if closed, and made fresh; later calls
	 * return the cached instance without these checks. The corrupt case is caught before
	 * SQLiteException because it is a subclass.
	 */
	public static DBoperations getDbOperations(Context context) {
		if (sDbOperations == null) {
			try {
				sDbOperations = DBoperations.getInstance(context);
				sDbOperations.open();
			} catch (SQLiteDatabaseCorruptException se) {
				NotesTracker.trackException(context, se);
				Toast.makeText(context, context.getString(R.string.database_corrupt), Toast.LENGTH_LONG).show();
				sDbOperations = null;
				return null;
			} catch (SQLiteException sq){
				NotesTracker.trackException(context, sq);
				Toast.makeText(context, context.getString(R.string.database_failed_to_open), Toast.LENGTH_LONG).show();
				sDbOperations = null;
				return null; 
			}
			
			//Reopen the database if it is closed
			if(sDbOperations.isClosed()){
				sDbOperations.open();
			}
			
			sDbOperations.ensureDatabaseFreshness();
		}
		return sDbOperations;
	}
}
