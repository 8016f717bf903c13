package talvevex.talvevexNotesADC;

import android.app.Application;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import sun.misc.Unsafe;
import talvevex.talvevexNotesADC.database.DBconnector;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;

/**
 * Robolectric keeps static state from test to test, each with its own application and data
 * folder: this points the database singletons and Constant.DATABASE_PATH at this test's database.
 */
final class FreshDatabase {
	static DBoperations open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Field cached : new Field[] { DBoperations.class.getDeclaredField("instance"),
				NoteStore.class.getDeclaredField("sDbOperations"), FolderStore.class.getDeclaredField("sDbOperations") }) {
			cached.setAccessible(true);
			cached.set(null, null);
		}
		Field path = Constant.class.getField("DATABASE_PATH");
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		unsafe.putObject(unsafe.staticFieldBase(path), unsafe.staticFieldOffset(path),
				app.getDatabasePath(DBconnector.DATABASE_NAME).getPath());
		return DBoperations.getInstance(app);
	}
}
