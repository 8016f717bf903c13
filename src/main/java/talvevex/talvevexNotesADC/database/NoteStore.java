/*
 * Reads and writes notes through one shared, lazily created DBoperations instance, and turns
 * cursor rows into NoteListItem, Note and CheckListItem objects. Read methods catch SQLite errors,
 * report them to NotesTracker and return null instead of throwing. getAll and
 * buildSearchIdToItemMap turn the "listSorting" preference into an ORDER BY fragment. save
 * replaces a note's rows inside one transaction. Search uses two structures built apart: a
 * PatriciaTrie from lowercased words to note ids, and a map from those ids to display items.
 */
package talvevex.talvevexNotesADC.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.CheckListItemArrayList;

import org.ardverk.collection.PatriciaTrie;
import org.ardverk.collection.StringKeyAnalyzer;

public class NoteStore {

    private static final String TAG = "NoteStore";
    /**
     * Created on the first getDbOperations call and reopened there if closed; it stays null if
     * creation threw, so the next call tries again.
     */
    private static DBoperations sDbOperations;

    /**
     * Being false makes buildSearchWordTree lowercase note text with the default locale before
     * indexing.
     */
    private static final boolean CASE_SENSITIVE_SEARCH = false;

    /**
     * Filled only by noteFromCursor from column indexes 0 to 11, except listPosition, which
     * getNote sets afterwards.
     */
    public static class Note {

        // Public fields
        public long lastEdited;
        public boolean hasAlarm;
        public boolean hasLock;
        public boolean isEditLocked;
        /**
         * Acts as the note's id: it is the key in every where clause in save and in both search
         * structures.
         */
        public long listPosition;

        public boolean shared;
        public boolean collaborated;

        public String collaboratedWith;

        /**
         * Used by the manual sort order; updateOrder writes each item's list index here.
         */
        public int manualOrder;
        /**
         * Any non-zero value counts as trashed, as isTrashed shows.
         */
        public int trashLevel;
        public int ownerLevel;
        public boolean isPlainText;
        public long alarmTime;
        public boolean isTrashed() {
            return trashLevel != 0;
        }

    }

    /**
     * Returns the display items of folderName, or null if the database could not be opened or a
     * query failed. A missing preference sorts by last edited; a value matching none of the four
     * keys leaves sorting null, and null is passed on to getLists.
     */
    public static List<NoteListItem> getAll(Context context, String folderName) {
        Cursor cursorNotes = null;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String[] listSortValues = context.getResources().getStringArray(
                R.array.listSortArrayKeys);
        String sortType = prefs.getString("listSorting", null);
        String sorting = null;
        // Example: if the preference equals listSortValues[2], rows are ordered by notes.note with
        // NOCASE, so "apple" comes before "Banana".
        if (listSortValues[0].equals(sortType)) {
            // Sort by newest first
            sorting = "list.listPosition DESC";
        } else if (listSortValues[1].equals(sortType) || sortType == null) {
            // Sort by last edited
            sorting = "list.lastEdited DESC";
        } else if (listSortValues[2].equals(sortType)) {
            // Sort alphabetically
            sorting = "notes.note COLLATE NOCASE";
        } else if (listSortValues[3].equals(sortType)) {
            // Manual sorting
            sorting = "list.manualOrder ASC, list.listPosition ASC";
        }
        // Null only when creating the shared instance threw; a toast has already been shown.
        DBoperations dbOperations = getDbOperations(context);
        if (dbOperations == null)
            return null;
        try {
            cursorNotes = dbOperations.getLists(folderName, sorting, true);
            return noteListFromCursor(context, cursorNotes);
        } catch (SQLiteDatabaseCorruptException e) {
            Toast.makeText(context, context.getString(R.string.database_corrupt), Toast.LENGTH_LONG).show();
        } catch (SQLiteException e) {
            e.printStackTrace();
            NotesTracker.trackException(context, e);
            dbOperations.validateDatabase();
        } finally {
            // noteListFromCursor has copied every row into the list before this runs, so the
            // returned items survive the close.
            if (cursorNotes != null) {
                cursorNotes.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row as a Note, or null when there is no row, the database is unavailable
     * or a query throws.
     */
    public static Note getNote(Context context, long listPosition,
                               boolean getCheckList) {
        DBoperations dbOperations = getDbOperations(context);
        if (dbOperations == null)
            return null;
        Note result = null;
        Cursor cursorNotes = null;
        try {
            cursorNotes = dbOperations.getList(listPosition, true);
            result = noteFromCursor(cursorNotes);
            // noteFromCursor does not read the position, so it is copied in from the argument.
            if (result != null)
                result.listPosition = listPosition;
            return result;
        } catch (SQLiteException e) {
            e.printStackTrace();
            NotesTracker.trackException(context, e);
        } finally {
            if (cursorNotes != null) {
                cursorNotes.close();
            }
        }
        return result;
    }

    public static NoteListItem getNoteListItem(Context context,
                                               long listPosition, boolean getCheckList) {
        Note note = getNote(context, listPosition, getCheckList);
        if (note != null) {
            // Use the first line of the note as its title
            CheckListItemArrayList noteContent = getNoteContent(context, listPosition);
            String title = context.getResources().getString(R.string.title);
            if (noteContent != null && noteContent.size() > 0) {
                title = noteContent.get(0).note;
            }
            return new NoteListItem(title, note.listPosition, note.lastEdited,
                    note.hasAlarm, note.hasLock, note.collaborated, note.shared);
        }
        return null;
    }

    /**
     * Returns the lines in cursor order, an empty list when the note has none, and null when the
     * database is unavailable or a query throws.
     */
    public static CheckListItemArrayList getNoteContent(Context context,
                                                        long listPosition) {
        DBoperations dbOperations = getDbOperations(context);
        if (dbOperations == null)
            return null;
        CheckListItemArrayList result = null;
        Cursor cursorNoteContent = null;
        try {
            cursorNoteContent = dbOperations.getListNotes(listPosition);
            result = noteContentFromCursor(cursorNoteContent);
        } catch (SQLiteException e) {
            e.printStackTrace();
            NotesTracker.trackException(context, e);
        } finally {
            if (cursorNoteContent != null) {
                cursorNoteContent.close();
            }
        }
        return result;
    }

    /**
     * Works like getAll, but over trashed lists and with no sort argument; unlike getAll,
     * corruption is also reported to NotesTracker.
     */
    public static List<NoteListItem> getTrashed(Context context) {
        DBoperations dbOperations = getDbOperations(context);
        if (dbOperations == null)
            return null;
        Cursor cursorTrashed = null;
        try {
            cursorTrashed = dbOperations.getTrashedLists();
            return noteListFromCursor(context, cursorTrashed);
        }  catch (SQLiteDatabaseCorruptException e) {
            NotesTracker.trackException(context, e);
            Toast.makeText(context, context.getString(R.string.database_corrupt), Toast.LENGTH_LONG).show();
        } catch (SQLiteException e) {
            e.printStackTrace();
            NotesTracker.trackException(context, e);
            dbOperations.validateDatabase();
        } finally {
            if (cursorTrashed != null) {
                cursorTrashed.close();
            }
        }
        return null;
    }

    /**
     * Replaces the note completely. It deletes its rows in list, notes and folder_list_relation,
     * then inserts the content lines, the list row and the lock row, and adds a folder relation if
     * none is found. note.lastEdited is overwritten with the value addList returns. If any step
     * throws, endTransaction runs without setTransactionSuccessful, so every write is rolled back.
     */
    public static void save(Context context, String folderName, Note note,
                            List<CheckListItem> noteContent) {
        DBoperations dbOperations = getDbOperations(context);
        dbOperations.beginTransaction();
        try {
            // listPosition is a long, so the clause can be concatenated without quoting.
            final String whereClause = "listPosition = " + note.listPosition;
            dbOperations.deleteRow("list", whereClause);
            dbOperations.deleteRow("notes", whereClause);
            dbOperations.deleteRow("folder_list_relation", whereClause);

            // The loop index becomes each line's stored order. For plain-text notes, the caller's
            // own items are changed in place to unchecked with indentation 0.
            for (int i = 0; i < noteContent.size(); i++) {
                CheckListItem item = noteContent.get(i);
                if (note.isPlainText) {
                    item.isChecked = false;
                    item.indentation = 0;
                }
                dbOperations.addNote(note.listPosition, i, item.note,
                        item.isChecked, item.indentation);
            }

            // Update the list table
            note.lastEdited =
                    dbOperations.addList(note.listPosition, note.lastEdited,
                            note.isPlainText, false, note.isTrashed(),
                            note.hasAlarm, note.alarmTime, note.hasLock,
                            note.manualOrder, true);
            // Update the list lock table
            dbOperations.addListLockedMode(note.listPosition,
                    note.isEditLocked, false);

            // Update folder relation
            Cursor cursor = null;
            // The folder relation is added only when getListFolders returns no rows; otherwise the
            // existing folders are left as found.
            try {
                cursor = dbOperations.getListFolders(note.listPosition);
                if (cursor.getCount() == 0) {
                    dbOperations.addFolderListRelation(folderName,
                            note.listPosition);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached only after every write, including the folder relation, has succeeded.
            dbOperations.setTransactionSuccessful();
        } finally {
            dbOperations.endTransaction();
        }
    }

    /**
     * A single update, run outside any transaction in this class.
     */
    public static void delete(Context context, long listPosition,
                              int ownerLevel, long timestamp) {
        DBoperations dbOperations = getDbOperations(context);
        dbOperations.updateListDeletion(listPosition, ownerLevel, timestamp);
    }

    /**
     * Writes each item's list index as its manual order and bumps lastEdited by one, all in one
     * transaction. Example: [A (lastEdited 100), B (lastEdited 200)] gives A order 0 / 101 and B
     * order 1 / 201.
     */
    public static void updateOrder(Context context, List<NoteListItem> noteList) {
        DBoperations dbOperations = getDbOperations(context);
        try {
            dbOperations.beginTransaction();
            for (int i = 0; i < noteList.size(); i++) {
                NoteListItem listItem = noteList.get(i);
                dbOperations.updateListOrdering(i, listItem.listPosition,
                        listItem.lastEdited + 1);
            }
            dbOperations.setTransactionSuccessful();
        } finally {
            dbOperations.endTransaction();
        }
    }

    public static String getNoteFolder(Context context, long listPosition) {
        DBoperations dbOperations = getDbOperations(context);
        return dbOperations.getListFolderName(listPosition);
    }

    /**
     * The count is read before the finally block closes the cursor.
     */
    public static int getNoteCount(Context context) {
        DBoperations dbOperations = getDbOperations(context);
        Cursor cursor = null;
        try {
            cursor = dbOperations.getAllListFromNotes();
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * With a null folderName, trashedView chooses trashed or non-trashed rows. With a folder, only
     * that folder's non-trashed rows are read and trashedView is ignored. Column 0 is the id and
     * column 1 the text, split on single spaces. Example: rows (7, "Buy milk") and (9, "milk now")
     * give buy→{7}, milk→{7,9}, now→{9}.
     */
    public static PatriciaTrie<String, Set<Long>> buildSearchWordTree(
            Context context, String folderName, boolean trashedView) {
        PatriciaTrie<String, Set<Long>> tree = new PatriciaTrie<String, Set<Long>>(
                StringKeyAnalyzer.CHAR);
        DBoperations dbOperations = getDbOperations(context);
        Cursor cursor = null;
        try {
            if (folderName == null) {
                if (trashedView)
                    cursor = dbOperations.getAllRowsTrashed();
                else
                    cursor = dbOperations.getAllRowsNotTrashed();
            } else {
                cursor = dbOperations.getAllRowsForFolderNotTrashed(folderName);
            }

            // The same id can come from several rows or repeated words; the HashSet keeps it once.
            while (cursor.moveToNext()) {
                // Get note ID
                long listPosition = cursor.getLong(0);

                String noteText = cursor.getString(1);
                if (!CASE_SENSITIVE_SEARCH) {
                    // Callers must lowercase queries with the same locale, or words with
                    // case-sensitive letters will not match.
                    noteText = noteText.toLowerCase(Locale.getDefault());
                }
                // Splitting on a single space leaves punctuation and newlines attached to words,
                // and a run of spaces yields an empty-string key.
                String[] noteWords = noteText.split(" ");
                for (String word : noteWords) {
                    Set<Long> set = tree.get(word);
                    if (set == null) {
                        set = new HashSet<Long>();
                        tree.put(word, set);
                    }
                    set.add(listPosition);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tree;
    }

    /**
     * Uses the same sort mapping as getAll. In the trashed view it reads getTrashedLists and
     * ignores folderName and sorting. A HashMap keeps no order, so the sorting affects only which
     * row wins when ids repeat: the later put overwrites.
     */
    public static Map<Long, NoteListItem> buildSearchIdToItemMap(
            Context context, String folderName, boolean trashedView) {
        Map<Long, NoteListItem> map = new HashMap<Long, NoteListItem>();

        DBoperations dbOperations = getDbOperations(context);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String[] listSortValues = context.getResources().getStringArray(
                R.array.listSortArrayKeys);
        Cursor cursor = null;
        String sortType = prefs.getString("listSorting", null);
        String sorting = null;
        if (listSortValues[0].equals(sortType)) {
            // Sort by newest first
            sorting = "list.listPosition DESC";
        } else if (listSortValues[1].equals(sortType) || sortType == null) {
            // Sort by last edited
            sorting = "list.lastEdited DESC";
        } else if (listSortValues[2].equals(sortType)) {
            // Sort alphabetically
            sorting = "notes.note COLLATE NOCASE";
        } else if (listSortValues[3].equals(sortType)) {
            // Manual sorting
            sorting = "list.manualOrder ASC, list.listPosition ASC";
        }
        try {
            if (trashedView) {
                cursor = dbOperations.getTrashedLists();
            } else {
                cursor = dbOperations.getLists(folderName, sorting, true);
            }

            // The column count decides whether the sharing columns 5 and 6 are read; with five or
            // fewer columns, both flags stay false.
            int cursorLength = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                String noteContent = cursor.getString(2);
                // An empty note is listed as the untitled resource string wrapped in angle
                // brackets.
                if (noteContent.equals("")) {
                    noteContent = "<" + context.getString(R.string.untitled)
                            + ">";
                }

                long listPosition = cursor.getLong(0);
                long lastEdited = cursor.getLong(1);

                boolean hasAlarm = cursor.getInt(3) != 0;
                boolean hasLock = cursor.getInt(4) != 0;

                // Shared notes
                boolean noteShared = false;
                boolean noteCollaborated = false;
                if (cursorLength > 5) {
                    noteShared = cursor.getInt(5) != 0;
                    noteCollaborated = cursor.getInt(6) != 0;
                }

                map.put(listPosition, new NoteListItem(noteContent
                        , listPosition, lastEdited, hasAlarm,
                        hasLock, noteCollaborated, noteShared));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    // ||||||||||||||||||| PRIVATE |||||||||||||||||||||||

    private static DBoperations getDbOperations(Context context) {
        // On failure a toast is shown and null is returned, so every caller that checks for null
        // gives up quietly. A closed existing instance is reopened and returned.
        if (sDbOperations == null) {
            try {
                sDbOperations = DBoperations.getInstance(context);
            } catch (SQLiteDatabaseCorruptException e) {
                NotesTracker.trackException(context, e);
                Toast.makeText(context, context.getString(R.string.database_corrupt), Toast.LENGTH_LONG)
                        .show();
            } catch (SQLiteException e) {
                NotesTracker.trackException(context, e);
                Toast.makeText(context, context.getString(R.string.database_failed_to_open), Toast.LENGTH_LONG).show();
            }
        } else if (sDbOperations.isClosed()) {
            sDbOperations.open();
        }
        return sDbOperations;
    }

    /**
     * Reads column 0 as the id, 1 as lastEdited, 2 as the text, 3 and 4 as the alarm and lock
     * flags, and 5 and 6 as the sharing flags when present. moveToFirst starts from the first row
     * whatever the cursor's position; an empty cursor gives an empty list.
     */
    private static List<NoteListItem> noteListFromCursor(Context context,
                                                         Cursor cursor) {
        List<NoteListItem> noteList = new ArrayList<NoteListItem>();
        int cursorLength = cursor.getColumnCount();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String noteContent = cursor.getString(2);
                if (noteContent.equals("")) {
                    noteContent = "<" + context.getString(R.string.untitled)
                            + ">";
                }

                long listPosition = cursor.getLong(0);
                long lastEdited = cursor.getLong(1);

                boolean hasAlarm = cursor.getInt(3) != 0;
                boolean hasLock = cursor.getInt(4) != 0;

                // Shared notes
                boolean noteShared = false;
                boolean noteCollaborated = false;
                if (cursorLength > 5) {
                    noteShared = cursor.getInt(5) != 0;
                    noteCollaborated = cursor.getInt(6) != 0;
                }

                noteList.add(new NoteListItem(noteContent,
                        listPosition, lastEdited, hasAlarm, hasLock, noteCollaborated, noteShared));
                cursor.moveToNext();
            }
        }
        return noteList;
    }

    /**
     * Only the next row is read, and any further rows are ignored.
     */
    private static Note noteFromCursor(Cursor cursorNotes) {
        if (cursorNotes.moveToNext()) {
            Note n = new Note();
            n.lastEdited = cursorNotes.getLong(0);
            n.isPlainText = cursorNotes.getInt(1) != 0;
            n.hasAlarm = cursorNotes.getInt(2) != 0;
            n.alarmTime = cursorNotes.getLong(3);
            n.hasLock = cursorNotes.getInt(4) != 0;
            n.manualOrder = cursorNotes.getInt(5);
            n.trashLevel = cursorNotes.getInt(6);
            n.isEditLocked = cursorNotes.getInt(7) != 0;
            n.ownerLevel = cursorNotes.getInt(8);
            // Unset owner level falls back to the default level
            if (n.ownerLevel == 0)
                n.ownerLevel = 24;
            n.collaboratedWith = cursorNotes.getString(9);
            n.shared = cursorNotes.getInt(10) != 0;
            n.collaborated = cursorNotes.getInt(11) != 0;
            return n;
        }
        return null;
    }

    /**
     * Column 0 is the text, column 1 the checked state and column 2 the indentation. Only the
     * exact value 1 counts as checked, so a stored 2 reads as unchecked.
     */
    public static CheckListItemArrayList noteContentFromCursor(
            Cursor cursorNoteContent) {
        CheckListItemArrayList result = new CheckListItemArrayList();

        while (cursorNoteContent.moveToNext()) {
            result.add(new CheckListItem(cursorNoteContent.getString(0),
                    cursorNoteContent.getInt(1) == 1, cursorNoteContent
                    .getInt(2)));
        }
        return result;
    }
}
