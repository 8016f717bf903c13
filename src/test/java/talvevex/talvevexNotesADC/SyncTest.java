/*
 * Drives the sync between two installs of the app that share one sync server, using
 * Ui.switchInstall to swap databases and preferences between them. Notes, folders, edits and
 * trashing written on one install are checked on the other after a sign-in or a folder screen
 * start. Other tests cover a batch import through DBoperations.addLists, the progress dialog of a
 * GetDiffThread, and an expired session after the server restarts. The last checks that signing
 * out updates a note screen that is still open. The helpers type and onlyNote are shared by these
 * tests.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.serversync.GetDiffThread;
import talvevex.talvevexNotesADC.serversync.LoginActivity;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;
import talvevex.talvevexNotesADC.views.AddFolderDialog;

@RunWith(NotesTestRunner.class)
public class SyncTest {
	/**
	 * This is the Robolectric application; the Ui rule stores its prefs and server URL in it.
	 */
	private final Context app = Ui.app();
	@Rule
	public final Ui local = new Ui();

	/**
	 * Closing the note screen fully and then idling is what lets later asserts find the new title
	 * in the store and, once synced, on the other install.
	 */
	private static void type(ActivityController<NoteActivity> note, String title) {
		((EditText) note.get().findViewById(R.id.note_plaintext_title)).setText(title);
		note.pause().stop().destroy();
		Ui.idle();
	}

	/**
	 * This fails the test unless the folder holds exactly one note, so a duplicate created by sync
	 * would be caught here.
	 */
	private NoteListItem onlyNote(String folder) {
		List<NoteListItem> notes = NoteStore.getAll(app, folder);
		assertEquals(1, notes.size());
		return notes.get(0);
	}

	@Test
	public void notesAndAFolderWrittenOnOneInstallReachTheOther() {
		Activity first = Ui.signIn(RegisterActivity.class, "erik@example.org", "secret");
		// Set off on each install before a note is opened; the notes are then edited through the
		// plain-text title field.
		Ui.prefs().edit().putBoolean("checklistStandard", false).commit();
		ActivityController<NoteActivity> note = Ui.open(NoteActivity.createForNewNote(first, "Work"));
		AddFolderDialog folder = new AddFolderDialog(note.get(), Ui.prefs());
		folder.show();
		((EditText) folder.findViewById(R.id.folder_name)).setText("Work");
		folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(note, "Plan");

		Ui.switchInstall();
		// The switch keeps only serverUrl from the old preferences, so this setting must be
		// repeated.
		Ui.prefs().edit().putBoolean("checklistStandard", false).commit();
		// Signing in with the same account on the fresh install is what pulls the folder and the
		// note down.
		Activity second = Ui.signIn(LoginActivity.class, "erik@example.org", "secret");
		assertTrue(FolderStore.getFolderId(app, "Work", false) > 0);
		NoteListItem plan = onlyNote("Work");
		assertEquals("Plan", plan.title);
		type(Ui.open(NoteActivity.createForNote(second, "Work", plan, false)), "Plan B");

		Ui.switchInstall();
		// The note is reopened on the first install by the NoteListItem read on the second, so
		// both installs share its listPosition.
		note = Ui.open(NoteActivity.createForNote(first, "Work", plan, false));
		assertEquals("Plan B", ((EditText) note.get().findViewById(R.id.note_plaintext_title)).getText().toString());
		Ui.option(note.get(), 4);
		Ui.positive();
		note.pause().stop().destroy();
		Ui.idle();

		Ui.switchInstall();
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		assertEquals(View.VISIBLE, folders.getSupportActionBar().getCustomView().getVisibility());
		// This lets the sync started by the folder screen finish before the store is read.
		Ui.idle();
		assertEquals(0, NoteStore.getAll(app, "Work").size());
		assertEquals(plan.listPosition, NoteStore.getTrashed(app).get(0).listPosition);
	}

	@Test
	public void aSyncAskedToShowItsProgressShowsADialogUntilItEnds() {
		Activity signedIn = Ui.signIn(RegisterActivity.class, "ida@example.org", "secret");
		// The shown-dialog list already holds dialogs from signing in, so only growth past this
		// count is checked.
		int before = ShadowDialog.getShownDialogs().size();
		new GetDiffThread(signedIn, Ui.prefs(), true, true, true, true, null).execute();
		Ui.idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(before + 1, shown.size());
		assertTrue(shown.get(before) instanceof ProgressDialog);
		// The dialog appeared and was dismissed once the task ended.
		assertFalse(shown.get(before).isShowing());
	}

	@Test
	public void aBatchKeepsLocalLocksAndGivesABlankFolderNameNoFolder() throws Exception {
		DBoperations db = DBoperations.getInstance(app);
		// The local note gets its id from Ui.save's counter, which starts at 1000, so it cannot
		// clash with the server ids 9001–9003.
		long mine = Ui.save("Home", "mine", 0);
		db.updateLockStatus(true, null);
		// The batch contains the local note's own id, to check that an incoming copy keeps the
		// local lock. It also has two lists whose folder name is a single space.
		db.addLists(Arrays.asList(list(9001, "Home"), list(mine, "Home"), list(9002, " "), list(9003, " ")));
		assertTrue(NoteStore.getNote(app, mine, false).hasLock);
		// The last of the two blank-named lists must end up in no folder.
		Cursor folders = db.getListFolders(9003);
		assertEquals(0, folders.getCount());
		folders.close();
	}

	/** A list as the server sends it, of one line. */
	private static JSONObject list(long id, String folder) throws JSONException {
		// Each list has one row under "r", with the id put in both "cr" and "le".
		JSONArray rows = new JSONArray().put(new JSONObject().put("t", "line").put("c", 0).put("i", 0));
		return new JSONObject().put("cr", id).put("le", id).put("tt", 1).put("tr", 0).put("mo", 0).put("f", folder).put("ol", 0).put("sh", 0).put("r", rows);
	}

	@Test
	public void anExpiredSessionOffersToSignInAgainOrToSignOut() throws Exception {
		Activity welcomed = Ui.signIn(RegisterActivity.class, "carl@example.org", "secret");
		Ui.started(welcomed);
		// The server restarts without the account and the app's caches are dropped, so the stored
		// session no longer works.
		local.restart();
		FolderActivity folders = Ui.folder();
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folders.getString(R.string.error_sign_in_again), shadowOf(expired).getMessage().toString());
		Ui.positive();
		assertEquals(SyncIntroductionActivity.class.getName(), Ui.started(folders).getComponent().getClassName());

		folders.startFullSync(true);
		Ui.idle();
		// The negative button of the same dialog object is pressed after a new full sync; it leads
		// to the sign-out question.
		expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		AlertDialog signOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folders.getString(R.string.sign_out_question), shadowOf(signOut).getMessage().toString());
		signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		// Confirming the sign-out removes the stored cookie.
		assertNull(Ui.prefs().getString("talvevexCookieValue", null));
	}

	@Test
	public void signingOutUpdatesAnOpenSharedNote() {
		Activity signedIn = Ui.signIn(RegisterActivity.class, "hal@example.org", "secret");
		Ui.prefs().edit().putBoolean("checklistStandard", false).commit();
		Intent intent = NoteActivity.createForNewNote(signedIn, "Work");
		type(Ui.open(intent), "Plan");
		// This reads note.id from the Intent object that opened the note, defaulting to 0, and
		// marks that note as shared.
		DBoperations.getInstance(app).addShare(intent.getLongExtra("note.id", 0), 24, true, false, null);
		ActivityController<NoteActivity> note = Ui.open(intent);
		View shared = note.get().findViewById(R.id.note_plaintext_header).findViewById(R.id.note_header_shared_icon);
		assertEquals(View.VISIBLE, shared.getVisibility());

		// The note screen stays paused but alive while the settings are used, so the change must
		// reach a screen that is not in front.
		note.pause();
		Ui.click(Ui.settings(new Intent(app, PreferencesActivity.class)), "onlineSyncMenu");
		// This confirms the sign-out question that the sync entry shows when the user is signed
		// in.
		Ui.positive();
		assertEquals(View.GONE, shared.getVisibility());
		note.stop().destroy();
	}
}
