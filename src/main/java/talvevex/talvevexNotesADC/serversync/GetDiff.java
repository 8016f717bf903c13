/*
 * Builds the request body for a diff sync and applies the server's answer. generateDataParameter
 * sends every folder in full and, for each note row read, only its created and lastEdited values.
 * parseSyncResponse requires "f" and "notes" arrays in the reply. It stores the folders through
 * addFolders, sorts note entries into uploaded ids and downloaded notes, and writes the downloaded
 * notes with addLists. The returned GetDiffResult also has localChangeHappened set when addFolders
 * reported a change.
 */
package talvevex.talvevexNotesADC.serversync;

import android.database.Cursor;

import java.util.ArrayList;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.result.GetDiffResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiff {
    
    protected static final String TAG = "GetDiff";
    
    /**
     * folder jsonarray
     * notes jsonarray [cr,le]
     */
    protected static String generateDataParameter(DBoperations dBoperations) throws JSONException {
        // The result looks like
        // {"f":[{"n":name,"tr":trash,"le":lastEdited,"mo":order}],"notes":[{"cr":created,"le":lastEdited}]}.
        JSONObject dataObject = new JSONObject();        
        
        dataObject.put(ApiConst.FOLDER_FOLDERS, generateFolderJson(dBoperations));
        dataObject.put(ApiConst.NOTES_NOTES, generateNotesJson(dBoperations));

        
        return dataObject.toString();
    }
    
    /**
     * Reads the same column layout as FoldersToJson.parse: name, trash, lastEdited, manualOrder.
     */
    private static JSONArray generateFolderJson(DBoperations dBoperations) throws JSONException {
        Cursor cursor = null;
        try {
            cursor = dBoperations.getAllFolders();
            JSONArray array = new JSONArray();

            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                int trash = cursor.getInt(1);
                long lastEdited = cursor.getLong(2);
                int manualOrder  = cursor.getInt(3);
                JSONObject jObject = new JSONObject();
                jObject.put(ApiConst.FOLDER_NAME, name);
                jObject.put(ApiConst.FOLDER_TRASH, trash);
                jObject.put(ApiConst.FOLDER_LAST_EDITED, lastEdited);
                jObject.put(ApiConst.FOLDER_MANUAL_ORDER,manualOrder);
                array.put(jObject);
            }

            return array;
        } finally {
            // The null check covers getAllFolders throwing before a cursor was assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    private static JSONArray generateNotesJson(DBoperations dBoperations) throws JSONException {

        // The loop reads column 0 as created and column 1 as lastEdited; the cursor is closed
        // after the loop ends.
        Cursor cursor = dBoperations.getAllLists(16);

            JSONArray array = new JSONArray();
            // should always traverse all entries.
            while (cursor.moveToNext()) {
                long created = cursor.getLong(0);
                long lastEdited = cursor.getLong(1);
                JSONObject jObject = new JSONObject();
                jObject.put(ApiConst.NOTES_CREATED, created);
                jObject.put(ApiConst.NOTES_LAST_EDITED, lastEdited);
                array.put(jObject);
            }
            cursor.close();
            return array;

    }
    

    public static GetDiffResult parseSyncResponse(DBoperations dBoperations,String syncResponse) throws JSONException {
        JSONObject jObject = new JSONObject(syncResponse);
        // getJSONArray throws JSONException if either key is missing, so both arrays must be
        // present even when empty.
        JSONArray folders = jObject.getJSONArray(ApiConst.FOLDER_FOLDERS);
        JSONArray notes = jObject.getJSONArray(ApiConst.NOTES_NOTES);

        // Folders are applied before notes; the folder flag is then merged into the note result.
        boolean localFolderChange = parseFolderResponse(dBoperations, folders);
        GetDiffResult result = parseNoteResponse(dBoperations, notes);

        if (localFolderChange) {
            result.localChangeHappened = true;
        }
        return result;
    }

    /**
     *
     * @return true, if a folder was downloaded from server
     */
    private static boolean parseFolderResponse(DBoperations dBoperations, JSONArray jsonArray) throws JSONException {

        // Returns addFolders' own result, which is true when a folder came down from the server.
        return dBoperations.addFolders(jsonArray);

    }

    private static GetDiffResult parseNoteResponse(DBoperations dBoperations,JSONArray responseArray) throws JSONException {
        ArrayList<Long> uploaded = new ArrayList<Long>();
        ArrayList<Long> updated = new ArrayList<Long>();
        ArrayList<JSONObject> toBeAdded = new ArrayList<JSONObject>();

            int len = responseArray.length();
            boolean downloadToPhone = false;
            // Statuses other than "U" and "D" are ignored. A "D" entry both queues the note and
            // records its created id in updated.
            for (int i = 0; i < len; i++) {
                JSONObject entry = responseArray.getJSONObject(i);
                String noteStatus = entry.getString(ApiConst.NOTES_STATUS);
                
                // "U" entries carry only a created id, while "D" entries carry the whole note
                // under "no".
                if ("U".equals(noteStatus)) {
                    uploaded.add(entry.getLong(ApiConst.NOTES_CREATED));
                } else if ("D".equals(noteStatus)) {
                    JSONObject jsonNote = entry.getJSONObject(ApiConst.NOTE);
                    toBeAdded.add(jsonNote);
                    updated.add(jsonNote.getLong(ApiConst.NOTES_CREATED));
                    downloadToPhone = true;
                }
            }
            

            
            // All downloaded notes are written in one call after the loop, so a malformed entry
            // throws before any note is stored.
            parseDownloadedNotes(dBoperations,toBeAdded);

        // For entries [{s:"U",cr:5}, {s:"D",no:{cr:9}}, {s:"X"}], uploaded is [5], updated is [9]
        // and downloadToPhone is true.
        return new GetDiffResult(uploaded, updated, downloadToPhone);
    }

    private static void parseDownloadedNotes(DBoperations dBoperations,ArrayList<JSONObject> toBeAdded) throws JSONException {
            dBoperations.addLists(toBeAdded);

    }

}
