package talvevex.talvevexNotesADC.serversync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBconnector;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;

/**
 * Starts the sync server's replacement for each test and points the app's server setting at it;
 * waits for the app's background work.
 */
public class ServerTesting extends ExternalResource {
	private static Map<String, ?> sOtherPrefs;
	public SyncServer server;

	@Override
	protected void before() throws Exception {
		newProcess();
		sOtherPrefs = new HashMap<String, Object>();
		server = new SyncServer();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverUrl", server.getUrl()).commit();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** The server restarts and knows no one. */
	public void restart() throws Exception {
		after();
		before();
	}

	/** As in a new process of the app: the last one's singletons are gone; the app opens its database. */
	public static void newProcess() throws Exception {
		DBoperations db = (DBoperations) setStatic(DBoperations.class, "instance", null);
		if (db != null) {
			db.close();
		}
		setStatic(FolderStore.class, "sDbOperations", null);
		setStatic(NoteStore.class, "sDbOperations", null);
		setStatic(SendHttp.class, "instance", null);
		setStatic(TalvevexServerAPI.class, "instance", null);
		TalvevexServerAPI.lastFullSyncTime = 0;
		TalvevexServerAPI.lastSingleNoteSyncTime = 0;
		FolderStore.getDbOperations(RuntimeEnvironment.getApplication());
	}

	private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/**
	 * Swaps the app's data (database and preferences) with that of another install on this
	 * device, new and empty at the first swap; both use the same server.
	 */
	public static void switchInstall() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DBoperations.getInstance(app).close();
		for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
			File db = app.getDatabasePath(DBconnector.DATABASE_NAME + suffix);
			File other = new File(db.getPath() + ".other"), swap = new File(db.getPath() + ".swap");
			db.renameTo(swap);
			other.renameTo(db);
			swap.renameTo(other);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Map<String, ?> current = new HashMap<String, Object>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : current.keySet()) {
			editor.remove(key);
		}
		for (Map.Entry<String, ?> entry : sOtherPrefs.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else {
				editor.putString(entry.getKey(), (String) value);
			}
		}
		editor.putString("serverUrl", (String) current.get("serverUrl")).commit();
		sOtherPrefs = current;
		newProcess();
	}

	/** Idles the main looper until the AsyncTask pool has been quiet for a while. */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 20000; quiet < 5; Thread.sleep(20)) {
			assertTrue("the app's background work did not end", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	/** Fills in the sign-in or register screen the intent starts and presses its button. */
	public static Activity signIn(Intent intent, String mail, String password) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		((EditText) activity.findViewById(R.id.mail)).setText(mail);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		EditText repeat = activity.findViewById(R.id.password_repeat);
		if (repeat != null) {
			repeat.setText(password);
		}
		activity.findViewById(R.id.ok).performClick();
		settle();
		return activity;
	}
}
