/*
 * Turns folder rows from the database into a JSON array for the server. Both public overloads only
 * choose which rows to read, either the given folder ids or all folders, and pass the cursor to
 * parse. parse writes one object per row, keyed by the ApiConst folder constants.
 */
package talvevex.talvevexNotesADC.serversync;

import android.database.Cursor;

import java.util.List;

import talvevex.talvevexNotesADC.database.DBoperations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoldersToJson {


    protected static final String TAG = "FoldersToJson";



    public static JSONArray generateDataParameter(DBoperations dBoperations, List<Long> folders) throws JSONException {
        return parse(dBoperations, dBoperations.getFolders(folders));
    }

    public static JSONArray generateDataParameter(
            final DBoperations dBoperations) throws JSONException {
        return parse(dBoperations, dBoperations.getAllFolders());
    }

    /**
     * Expects cursor columns 0 to 3 to be name, trash, lastEdited and manualOrder, in that order.
     * An empty cursor yields an empty array. The finally block closes the cursor even when a put
     * throws JSONException.
     */
    private static JSONArray parse(DBoperations dBoperations, Cursor cursor) throws JSONException {
        try {
            JSONArray received = new JSONArray();

            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                int trash = cursor.getInt(1);
                long lastEdited = cursor.getLong(2);
                int manualOrder = cursor.getInt(3);
                JSONObject jObject = new JSONObject();
                jObject.put(ApiConst.FOLDER_NAME, name);
                jObject.put(ApiConst.FOLDER_TRASH, trash);
                jObject.put(ApiConst.FOLDER_LAST_EDITED, lastEdited);
                jObject.put(ApiConst.FOLDER_MANUAL_ORDER, manualOrder);
                received.put(jObject);
            }

            return received;
        } finally {
            cursor.close();
        }
    }

}
