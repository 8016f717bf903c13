package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import talvevex.talvevexNotesADC.contentprovider.TalvevexNotesFreeContentProvider;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class BackupTest {
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void manualBackupRestoresADeletedNoteAndUndoTakesTheRestoreBack() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations db = DBoperations.getInstance(app);
		db.createList(6000L, "Keep", "a", "Home");
		db.createList(6001L, "Lost", "b", "Home");
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		click(settings, "makeBackup");
		assertEquals(STORAGE[0], shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
		settings.onRequestPermissionsResult(410, STORAGE, GRANTED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File dir = BackupHandler.getBackupDir(Environment.getExternalStorageDirectory());
		assertTrue(new File(dir, "manualBackup.json").isFile());
		assertTrue(new File(dir, "manualBackup.sqlite").length() > 0);

		db.deleteList(6001L);
		assertEquals(2, restore(settings, R.string.manually_created_backup));
		assertNotNull(NoteStore.getNote(app, 6001L, false));
		assertEquals(1, restore(settings, R.string.undo_last_backup));
		assertNull(NoteStore.getNote(app, 6001L, false));
		assertNotNull(NoteStore.getNote(app, 6000L, false));
	}

	@Test
	public void launchWritesTheAutomaticBackupThatANewInstallRestores() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations db = DBoperations.getInstance(app);
		db.createList(6100L, "Daily", "a", "Home");
		Robolectric.buildActivity(FolderActivity.class).setup();
		File automatic = new File(BackupHandler.getBackupDir(Environment.getExternalStorageDirectory()), "automaticBackup.json");
		await(() -> automatic.length() > 0);

		db.deleteEverything();
		FolderActivity launcher = Robolectric.buildActivity(FolderActivity.class).setup().get();
		Intent started;
		do {
			started = shadowOf(launcher).getNextStartedActivity();
		} while (!new ComponentName(app, BackupAutoActivity.class).equals(started.getComponent()));
		Robolectric.buildActivity(BackupAutoActivity.class, started).setup();
		await(() -> app.getString(R.string.backup_loaded).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(NoteStore.getNote(app, 6100L, false));
	}

	@Test
	public void importsTheProAppsNotesWhenItsProviderAnswers() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations.getInstance(app).createList(6000L, "Mine", "a", "Home");
		Robolectric.setupContentProvider(ProProvider.class, "com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider");
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(1, restore(settings, R.string.direct_import));
		assertNotNull(NoteStore.getNote(app, 7000L, false));
		assertNull(NoteStore.getNote(app, 6000L, false));
	}

	/** The PRO app's provider as the import asks it: one note, for /hello, /preview and /export. */
	public static class ProProvider extends TalvevexNotesFreeContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor notes = new MatrixCursor(new String[] { "listPosition", "lastEdited", "note", "trash", "alarm",
					"lock", "plaintext", "synced", "alarmTime", "manualOrder", "notePosition", "checked", "indentation" });
			notes.addRow(new Object[] { 7000L, 7000L, "From PRO", 0, 0, 0, 1, 0, 0L, 0, 0, 0, 0 });
			return notes;
		}
	}

	private static void click(PreferencesActivity settings, String key) {
		Preference entry = settings.findPreference(key);
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
	}

	/** Restores the backup of the given button through its preview; returns the notes previewed. */
	private int restore(PreferencesActivity settings, int button) throws Exception {
		click(settings, "restoreBackup");
		BackupActivity backups = Robolectric.buildActivity(BackupActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		backups.onRequestPermissionsResult(400, STORAGE, GRANTED);
		ArrayList<View> found = new ArrayList<View>();
		backups.getWindow().getDecorView().findViewsWithText(found, app.getString(button), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent previewIntent = shadowOf(backups).getNextStartedActivityForResult().intent;
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
		int previewed = ((ListView) preview.findViewById(R.id.preview_list)).getAdapter().getCount();
		shadowOf(preview).clickMenuItem(R.id.action_preview_load);
		await(preview::isFinishing);
		shadowOf(backups).receiveResult(previewIntent, Activity.RESULT_OK, null);
		return previewed;
	}

	/** Waits up to five seconds for the backup's background work. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
}
