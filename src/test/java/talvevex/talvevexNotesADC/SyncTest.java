package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import syncserver.SyncServer;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.serversync.LoginActivity;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;
import talvevex.talvevexNotesADC.serversync.ServerTesting;
import talvevex.talvevexNotesADC.views.AddFolderDialog;

@RunWith(NotesTestRunner.class)
public class SyncTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		server = ServerTesting.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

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
}
