package talvevex.talvevexNotesADC.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import talvevex.talvevexNotesADC.NotesTracker;

/**
 * This class manage the connection to the sql database
 */
public class DBconnector {
    private static final String TAG = "DBconnector";

    private final Context context;
    private SQLiteDatabase db;
    private String databaseName = DATABASE_NAME;

    /**
     * DBconnector class constructor.
     * @param context Context
     */
    DBconnector(Context context) {
        this.context = context;
        open();
    }

    protected SQLiteDatabase getDB() {
        return db;
    }

    /*
    * Internal database operations methods
     */

    /**
     * Returns a cursor to the last successfully inserted row
     * @param tableName Table to get the latest input from
     * @return Cursor
     */
    protected Cursor getLatestInput(String tableName){
        if (!db.isOpen()) open();
        String[] columns = new String[] {"last_insert_rowid();"};
        return db.query(tableName, columns, null, null, null, null, null);
    }

    /**
     * Function to add rows to the tables
     * @param tableName Table to add it to
     * @param contentValues ContentValues to be inserted
     * @return long id
     */
    protected long addRow(String tableName, ContentValues contentValues){
        if (!db.isOpen()) open();
        return db.insert(tableName, null, contentValues);
    }

    /**
     * Function to update rows in the tables
     * @param tableName Table to update it in
     * @param contentValues ContentValues to update with
     * @param whereClause    the optional WHERE clause to apply when updating. Passing null will update all rows.
     * @param whereArgs You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as Strings.
     * @return number of rows affected
     */
    protected long updateRow(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs){
        if (!db.isOpen()) open();
        return db.update(tableName, contentValues, whereClause, whereArgs);
    }

    /**
     * Function to delete rows in the tables
     * @param tableName Table to delete
     * @param keyFields Fields
     * @param keyValue Values
     * @return number of rows affected
     */
    protected long deleteRow(String tableName, String keyFields, String[] keyValue){
        if (!db.isOpen()) open();
        return db.delete(tableName, keyFields, keyValue);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntries(String table, String[] columns, String selection, String[] selectionArgs,
                                String groupBy, String having, String sortOrder, String limit) {
        if (!db.isOpen()) open();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesJoin(String table, String joinTable, String joinColumn1, String joinColumn2, String[] columns, String selection, String[] selectionArgs,
                                    String groupBy, String having, String sortOrder, String limit) throws SQLException{
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " JOIN " + joinTable + " ON (" + joinColumn1 + " = " + joinColumn2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesTripleJoin(String table, String innerJoinTable1, String innerJoinTable2, String joinTable1Table1, String joinTable1Table2, String joinTable2Table1,
                                          String joinTable2Table2, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit)
            throws SQLException {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " JOIN " + innerJoinTable1 + " ON (" + joinTable1Table1 + " = " + joinTable1Table2 + ")" + " JOIN " + innerJoinTable2 + " ON (" +
                joinTable2Table1 + " = " + joinTable2Table2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesTripleJoinAllLeft(String table, String innerJoinTable1, String innerJoinTable2, String joinTable1Table1, String joinTable1Table2, String joinTable2Table1,
                                                 String joinTable2Table2, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                                                 String sortOrder, String limit)
            throws SQLException {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " LEFT JOIN " + innerJoinTable1 + " ON (" + joinTable1Table1 + " = " + joinTable1Table2 + ")" + " LEFT JOIN " + innerJoinTable2 + " ON (" +
                joinTable2Table1 + " = " + joinTable2Table2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesQuadrupleJoin(String table, String innerJoinTable1, String innerJoinTable2, String innerJoinTable3, String joinTable1Table1, String joinTable1Table2,
                                             String joinTable2Table1, String joinTable2Table2, String joinTable3Table1, String joinTable3Table2, String[] columns, String selection,
                                             String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) throws SQLException {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " JOIN " + innerJoinTable1 + " ON (" + joinTable1Table1 + " = " + joinTable1Table2 + ")" + " JOIN " + innerJoinTable2 + " ON (" +
                joinTable2Table1 + " = " + joinTable2Table2 + ")" + " JOIN " + innerJoinTable3 + " ON (" + joinTable3Table1 + " = " + joinTable3Table2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesLeftJoin(String table, String joinTable, String joinColumn1, String joinColumn2, String[] columns, String selection, String[] selectionArgs,
                                        String groupBy, String having, String sortOrder, String limit) {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " LEFT JOIN " + joinTable + " ON (" + joinColumn1 + " = " + joinColumn2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesLeftJoinAndJoin(String table, String innerLeftJoinTable, String innerJoinTable, String innerLeftJoinColumn1, String innerLeftJoinColumn2,
                                        String innerJoinColumn1, String innerJoinColumn2, String[] columns, String selection, String[] selectionArgs,
                                        String groupBy, String having, String sortOrder, String limit) {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " LEFT JOIN " + innerLeftJoinTable + " ON (" + innerLeftJoinColumn1 + " = " + innerLeftJoinColumn2 + ")" + " JOIN " + innerJoinTable + " ON (" +
                innerJoinColumn1 + " = " + innerJoinColumn2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param table Name of table to make query on
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return Cursor Used to return the given inquiry.
     */
    protected Cursor getEntriesLeftJoinAndLeftJoin(String table, String innerLeftJoinTable1, String innerLeftJoinTable2, String innerLeftJoinColumn1Table1, String innerLeftJoinColumn1Table2,
                                        String innerLeftJoinColumn2Table1, String innerLeftJoinColumn2Table2, String[] columns, String selection, String[] selectionArgs,
                                        String groupBy, String having, String sortOrder, String limit) {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table + " LEFT JOIN " + innerLeftJoinTable1 + " ON (" + innerLeftJoinColumn1Table1 + " = " + innerLeftJoinColumn1Table2 + ")" + " LEFT JOIN " + innerLeftJoinTable2 + " ON (" +
                innerLeftJoinColumn2Table1 + " = " + innerLeftJoinColumn2Table2 + ")");
        return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * @param joins Joins
     * @param columns Columns to retrieve
     * @param selection Selection
     * @param selectionArgs Selection Arguments
     * @param groupBy Group by
     * @param having Having
     * @param sortOrder Sort Order
     * @param limit Entry limit
     * @return Cursor
     */
    protected Cursor getEntriesCustomJoin(String joins, String[] columns, String selection,
                                          String[] selectionArgs, String groupBy, String having, String sortOrder,
                                          String limit) {
        if (!db.isOpen()) open();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(joins);
	    return sqLiteQueryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Removes all entries from the given table.
     * @param table Name of table to clear.
     * @return Int Returns with the number of rows removed.
     */
    protected int clearTable(String table) {
        if (!db.isOpen()) open();
        return db.delete(table, null, null);
    }

    /**
     * Drop both notes table and list table
     */
    protected void dropAllNoteTables() {
	    if (!db.isOpen()) open();
        db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LIST_TABLE_NAME);
    }

    /**
     * @param sql Sql query
     * @param selectionArgs selection arguments
     * @return Cursor
     */
    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        if (!db.isOpen()) open();
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Execute sql
     * @param sql Sql query
     */
    protected void execSQL(String sql) {
        if (!db.isOpen()) open();
        db.execSQL(sql);
    }

    /**
     * Begin transaction
     */
    protected void beginTransaction() {
        if (!db.isOpen()) open();
        db.beginTransaction();
    }


    /**
     * Set transaction successful
     */
    protected void setTransactionSuccessful() {
        try {
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            Log.d(TAG, "HTC ERROR");
            NotesTracker.trackException(context, e);
        }
    }

    /**
     * end transaction
     */
    protected void endTransaction() {
        try {
            db.endTransaction();
        } catch (IllegalStateException e) {
            Log.d(TAG, "HTC ERROR");
            NotesTracker.trackException(context, e);
        }
    }

    /**
     * close database
     */
    protected void close(){
        if (db != null) {
            db.close();
        }
    }

    protected boolean isClosed() {
        return !db.isOpen();
    }

    /**
     * Opens db, the one last switched to
     */
    protected void open(){
        open(databaseName);
    }

    protected void open(String databaseName){
        db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);
        this.databaseName = databaseName;
        //Create table if not present
	    createTables();
    }

	protected void createTables() {

		db.execSQL(NOTES_TABLE_CREATE);
		db.execSQL(NOTES_TABLE_LISTPOSITION_INDEX_CREATE);
		db.execSQL(LIST_TABLE_CREATE);
        db.execSQL(LIST_TABLE_LISTPOSITION_INDEX_CREATE);
		db.execSQL(SHORTCUT_TABLE_CREATE);
        db.execSQL(SHORTCUT_FOLDER_TABLE_CREATE);
	    db.execSQL(FOLDER_TABLE_CREATE);
	    db.execSQL(FOLDER_LIST_RELATION_TABLE_CREATE);
		db.execSQL(LOCKED_MODE_TABLE_CREATE);
        db.execSQL(MESSAGES_TABLE_CREATE);
	    db.execSQL(SHARE_TABLE_CREATE);
        try {
            db.execSQL(SHORTCUT_TABLE_LISTPOSITION_INDEX_CREATE);
            db.execSQL(FOLDER_TABLE_FOLDER_NAME_INDEX_CREATE);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException when creating indexes... old database detected");
            NotesTracker.trackException(context, e);
        }
    }

    /**
     * creates folder table if it does not exist
     */
    protected void createFolderTable() {
        db.execSQL(FOLDER_TABLE_CREATE);
    }

    /**
     * switches to new database
     * @param databaseName        name of database to switch to
     */
    protected void switchDatabase(String databaseName) {
        close();
        open(databaseName);
    }

    /**
     * Sets a version for a database
     * @param version   Database version
     */
    protected void setVersion(int version) {
        this.db.setVersion(version);
    }

    /**
     * Gets the current version of the database
     * @return Version number
     */
    protected int getVersion() {
        if (!db.isOpen()) open();
        return db.getVersion();
    }


	////////////////////////
	//database table names//
	////////////////////////
    public static final String DATABASE_NAME = "ToDoDB.sqlite";
    public static final String NOTES_TABLE_NAME = "notes";
	public static final String LIST_TABLE_NAME = "list";
	public static final String SHORTCUT_TABLE_NAME = "shortcut";
    public static final String SHORTCUT_FOLDER_TABLE_NAME = "shortcut_folder";
    public static final String FOLDER_TABLE_NAME = "folder";
	public static final String FOLDER_LIST_RELATION_TABLE_NAME = "folder_list_relation";
	public static final String LOCKED_MODE_TABLE_NAME = "locked_mode";
    public static final String MESSAGES_TABLE_NAME = "messages";
	public static final String SHARE_TABLE_NAME = "share";

	///////////////////////////////
	//database table notes fields//
	///////////////////////////////
	public static final String NOTES_ID = BaseColumns._ID;
	public static final String NOTES_LISTPOSITION = "listPosition";
	public static final String NOTES_NOTE_POSITION = "notePosition";
	public static final String NOTES_NOTE = "note";
	public static final String NOTES_CHECKED = "checked";
	public static final String NOTES_INDENTATION = "indentation";

	/////////////////////////////
	//database table list fields//
	/////////////////////////////
	public static final String LIST_LISTPOSITION = "listPosition";
	public static final String LIST_LAST_EDITED = "lastEdited";
	public static final String LIST_PLAIN_TEXT = "plainText";
	public static final String LIST_SYNCED = "synced";
	public static final String LIST_TRASH = "trash";
	public static final String LIST_ALARM = "alarm";
	public static final String LIST_ALARM_TIME = "alarmTime";
	public static final String LIST_LOCK = "lock";
	public static final String LIST_MANUAL_ORDER = "manualOrder";

	/////////////////////////////////
	//database table shortcut fields//
	/////////////////////////////////
	public static final String SHORTCUT_ID = BaseColumns._ID;
	public static final String SHORTCUT_LISTPOSITION = "listPosition";
	public static final String SHORTCUT_TITLE = "title";

    /////////////////////////////////
    //database table shortcut_folder//
    /////////////////////////////////
    public static final String SHORTCUT_FOLDER_ID = BaseColumns._ID;
    public static final String SHORTCUT_FOLDER_FOLDER_ID = "folder_id";
    public static final String SHORTCUT_FOLDER_TITLE = "title";

    //////////////////////////////
    //database table folder fields//
    //////////////////////////////
    public static final String FOLDER_ID = "folder_id";
    public static final String FOLDER_NAME = "folder_name";
    public static final String FOLDER_MANUAL_ORDER = "manual_order";
    public static final String FOLDER_LAST_EDITED = "last_edited";
    public static final String FOLDER_TRASH = "trash";

    ///////////////////////////////////
    //database folder_list_relation fields//
    ///////////////////////////////////
    public static final String FOLDER_LIST_RELATION_FOLDER_ID = "folder_id";
    public static final String FOLDER_LIST_RELATION_LISTPOSITION = "listPosition";

	//////////////////////////////
	//database locked mode fields//
	//////////////////////////////
	public static final String LOCKED_MODE_LISTPOSITION = "listPosition";
	public static final String LOCKED_MODE_LOCKED = "locked";
	public static final String LOCKED_MODE_FORCED = "forced";
	public static final String LOCKED_MODE_EXTRA_1 = "extra_1";

    //////////////////////////////
    //database messages fields//
    //////////////////////////////
    public static final String MESSAGES_TIMESTAMP = "timestamp";
    public static final String MESSAGES_TYPE = "type";
    public static final String MESSAGES_MESSAGE = "message";
    public static final String MESSAGES_URL = "url";

	//////////////////////////////
	//database share fields//
	//////////////////////////////
	public static final String SHARED_LISTPOSITION = "listPosition";
	public static final String SHARED_OWNER_LEVEL = "owner_level";
	public static final String SHARED_SHARED = "shared";
	public static final String SHARED_COLLABORATED = "collaborated";
	public static final String SHARED_WITH = "with";
	public static final String SHARED_COLLABORATOR_NUMBER = "collaborator_number";
	public static final String SHARED_NOTE_ID = "note_id";
	public static final String SHARED_EXTRA_INTEGER_1 = "extra_integer_1";
	public static final String SHARED_EXTRA_INTEGER_2 = "extra_integer_2";
	public static final String SHARED_EXTRA_STRING_1 = "extra_string_1";
	public static final String SHARED_EXTRA_STRING_2 = "extra_string_2";

	protected static final String LIST_TABLE_LISTPOSITION_INDEX = "list_listPosition_INDEX";
	protected static final String SHORTCUT_TABLE_LISTPOSITION_INDEX = "listPosition_INDEX";
	protected static final String NOTES_TABLE_LISTPOSITION_INDEX = "listPosition_INDEX";

    /** SQL database table creation strings	 */
    protected static final String NOTES_TABLE_CREATE = "create table if not exists "+ NOTES_TABLE_NAME	+ "("+ NOTES_ID +" integer primary key autoincrement,"+ NOTES_LISTPOSITION +" long not null,"+ NOTES_NOTE_POSITION +" integer not null,"+ NOTES_NOTE +" text not null,"+ NOTES_CHECKED +" boolean not null,"+ NOTES_INDENTATION +" integer not null default 0" +
		");";
	protected static final String NOTES_TABLE_LISTPOSITION_INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + NOTES_TABLE_LISTPOSITION_INDEX + " ON " + NOTES_TABLE_NAME +"("+ NOTES_LISTPOSITION +")";
   protected static final String LIST_TABLE_CREATE = "create table if not exists "+ LIST_TABLE_NAME + "("+ LIST_LISTPOSITION +" long primary key,"+ LIST_LAST_EDITED + " long not null," + LIST_PLAIN_TEXT +" boolean not null,"+ LIST_SYNCED +" boolean not null,"+ LIST_TRASH +" boolean not null,"+ LIST_ALARM +" boolean not null default 0,"+ LIST_ALARM_TIME +" long not null default 0,"+ LIST_LOCK +" boolean not null default 0,"+ LIST_MANUAL_ORDER +" int not null default 1000" +
        ")";
	protected static final String LIST_TABLE_LISTPOSITION_INDEX_CREATE = "CREATE INDEX IF NOT EXISTS " + LIST_TABLE_LISTPOSITION_INDEX + " ON " + LIST_TABLE_NAME + "(" + LIST_LISTPOSITION + ")";
	protected static final String SHORTCUT_TABLE_CREATE =
        "create table if not exists "+ SHORTCUT_TABLE_NAME + "("+ SHORTCUT_ID +" integer primary key autoincrement,"+ SHORTCUT_LISTPOSITION +" long not null,"+ SHORTCUT_TITLE +" text not null" +
            ")";
    protected static final String SHORTCUT_FOLDER_TABLE_CREATE = 
            "create table if not exists "+ SHORTCUT_FOLDER_TABLE_NAME + "("+ SHORTCUT_FOLDER_ID +" integer primary key autoincrement,"+ SHORTCUT_FOLDER_FOLDER_ID +" long not null,"+ SHORTCUT_FOLDER_TITLE +" text not null" +
            ")";
	protected static final String SHORTCUT_TABLE_LISTPOSITION_INDEX_CREATE = "CREATE INDEX IF NOT EXISTS "+ SHORTCUT_TABLE_LISTPOSITION_INDEX +" ON "+ SHORTCUT_TABLE_NAME +"("+ SHORTCUT_LISTPOSITION +")";
	protected static final String FOLDER_TABLE_CREATE = "create table if not exists "+ FOLDER_TABLE_NAME + "(" + FOLDER_ID +" integer primary key autoincrement," + FOLDER_NAME +" text not null," + FOLDER_MANUAL_ORDER +" int not null default 1000,"+ FOLDER_LAST_EDITED +" long not null,"+ FOLDER_TRASH + " integer not null" +
        ");";
    protected static final String FOLDER_TABLE_FOLDER_NAME_INDEX = "folder_name_INDEX";

    protected static final String FOLDER_TABLE_FOLDER_NAME_INDEX_CREATE =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + FOLDER_TABLE_FOLDER_NAME_INDEX + " ON " +
                                                       FOLDER_TABLE_NAME + "(" + FOLDER_NAME + ")";

	protected static final String FOLDER_LIST_RELATION_TABLE_CREATE = "create table if not exists "+ FOLDER_LIST_RELATION_TABLE_NAME +
			"(" + FOLDER_LIST_RELATION_FOLDER_ID + " integer not null,"+ FOLDER_LIST_RELATION_LISTPOSITION +" long not null,"+ "PRIMARY KEY ("+ FOLDER_LIST_RELATION_FOLDER_ID +","+ FOLDER_LIST_RELATION_LISTPOSITION +")" +");";

	protected static final String LOCKED_MODE_TABLE_CREATE = "create table if not exists "+ LOCKED_MODE_TABLE_NAME + "("+ LOCKED_MODE_LISTPOSITION +" integer primary key,"+ LOCKED_MODE_LOCKED +" integer not null,"+ LOCKED_MODE_FORCED +" integer not null,"+ LOCKED_MODE_EXTRA_1 +" integer" +");";

    protected static final String MESSAGES_TABLE_CREATE = "create table if not exists "+ MESSAGES_TABLE_NAME + "("+ MESSAGES_TIMESTAMP +" integer primary key,"+ MESSAGES_TYPE +" integer not null,"+ MESSAGES_MESSAGE +" text,"+ MESSAGES_URL +" text " +");";

	protected static final String SHARE_TABLE_CREATE = "create table if not exists "+ SHARE_TABLE_NAME + 
            "("+ SHARED_LISTPOSITION +" integer primary key,"+
            SHARED_OWNER_LEVEL +" integer not null,"+
            SHARED_SHARED +" integer not null,"+
            SHARED_COLLABORATED +" integer not null,"+
            SHARED_WITH +" text,"+
            SHARED_COLLABORATOR_NUMBER +" integer,"+
            SHARED_NOTE_ID +" integer,"+
            SHARED_EXTRA_INTEGER_1 +" integer,"+
            SHARED_EXTRA_INTEGER_2 +" integer,"+
            SHARED_EXTRA_STRING_1 +" text,"+
            SHARED_EXTRA_STRING_2 +" text" +
        ");";
}
