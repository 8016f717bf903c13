package talvevex.talvevexNotesADC;

import android.app.Application;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import sun.misc.Unsafe;
import talvevex.talvevexNotesADC.database.DBoperations;

/**
 * Robolectric keeps static state from test to test, each with its own application and data
 * folder: this points the database singleton and Constant.DATABASE_PATH at this test's database.
 */
final class FreshDatabase {
	static DBoperations open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Field instance = DBoperations.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field path = Constant.class.getField("DATABASE_PATH");
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		unsafe.putObject(unsafe.staticFieldBase(path), unsafe.staticFieldOffset(path),
				app.getDatabasePath("ToDoDB.sqlite").getPath());
		return DBoperations.getInstance(app);
	}
}
