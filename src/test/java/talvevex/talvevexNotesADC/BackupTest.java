/*
 * Robolectric tests drive the settings and backup screens to write backups to external storage and
 * to restore them through the preview screen. Each test grants the storage permission first, seeds
 * notes with DBoperations, and afterwards checks which notes NoteStore finds. The restore helper
 * follows the chain from the settings button to the backup list, the chosen backup, its preview
 * and the load. It then returns the preview's result to the backup list and reports how many notes
 * the preview showed.
 */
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import talvevex.talvevexNotesADC.contentprovider.TalvevexNotesFreeContentProvider;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class BackupTest {
	/**
	 * Paired with GRANTED and passed to onRequestPermissionsResult as if the user had allowed the
	 * one permission.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
	private final Application app = Ui.app();

	@Test
	public void manualBackupRestoresADeletedNoteAndUndoTakesTheRestoreBack() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations db = DBoperations.getInstance(app);
		db.createList(6000L, "Keep", "a", "Home");
		db.createList(6001L, "Lost", "b", "Home");
		PreferencesActivity settings = Ui.settings(new Intent(app, PreferencesActivity.class));
		Ui.click(settings, "makeBackup");
		// The backup button first asks for the storage permission, and the result is then fed in
		// by hand with request code 410.
		assertEquals(STORAGE[0], shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
		settings.onRequestPermissionsResult(410, STORAGE, GRANTED);
		Ui.positive();
		// Both files of the manual backup, the JSON file and the SQLite copy, are expected in the
		// backup directory under external storage.
		File dir = BackupHandler.getBackupDir(Environment.getExternalStorageDirectory());
		assertTrue(new File(dir, "manualBackup.json").isFile());
		assertTrue(new File(dir, "manualBackup.sqlite").length() > 0);

		db.deleteList(6001L);
		// Opens the backup file as the database; the close and the lookup that follow check that
		// the connection stays on the backup, where the note deleted just before still exists.
		db.startConnectionToExternalDatabase(new File(dir, "manualBackup.sqlite").getPath());
		db.close();
		assertNotNull("a reopened connection stays on the backup", NoteStore.getNote(app, 6001L, false));
		db.stopConnectionToExternalDatabase();
		// The manual backup's preview holds both notes, and after loading it the deleted note is
		// back.
		assertEquals(2, restore(settings, R.string.manually_created_backup));
		assertNotNull(NoteStore.getNote(app, 6001L, false));
		// The undo backup holds the one note that existed before the restore, so loading it
		// removes 6001 again while 6000 stays.
		assertEquals(1, restore(settings, R.string.undo_last_backup));
		assertNull(NoteStore.getNote(app, 6001L, false));
		assertNotNull(NoteStore.getNote(app, 6000L, false));
	}

	@Test
	public void launchWritesTheAutomaticBackupThatANewInstallRestores() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations db = DBoperations.getInstance(app);
		db.createList(6100L, "Daily", "a", "Home");
		// Starting the folder screen writes automaticBackup.json, and the test waits until that
		// file has content.
		Ui.folder();
		File automatic = new File(BackupHandler.getBackupDir(Environment.getExternalStorageDirectory()), "automaticBackup.json");
		Ui.idle(() -> automatic.length() > 0);

		// With the database wiped, the next launch starts activities, and the loop reads them
		// until one names BackupAutoActivity.
		db.deleteEverything();
		FolderActivity launcher = Ui.folder();
		Intent started;
		do {
			started = Ui.started(launcher);
		} while (!new ComponentName(app, BackupAutoActivity.class).equals(started.getComponent()));
		Ui.start(BackupAutoActivity.class, started);
		// Waits for the loaded-backup toast before checking that the note came back.
		Ui.idle(() -> app.getString(R.string.backup_loaded).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(NoteStore.getNote(app, 6100L, false));
	}

	@Test
	public void importsTheProAppsNotesWhenItsProviderAnswers() {
		shadowOf(app).grantPermissions(STORAGE);
		DBoperations.getInstance(app).createList(6000L, "Mine", "a", "Home");
		// Registers ProProvider under the authority that the import queries.
		Robolectric.setupContentProvider(ProProvider.class, "com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider");
		PreferencesActivity settings = Ui.settings(new Intent(app, PreferencesActivity.class));
		// The import previews the provider's single note; loading it replaces the local notes, so
		// 6000 is gone and 7000 exists.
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

	/** Restores the backup of the given button through its preview; returns the notes previewed. */
	private int restore(PreferencesActivity settings, int button) {
		Ui.click(settings, "restoreBackup");
		BackupActivity backups = Ui.start(BackupActivity.class, Ui.started(settings));
		// Request code 400 answers the backup screen's storage request as granted.
		backups.onRequestPermissionsResult(400, STORAGE, GRANTED);
		Ui.click(backups.getWindow().getDecorView(), app.getString(button));
		// The chosen backup opens the preview for a result, and the same intent is reused below to
		// return RESULT_OK.
		Intent previewIntent = shadowOf(backups).getNextStartedActivityForResult().intent;
		PreviewActivity preview = Ui.start(PreviewActivity.class, previewIntent);
		// Counted before the load, while the preview list still shows the backup's notes.
		int previewed = ((ListView) preview.findViewById(R.id.preview_list)).getAdapter().getCount();
		Ui.menu(preview, R.id.action_preview_load);
		Ui.idle(preview::isFinishing);
		// Delivers RESULT_OK for the preview request to the backup screen, as the system would
		// after the preview finishes.
		shadowOf(backups).receiveResult(previewIntent, Activity.RESULT_OK, null);
		return previewed;
	}
}
