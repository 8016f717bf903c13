/*
 * Exposes read-only note data to other apps through a ContentProvider. onCreate fetches the
 * DBoperations instance once. query then matches the whole URI string against CONTENT_URI plus a
 * suffix ("preview", "export", "hello") and hands the work to that helper. Insert, update, delete
 * and getType do nothing.
 */
package talvevex.talvevexNotesADC.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import talvevex.talvevexNotesADC.database.DBoperations;

public class TalvevexNotesFreeContentProvider extends ContentProvider {
    private static final String TAG = "TalvevexNotesFreeContentProvider";
    /**
     * The trailing slash means a suffix appends directly, e.g. CONTENT_URI + "export" becomes
     * ".../TalvevexNotesFreeContentProvider/export".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://talvevex.talvevexNotesADC.contentprovider.TalvevexNotesFreeContentProvider/");

    private DBoperations db;

    public TalvevexNotesFreeContentProvider() {
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "Content provider instantiated");

        try {
            // Any exception from getInstance is caught here, so a failed database open leaves db
            // null instead of crashing provider creation.
            db = DBoperations.getInstance(getContext());
        } catch (Exception e) {
            Log.e(TAG, "db corrupt");
        }
        // A false result reports a failed start, and query then returns null for every URI.
        return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Log.d(TAG, "Incoming query for Uri " + uri.toString());
        if (db == null) {
            return null;
        }

        // The comparison is exact, so a URI with query parameters or an extra slash matches none
        // of these branches and falls through to null.
        if (uri.toString().contentEquals(CONTENT_URI + "preview")) {
            Log.d(TAG, "Identified as preview query");
            // Only the preview branch forwards sortOrder; projection, selection and selectionArgs
            // are ignored in every branch.
            return db.getMainMenuListLight(sortOrder);
        } else if (uri.toString().contentEquals(CONTENT_URI + "export")) {
            Log.d(TAG, "Identified as export query");
            return db.getDataForExport();
        } else if (uri.toString().contentEquals(CONTENT_URI + "hello")) {
            Log.d(TAG, "Identified as hello query");
            // This is an empty cursor with one column and no rows, and it reads nothing from the
            // database.
            return new MatrixCursor(new String[]{"hello"});
        }

        Log.d(TAG, "Query for unknown uri. Ignoring.");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting is not supported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Updating is not supported.
        return 0;
    }

}
