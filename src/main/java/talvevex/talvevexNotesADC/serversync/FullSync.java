/*
 * Builds the body of a full sync request from the local database and applies the server's reply.
 * generateDataParameter sends each folder with its name, trash flag, last-edited time and manual
 * order, plus two timestamps per note, in the shape of the sample below. parseSyncResponse reads
 * the reply's "f" and "notes" arrays. It adds the folders to the database, collects note entries
 * marked "U" for upload and stores those marked "D" locally. It returns a GetDiffResult saying
 * what must be uploaded and whether local data changed.
 */
package talvevex.talvevexNotesADC.serversync;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import talvevex.talvevexNotesADC.database.DBoperations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 {"f":[
 			{"n":"Dates","tr":0,"le":1334837286986,"mo":1334837286986},
 			{"n":"Default","tr":0,"le":1334837286103,"mo":1334837286103},
 			{"n":"Tags","tr":0,"le":1334837286482,"mo":1334837286482},
 			{"n":"Prior","tr":0,"le":1334837286622,"mo":1334837286622},
 			{"n":"Location","tr":0,"le":1334837286266,"mo":1334837286266},
 			{"n":"Notes","tr":0,"le":1334837286827,"mo":1334837286827},
 			{"n":"People","tr":0,"le":1334837286225,"mo":1334837286225},
 			{"n":"Reference","tr":0,"le":1334837286371,"mo":1334837286371},
 			{"n":"To Do","tr":0,"le":1334837286314,"mo":1334837286314},
 			{"n":"Privat","tr":0,"le":1334837286694,"mo":1334837286694},
 			{"n":"Series","tr":0,"le":1334837286655,"mo":1334837286655},
 			{"n":"Articles","tr":0,"le":1334837286418,"mo":1334837286418},
 			{"n":"Trash","tr":1,"le":1334837286189,"mo":1334837286189},
 			{"n":"","tr":0,"le":1334837286876,"mo":1334837286876}
 			],
 	"notes": [
 			{"cr": 1334837660012,"le": 1334837660012}
 			]
 		 }*/

public class FullSync {

	protected static final String TAG = "GetDiff";

	/**
	 * Produces a string such as {"f":[{"n":"Default","tr":0,"le":...,"mo":...}],"notes":[]} when
	 * there is one folder and no notes.
	 */
	protected static String generateDataParameter(DBoperations database)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("f", generateFolderJson(database));
		jsonObject.put("notes", generateNotesJson(database));
		return jsonObject.toString();
	}

	private static JSONArray generateFolderJson(DBoperations database)
			throws JSONException {
		// Columns are read by position, so getAllFolders must return name, trash, last edited and
		// manual order as columns 0 to 3.
		Cursor allFolders = database.getAllFolders();
		JSONArray folderArray = new JSONArray();

		while (allFolders.moveToNext()) {
			String folderName = allFolders.getString(0);
			int trash = allFolders.getInt(1);
			long lastEdited = allFolders.getLong(2);
			int manualOrder = allFolders.getInt(3);
			
			JSONObject folderObject = new JSONObject();
			folderObject.put("n", folderName);
			folderObject.put("tr", trash);
			folderObject.put("le", lastEdited);
			folderObject.put("mo", manualOrder);
			
			folderArray.put(folderObject);
		}
		allFolders.close();
		return folderArray;
	}

	private static JSONArray generateNotesJson(DBoperations database)
			throws JSONException {
		// Columns 0 and 1 of this cursor are sent as "cr" and "le"; the server later echoes "cr"
		// to identify notes.
		Cursor allLists = database.getAllLists(16);
		JSONArray jsonArray = new JSONArray();

		Log.d(TAG, "allLists: " + allLists.getCount());
		while (allLists.moveToNext()) {
			long listPosition = allLists.getLong(0);
			Log.d(TAG, "123 listPosition: " + listPosition);
			long lastEdited = allLists.getLong(1);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cr", listPosition);
			jsonObject.put("le", lastEdited);
			
			jsonArray.put(jsonObject);
		}

		allLists.close();
		
		return jsonArray;
	}
	
	public static GetDiffResult parseSyncResponse(DBoperations database,
			String result) throws JSONException {
		
		// Both arrays are fetched before anything is written, so a reply missing either key throws
		// JSONException and changes no local data.
		JSONObject jsonObject = new JSONObject(result);		
		JSONArray folderArray = jsonObject.getJSONArray("f");
		JSONArray noteArray = jsonObject.getJSONArray("notes");
		
		Log.d(TAG, "getDiff result folders: " + folderArray.length());
		Log.d(TAG, "getDiff result notes: " + noteArray.length());

		// Folders are applied before notes; a folder addition alone still marks the result as a
		// local change.
		boolean addedFolder = parseFolderResponse(database, folderArray);

		GetDiffResult getDiffResult = parseNoteResponse(database, noteArray);
		if (addedFolder) {
			Log.d(TAG, "addedFolder");
			getDiffResult.localChangeHappened = true;
		}
		return getDiffResult;
	}

	private static boolean parseFolderResponse(DBoperations database,
			JSONArray result) throws JSONException {
		
		return database.addFolders(result);
	}

	private static GetDiffResult parseNoteResponse(DBoperations database,
			JSONArray jsonArray) throws JSONException {
		ArrayList<Long> uploadNoteList = new ArrayList<Long>();
		ArrayList<Long> updatedNoteList = new ArrayList<Long>();
		boolean localChangeHappened = false;
		ArrayList<JSONObject> downloadedNoteList = new ArrayList<JSONObject>();
		
		int size = jsonArray.length();
		for (int i = 0; i < size; i++) {					
			JSONObject noteInfo = jsonArray.getJSONObject(i);
			// getString throws when "s" is missing; statuses other than "U" and "D" are skipped
			// without effect.
			String status = noteInfo.getString("s");
			if ("U".equals(status)) {
				long created = noteInfo.getLong("cr");
				uploadNoteList.add(created);
			}
			
			else if ("D".equals(status)) {
				// A "D" entry carries the whole note under "no"; its "cr" goes into the updated
				// list and counts as a local change.
				JSONObject note = noteInfo.getJSONObject("no");
				downloadedNoteList.add(note);
				
				long listPosition = note.getLong("cr");
				
				updatedNoteList.add(listPosition);
				localChangeHappened = true;
				
			}
		}
		
		// All downloaded notes are written in one addLists call after the loop, even when the list
		// is empty.
		parseDownloadedNotes(database, downloadedNoteList);
		return new GetDiffResult(uploadNoteList, updatedNoteList,
				localChangeHappened);
	}

	private static void parseDownloadedNotes(DBoperations database, ArrayList<JSONObject> downloadList)
			throws JSONException {
		
		database.addLists(downloadList);
		
		
	}

}
