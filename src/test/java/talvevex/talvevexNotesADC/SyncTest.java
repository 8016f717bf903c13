package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.serversync.LoginActivity;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;
import talvevex.talvevexNotesADC.serversync.ServerTesting;
import talvevex.talvevexNotesADC.views.AddFolderDialog;

@RunWith(NotesTestRunner.class)
public class SyncTest {
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule
	public final ServerTesting local = new ServerTesting();

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static ActivityController<NoteActivity> open(Intent intent) {
		return Robolectric.buildActivity(NoteActivity.class, intent).setup();
	}

	private static void type(ActivityController<NoteActivity> note, String title) throws Exception {
		((EditText) note.get().findViewById(R.id.note_plaintext_title)).setText(title);
		note.pause().stop().destroy();
		ServerTesting.settle();
	}

	private NoteListItem onlyNote(String folder) {
		List<NoteListItem> notes = NoteStore.getAll(app, folder);
		assertEquals(1, notes.size());
		return notes.get(0);
	}

	@Test
	public void notesAndAFolderWrittenOnOneInstallReachTheOther() throws Exception {
		Activity first = ServerTesting.signIn(new Intent(app, RegisterActivity.class), "erik@example.org", "secret");
		prefs().edit().putBoolean("checklistStandard", false).commit();
		ActivityController<NoteActivity> note = open(NoteActivity.createForNewNote(first, "Work"));
		AddFolderDialog folder = new AddFolderDialog(note.get(), prefs());
		folder.show();
		((EditText) folder.findViewById(R.id.folder_name)).setText("Work");
		folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(note, "Plan");

		ServerTesting.switchInstall();
		prefs().edit().putBoolean("checklistStandard", false).commit();
		Activity second = ServerTesting.signIn(new Intent(app, LoginActivity.class), "erik@example.org", "secret");
		assertTrue(FolderStore.getFolderId(app, "Work", false) > 0);
		NoteListItem plan = onlyNote("Work");
		assertEquals("Plan", plan.title);
		type(open(NoteActivity.createForNote(second, "Work", plan, false)), "Plan B");

		ServerTesting.switchInstall();
		note = open(NoteActivity.createForNote(first, "Work", plan, false));
		ServerTesting.settle();
		assertEquals("Plan B", ((EditText) note.get().findViewById(R.id.note_plaintext_title)).getText().toString());
		note.get().findViewById(R.id.note_control_settings).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		note.pause().stop().destroy();
		ServerTesting.settle();

		ServerTesting.switchInstall();
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		folders.startFullSync(true);
		assertEquals(View.VISIBLE, folders.getSupportActionBar().getCustomView().getVisibility());
		ServerTesting.settle();
		assertEquals(0, NoteStore.getAll(app, "Work").size());
		assertEquals(plan.listPosition, NoteStore.getTrashed(app).get(0).listPosition);
	}

	@Test
	public void anExpiredSessionOffersToSignInAgainOrToSignOut() throws Exception {
		Activity welcomed = ServerTesting.signIn(new Intent(app, RegisterActivity.class), "carl@example.org", "secret");
		shadowOf(welcomed).getNextStartedActivity();
		local.restart();
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		folders.startFullSync(true);
		ServerTesting.settle();
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folders.getString(R.string.error_sign_in_again), shadowOf(expired).getMessage().toString());
		expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SyncIntroductionActivity.class.getName(),
				shadowOf(folders).getNextStartedActivity().getComponent().getClassName());

		folders.startFullSync(true);
		ServerTesting.settle();
		expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog signOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folders.getString(R.string.sign_out_question), shadowOf(signOut).getMessage().toString());
		signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerTesting.settle();
		assertNull(prefs().getString("talvevexCookieValue", null));
	}

	@Test
	public void aSignedInStartValidatesAnOlderDatabaseAndKeepsTheWork() throws Exception {
		ServerTesting.signIn(new Intent(app, RegisterActivity.class), "gus@example.org", "secret");
		DBoperations.getInstance(app).setVersion(1);
		ServerTesting.newProcess();
		ServerTesting.settle();
		assertEquals(2, DBoperations.getInstance(app).getVersion());
	}

	@Test
	public void signingOutUpdatesAnOpenSharedNote() throws Exception {
		Activity signedIn = ServerTesting.signIn(new Intent(app, RegisterActivity.class), "hal@example.org", "secret");
		prefs().edit().putBoolean("checklistStandard", false).commit();
		Intent intent = NoteActivity.createForNewNote(signedIn, "Work");
		type(open(intent), "Plan");
		DBoperations.getInstance(app).addShare(intent.getLongExtra("note.id", 0), 24, true, false, null);
		ActivityController<NoteActivity> note = open(intent);
		View shared = note.get().findViewById(R.id.note_plaintext_header).findViewById(R.id.note_header_shared_icon);
		assertEquals(View.VISIBLE, shared.getVisibility());

		note.pause();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference sync = settings.findPreference("onlineSyncMenu");
		sync.getOnPreferenceClickListener().onPreferenceClick(sync);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerTesting.settle();
		assertEquals(View.GONE, shared.getVisibility());
		note.stop().destroy();
	}
}
