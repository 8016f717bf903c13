/*
 * Serializes note lists and their rows from the database into a JSONArray, with one JSON object
 * per list holding a nested array of its rows. Both methods walk a lists cursor from DBoperations
 * by column position. For each list they open a second cursor of rows, keyed by the list's
 * creation time. The overload taking a context and an id list writes short keys and a default
 * folder name. The other writes every list with long keys plus alarm, lock, sharing and owner
 * fields, and both close the lists cursor in a finally block however the loop ends.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsToJson {
   protected static final String TAG = "ListsToJson";

   /**
    * Retrieves the given lists and their rows from the database and returns
    * the data in a JSONArray
    *
    * @param context
    * @param dBoperations
    * @param onlyTheseIds
    * @return
    * @throws JSONException
    */
   public static JSONArray listsToJson(Context context,
         DBoperations dBoperations, List<Long> onlyTheseIds)
         throws JSONException {
      // Columns are read by index below, so the cursor must return created, last edited, text
      // type, trash, manual order and folder as columns 0 to 5, in that order.
      Cursor listsCursor = dBoperations.getLists(onlyTheseIds);

      try {
         JSONArray resultList = new JSONArray();
         while (listsCursor.moveToNext()) {
            long listCreated = listsCursor.getLong(0);
            long listLastEdited = listsCursor.getLong(1);
            int listTextType = listsCursor.getInt(2);
            int listTrash = listsCursor.getInt(3);
            int listManualOrder = listsCursor.getInt(4);
            String listFolder = listsCursor.getString(5);
            // A list with no folder is written under the localized default folder name, so the f
            // key always holds a string.
            String folder = listFolder != null ? listFolder
                  : context.getString(R.string.folder_my_notes);

            JSONObject currentList = new JSONObject();
            currentList.put("cr", listCreated);
            currentList.put("le", listLastEdited);
            currentList.put("tt", listTextType);
            currentList.put("tr", listTrash);
            currentList.put("mo", listManualOrder);
            currentList.put("f", folder);

            // A list is identified by its creation timestamp; its rows come back as text, checked
            // and indentation in columns 0 to 2.
            Cursor rows = dBoperations.getListNotes(listCreated);
            JSONArray notes = new JSONArray();
            while (rows.moveToNext()) {
               String noteText = rows.getString(0);
               int noteChecked = rows.getInt(1);
               int noteIndentation = rows.getInt(2);

               JSONObject note = new JSONObject();
               note.put("t", noteText);
               note.put("c", noteChecked);
               note.put("i", noteIndentation);

               notes.put(note);
            }
            // Rows keep the order the cursor returns them in, and a list with no rows still gets
            // an empty r array.
            currentList.put("r", notes);
            rows.close();
            resultList.put(currentList);
         }
         return resultList;
      } finally {
         listsCursor.close();
      }
   }

   /**
    * Exports every list, not a subset, with long key names and six more columns (alarm, alarm
    * time, lock, owner status, waiting-to-own, owner level) expected at indices 6 to 11.
    */
   public static JSONArray listsToJson(DBoperations dBoperations)
         throws JSONException {
      Cursor listsCursor = dBoperations.getLists();

      try {
         JSONArray resultList = new JSONArray();
         while (listsCursor.moveToNext()) {
            long created = listsCursor.getLong(0);
            long lastEdited = listsCursor.getLong(1);
            int listTextType = listsCursor.getInt(2);
            int listTrash = listsCursor.getInt(3);
            int listManualOrder = listsCursor.getInt(4);
            String listFolder = listsCursor.getString(5);
            int alarm = listsCursor.getInt(6);
            long alarmTime = listsCursor.getLong(7);
            int lock = listsCursor.getInt(8);
            int ownerStatus = listsCursor.getInt(9);
            int waitingToOwn = listsCursor.getInt(10);
            int ownerLevel = listsCursor.getInt(11);

            JSONObject currentList = new JSONObject();
            currentList.put("created", created);
            currentList.put("last_edited", lastEdited);
            currentList.put("text_type", listTextType);
            currentList.put("trash", listTrash);
            currentList.put("manual_order", listManualOrder);
            // Unlike the other overload, a null folder is passed straight through, and org.json
            // removes the key when the value is null, so folder is then absent from the object.
            currentList.put("folder", listFolder);
            currentList.put("alarm", alarm);
            currentList.put("alarm_time", alarmTime);
            currentList.put("lock", lock);
            // Owner status takes precedence: a nonzero owner status gives 16 even if
            // waiting-to-own is also set, waiting-to-own alone gives 20, and both zero give 0.
            int shared = 0;
            if (ownerStatus != 0) {
               shared = 16;
            } else if (waitingToOwn != 0) {
               shared = 20;
            }
            currentList.put("shared", shared);
            currentList.put("owner_level", ownerLevel);

            Cursor rows = dBoperations.getListNotes(created);
            JSONArray rowsJsonArray = new JSONArray();
            while (rows.moveToNext()) {
               String noteText = rows.getString(0);
               int noteChecked = rows.getInt(1);
               int noteIndentation = rows.getInt(2);

               JSONObject note = new JSONObject();
               note.put("text", noteText);
               note.put("checked", noteChecked);
               note.put("indentation", noteIndentation);

               rowsJsonArray.put(note);
            }
            currentList.put("rows", rowsJsonArray);
            rows.close();
            resultList.put(currentList);
         }
         return resultList;
      } finally {
         listsCursor.close();
      }
   }
}
