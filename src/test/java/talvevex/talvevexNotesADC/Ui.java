package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import syncserver.SyncServer;
import talvevex.talvevexNotesADC.database.DBconnector;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.serversync.TalvevexServerAPI;
import talvevex.talvevexNotesADC.views.CheckItemView;
import talvevex.talvevexNotesADC.views.DraggableListItemView;
import talvevex.talvevexNotesADC.views.ScrollViewWithIgnore;

/**
 * What the tests do as a user would (screens, taps, drags, menus, dialogs, settings) and around the
 * app: waits for it, a new process, another install. As a rule, it starts the sync server's
 * replacement for each test and points the server setting at it.
 */
public class Ui extends ExternalResource {
	private static final String[] CACHES = { "database.DBoperations.instance", "database.FolderStore.sDbOperations",
			"database.NoteStore.sDbOperations", "database.TestHelper.sInstance", "serversync.SendHttp.instance",
			"serversync.TalvevexServerAPI.instance", "views.FuturaEditText.sPrefs", "views.FuturaButton.sPrefs",
			"views.FuturaTextView.sPrefs", "NotesActivity.sLastSyncTask", "NotesActivity.sLastUploadTask",
			"FolderActivity.syncBackgroundThread" };
	private static Map<String, ?> sOtherPrefs;
	private static long sNextId = 1000;
	public SyncServer server;

	@Override
	protected void before() throws Exception {
		sOtherPrefs = new HashMap<String, Object>();
		server = new SyncServer();
		prefs().edit().putString("serverUrl", server.getUrl()).commit();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** The server restarts and knows no one; so does the app, in a new process. */
	public void restart() throws Exception {
		after();
		newProcess();
		before();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * As in a new process (the runner calls it before each test): the app's singletons and caches
	 * are dropped, and Constant.DATABASE_PATH names this test's database.
	 */
	public static void newProcess() {
		for (String cache : CACHES) {
			int dot = cache.lastIndexOf('.');
			Class<?> type = ReflectionHelpers.loadClass(Ui.class.getClassLoader(), "talvevex.talvevexNotesADC." + cache.substring(0, dot));
			Object cached = ReflectionHelpers.getStaticField(type, cache.substring(dot + 1));
			if (cached instanceof DBoperations) {
				((DBoperations) cached).close();
			}
			ReflectionHelpers.setStaticField(type, cache.substring(dot + 1), null);
		}
		TalvevexServerAPI.lastFullSyncTime = 0;
		TalvevexServerAPI.lastSingleNoteSyncTime = 0;
		Constant.DATABASE_PATH = app().getDatabasePath(DBconnector.DATABASE_NAME).getPath();
	}

	/**
	 * Swaps the app's data (database and preferences) with that of another install on this
	 * device, new and empty at the first swap; both use the same server.
	 */
	public static void switchInstall() {
		DBoperations.getInstance(app()).close();
		for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
			File db = app().getDatabasePath(DBconnector.DATABASE_NAME + suffix);
			File other = new File(db.getPath() + ".other"), swap = new File(db.getPath() + ".swap");
			db.renameTo(swap);
			other.renameTo(db);
			swap.renameTo(other);
		}
		Map<String, ?> current = new HashMap<String, Object>(prefs().getAll());
		SharedPreferences.Editor editor = prefs().edit();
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
		FolderStore.getDbOperations(app());
	}

	/** Runs the main looper until done has held for 100 ms; fails after 20 s. */
	public static void idle(BooleanSupplier done) {
		for (int i = 0, held = 0; held < 5; held = done.getAsBoolean() ? held + 1 : 0) {
			assertTrue("the app's background work did not end", i++ < 1000);
			LockSupport.parkNanos(20000000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Moves the main looper's clock ms on, then runs it until the app's background tasks have ended. */
	public static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idle(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	public static void idle() {
		idle(0);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static FolderActivity folder() {
		return start(FolderActivity.class, null);
	}

	static ActivityController<NoteActivity> open(Intent intent) {
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, intent).setup();
		idle();
		return note;
	}

	/** Fills in the sign-in or register screen and presses its button. */
	public static Activity signIn(Class<? extends Activity> screen, String mail, String password) {
		Activity activity = start(screen, new Intent(app(), screen));
		((EditText) activity.findViewById(R.id.mail)).setText(mail);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		EditText repeat = activity.findViewById(R.id.password_repeat);
		if (repeat != null) {
			repeat.setText(password);
		}
		activity.findViewById(R.id.ok).performClick();
		idle();
		return activity;
	}

	public static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		idle();
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** The message of the latest dialog. */
	public static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Picks entry which of the note's options menu. */
	static void option(NoteActivity a, int which) {
		a.findViewById(R.id.note_control_settings).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		idle();
	}

	public static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks a folder in the shown folder chooser. */
	static void pickFolder(String name) {
		ListView list = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** The shown views of the type in v's tree. */
	static <T> List<T> all(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (v.getVisibility() == View.VISIBLE && type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}

	/** Clicks the shown texts in v's tree that read text. */
	static void click(View v, String text) {
		for (TextView view : all(v, TextView.class)) {
			if (text.equals(view.getText().toString())) {
				view.performClick();
			}
		}
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		idle();
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Drags the row by its handle a row down. */
	static void drag(DraggableListItemView row) {
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			touch(row.getDragView(), actions[i], 5, at[1] + (i < 2 ? 5 : row.getHeight() * 3 / 2));
		}
	}

	static List<CheckItemView> items(Activity a) {
		return all(a.getWindow().getDecorView(), CheckItemView.class);
	}

	static EditText text(CheckItemView item) {
		return (EditText) item.findViewWithTag("check_item_text");
	}

	/** The checklist rows as shown: indentation, x when ticked, text. */
	static String rows(Activity a) {
		StringBuilder out = new StringBuilder();
		for (CheckItemView item : items(a)) {
			out.append(item.getCheckListItem().indentation).append(item.isChecked() ? "x" : "").append(text(item).getText()).append(' ');
		}
		return out.toString().trim();
	}

	/** The stored lines of a note, as rows() shows them. */
	static String stored(long id) {
		StringBuilder out = new StringBuilder();
		for (CheckListItem item : NoteStore.getNoteContent(app(), id)) {
			out.append(item.indentation).append(item.isChecked ? "x" : "").append(item.note).append(' ');
		}
		return out.toString().trim();
	}

	/** Saves a note of one line as the note screen does; returns its id. */
	static long save(String folder, String text, int trashLevel) {
		FolderStore.getDbOperations(app());
		NoteStore.Note note = new NoteStore.Note();
		note.listPosition = sNextId++;
		note.lastEdited = note.listPosition;
		note.trashLevel = trashLevel;
		NoteStore.save(app(), folder, note, new ArrayList<CheckListItem>(Collections.singletonList(new CheckListItem(text, false, 0))));
		return note.listPosition;
	}

	/** The rows of a folder or note list screen. */
	static ScrollViewWithIgnore list(Activity a) {
		return (ScrollViewWithIgnore) a.findViewById(R.id.list_scroll);
	}

	static List<String> titles(Activity a) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list(a).existsChildListView(i); i++) {
			titles.add(list(a).getListItemView(i).getDataListItem().getTitle());
		}
		return titles;
	}

	/** Long presses the list screen's first row (the edit mode starts with it selected), drags it below the next and ends the edit mode. */
	static void moveFirstDown(Activity a) {
		list(a).getListItemView(0).performLongClick();
		idle();
		drag(list(a).getListItemView(0));
		a.findViewById(R.id.action_mode_close_button).performClick();
		idle();
	}

	/** Opens the settings from the folder screen's menu, as a first-time user: the screen restarts once in the stored language. */
	static PreferencesActivity settings(Activity from) {
		menu(from, R.id.action_settings);
		return settings(started(from));
	}

	public static PreferencesActivity settings(Intent intent) {
		PreferencesActivity first = start(PreferencesActivity.class, intent);
		Intent restart = started(first);
		return restart == null ? first : start(PreferencesActivity.class, restart);
	}

	public static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	static void choose(PreferenceActivity settings, String key, int which) {
		click(settings, key);
		shadowOf((AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog()).clickOnItem(which);
		idle();
	}
}
