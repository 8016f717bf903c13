package talvevex.talvevexNotesADC.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TestHelper {

    private static final String DB_NAME = "ToDoDB.sqlite";
    private static final int DB_VERSION = 2;
    /**
     * Built by the first getInstance call and kept after that; any Context passed later is
     * ignored.
     */
    private static TestHelper sInstance = null;
    private SqliteHelper mHelper;

    private TestHelper(Context context) {
        mHelper = new SqliteHelper(context);
    }

    public static synchronized TestHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TestHelper(context);
        }
        return sInstance;
    }

    /**
     * The first call creates or opens the file, and a new or older file triggers onCreate or
     * onUpgrade.
     */
    public SQLiteDatabase open() {
        return mHelper.getWritableDatabase();
    }

    private static class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("DB", "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DB", "onUpgrade");
        }

    }
}
