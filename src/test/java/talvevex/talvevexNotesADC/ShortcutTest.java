package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import talvevex.talvevexNotesADC.database.DBoperations;

@RunWith(NotesTestRunner.class)
public class ShortcutTest {
	@Test
	public void noteAndFolderShortcutsOpenTheirNoteAndFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBoperations db = DBoperations.getInstance(app);
		db.createList(4000L, "Recipes", "flour", "Kitchen");
		ShortcutHandler.addShortcutNote(app, 4000L, "Recipes");
		ShortcutHandler.addShortcutFolder(app, db.getFolderId("Kitchen", false), "Kitchen");

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent note = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals(FolderActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(4000L, note.getLongExtra("openSpecificNote", 0));
		assertEquals("Kitchen", note.getStringExtra("openSpecificFolder"));
		Intent folder = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(NoteListActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals("Kitchen", folder.getStringExtra("folderName"));
		assertTrue(folder.getBooleanExtra("fromShortcut", false));
	}
}
