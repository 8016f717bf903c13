/*
 * Applies a server JSON reply to the local database: notes under "notes", folders under "f" and
 * the sync timestamp under "ts". Notes that are new, or newer than the local copy, are collected
 * and added in one batch, while folders are updated or inserted one at a time. Only after both
 * steps is "ts" saved as online_sync_timestamp. The result lists the creation times of changed
 * notes and flags whether anything changed.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.result.GetNewSinceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewSince {

	static final String TAG = "GetNewSince";

	/**
	 * Both arrays must be present, or JSONException is thrown before any change. A missing "ts"
	 * throws after the database was already changed, leaving the old timestamp stored.
	 */
	public static GetNewSinceResult parse(SharedPreferences preferences, DBoperations db, String jsonString) throws JSONException {
		final JSONObject json = new JSONObject(jsonString);
		JSONArray listsResponse = json.getJSONArray("notes");
		JSONArray foldersResponse = json.getJSONArray("f");

		List<Long> updatedListsList = updateNotes(db, listsResponse);
		boolean folderChanged = updateFolders(db, foldersResponse);
		
		// An empty notes list still counts as modified when any folder changed.
		boolean listModified = (updatedListsList.size() > 0) || folderChanged;
		
		GetNewSinceResult result = new GetNewSinceResult(updatedListsList, listModified);
		
		long timestamp = json.getLong("ts");
		
		Editor editor = preferences.edit();
		editor.putLong("online_sync_timestamp", timestamp);
		editor.commit();
		
		return result;
	}

	/** 
	 * 
	 * @return creation times of the lists that were added or updated
	 * @throws JSONException
	 */
	private static List<Long> updateNotes(DBoperations db, JSONArray listsResponse) throws JSONException {
		List<Long> updatedListsList = new ArrayList<Long>();
		List<JSONObject> listsToCreate = new ArrayList<JSONObject>();
		
		for(int i = 0, size = listsResponse.length(); i < size; i++) {
			JSONObject newList = listsResponse.getJSONObject(i);
			JSONObject listToCreate = updateNote(db, newList);
			if(listToCreate != null) {
				listsToCreate.add(listToCreate);
				// Notes are identified by their "cr" creation time, which is also what the caller
				// gets back.
				updatedListsList.add(listToCreate.getLong("cr"));
			}
		}
			
		if(listsToCreate.size() > 0) {
			db.addLists(listsToCreate);
		}

		return updatedListsList;
	}
	
	/**
	 * Returns the server note when no local note has its creation time, or when its "le" is
	 * strictly greater than the stored value, e.g. 150 over 100. An equal or older time returns
	 * null and the note is skipped.
	 */
	private static JSONObject updateNote(DBoperations db, JSONObject newList) throws JSONException {
		long creationTime = newList.getLong("cr");
		long lastEdited;
		
		Cursor cursor = null;
		try {
			//try select from database
			cursor = db.getListLastEdited(creationTime);
			if(cursor.moveToFirst()) {
				lastEdited = newList.getLong("le");
				long oldLastEdited = cursor.getLong(0);
				
				if(lastEdited > oldLastEdited) {
					return newList;
					//TODO support overwriting name
				} else {
					//do nothing, local copy was newer than server
				}
			} else {
				return newList;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}

	/**
	 * 
	 * @return true on any folder updates
	 * @throws JSONException
	 */
	private static boolean updateFolders(DBoperations db, JSONArray foldersResponse) throws JSONException {
		boolean foldersUpdated = false;

		for(int i = 0, size = foldersResponse.length(); i < size; i++) {
			JSONObject newFolder = foldersResponse.getJSONObject(i);
			boolean updated = fixFolder(db, newFolder);
			
			// Once true it stays true, and the loop still processes every folder after the first
			// change.
			if(updated || foldersUpdated) {
				foldersUpdated = true;
			}
		}

		return foldersUpdated;
	}

	/**
	 * 
	 * @param db
	 * @param newFolder
	 * @return true if changes was commited, otherwise false
	 * @throws JSONException
	 */
	private static boolean fixFolder(DBoperations db, JSONObject newFolder) throws JSONException {
		// Folders are matched by the name "n"; column 1 of the row holds the stored last-edited
		// time and column 0 is passed to updateFolder. An existing folder reports true only when
		// the server time is newer, and a folder absent locally is added and also reports true.
		String name = newFolder.getString("n");
		long lastEdited = newFolder.getLong("le");
		
		Cursor cursor = null;
		
		try {
			//try select from database
			cursor = db.getFolder(name);
			if(cursor.moveToFirst()) {
				long oldLastEdited = cursor.getLong(1);
				
				if(lastEdited > oldLastEdited) {
					//update folder
					db.updateFolder(cursor.getLong(0), newFolder.getInt("tr"), lastEdited, false);
					return true;
				} else {
					//do nothing, local copy was newer than server
					return false;
				}
			} else {
				db.addFolder(name, newFolder.getInt("tr"), lastEdited, newFolder.getInt("mo"), false, false);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return true;
	}
}
