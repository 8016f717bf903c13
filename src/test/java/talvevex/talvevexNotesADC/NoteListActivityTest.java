/*
 * Tests for the note list screen, built with Robolectric on a folder or on the trash. The activity
 * is driven through its real lifecycle, menu items, taps, drags, results and broadcasts. Each test
 * then checks the rows shown, the title and the note store behind them. Notes come from Ui.save,
 * and preferences are written before the activity starts so it reads them as it builds. Each test
 * starts as a new process through NotesTestRunner, so no notes or preferences carry over from one
 * test to the next.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;

@RunWith(NotesTestRunner.class)
public class NoteListActivityTest {
	/**
	 * setup runs create, start and resume. Ui.idle then lets queued work finish, so the list rows
	 * exist before a test reads them.
	 */
	private static ActivityController<NoteListActivity> start(Intent intent) {
		ActivityController<NoteListActivity> controller = Robolectric.buildActivity(NoteListActivity.class, intent).setup();
		Ui.idle();
		return controller;
	}

	private static NoteListActivity home() {
		return start(NoteListActivity.startForFolder(Ui.app(), "Home")).get();
	}

	/**
	 * Writes the key at index sortKey of listSortArrayKeys into listSorting, as the settings
	 * screen does. commit makes it visible before the activity is built and reads it.
	 */
	private static void sortBy(int sortKey) {
		Ui.prefs().edit().putString("listSorting", Ui.app().getResources().getStringArray(R.array.listSortArrayKeys)[sortKey]).commit();
	}

	@Test
	public void listsTheFolderSortedByTheListSortingPreferenceWithTheLockIcon() {
		// Notes saved with trash level 0 show in their folder. With 1 they show only in the trash,
		// as the trash tests below rely on.
		Ui.save("Home", "milk", 0);
		Ui.save("Home", "apples", 0);
		Ui.save("Work", "report", 0);
		FolderStore.getDbOperations(Ui.app()).updateLockStatus(true, null);
		// Index 2 sorts by title, so apples comes first although it was saved after milk.
		sortBy(2);
		NoteListActivity activity = home();
		assertEquals("Home", activity.getTitle().toString());
		assertEquals(Arrays.asList("apples", "milk"), Ui.titles(activity));
		// Work's report is left out of the Home list. With the lock status set, the first row
		// shows its lock icon.
		assertEquals(View.VISIBLE, Ui.list(activity).getListItemView(0).findViewById(R.id.note_list_item_lock_icon).getVisibility());
	}

	@Test
	public void theRowsOfARecreatedListAreBuiltInTheNewScreen() {
		Ui.save("Home", "milk", 0);
		ActivityController<NoteListActivity> list = start(NoteListActivity.startForFolder(Ui.app(), "Home"));
		// recreate destroys and rebuilds the activity. The assert checks that the row views were
		// inflated with the new instance as context, not the old one.
		list.recreate();
		Ui.idle();
		assertSame(list.get(), Ui.list(list.get()).getListItemView(0).findViewById(R.id.note_list_item_title).getContext());
	}

	@Test
	public void folderShortcutOpensTheFolderAndGoesUpToTheFolders() {
		Ui.save("Home", "milk", 0);
		// The fromShortcut extra makes Up leave for the folder screen rather than just going back.
		NoteListActivity activity = start(new Intent(Intent.ACTION_VIEW).setClassName(Ui.app(), NoteListActivity.class.getName())
				.putExtra("folderName", "Home").putExtra("fromShortcut", true)).get();
		assertEquals(Collections.singletonList("milk"), Ui.titles(activity));
		// android.R.id.home is the Up button. It must start FolderActivity and finish this list.
		Ui.menu(activity, android.R.id.home);
		assertEquals(FolderActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newNoteAndTapOpenTheNoteAndTheFolderChangedResultIsAppliedToListAndSearch() {
		long id = Ui.save("Home", "milk", 0);
		Ui.save("Work", "report", 0);
		ActivityController<NoteListActivity> controller = start(NoteListActivity.startForFolder(Ui.app(), "Home"));
		NoteListActivity activity = controller.get();
		// Menu item 1 starts a new note for result, with the current folder's name as its folder.
		Ui.menu(activity, 1);
		assertEquals("Home", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("folder.name"));
		Ui.tap(Ui.list(activity).getListItemView(0));
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(id, open.getLongExtra("note.id", -1));
		// The result arrives while the list is paused, as on a device. resume then applies it.
		controller.pause();
		Ui.save("Work", "rent", 0);
		// The note reports that it moved to Work. The list switches to Work and reloads, so rent,
		// saved only now, is shown too.
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("change.folder.in.note", "Work"));
		controller.resume();
		assertEquals("Work", activity.getTitle().toString());
		assertEquals(Arrays.asList("rent", "report"), Ui.titles(activity));
		Ui.idle();
		((EditText) activity.findViewById(R.id.search_text)).setText("re");
		ListView results = activity.findViewById(R.id.search_results);
		// Search results arrive asynchronously. The test waits until the list holds rent and
		// report, the two notes containing "re".
		Ui.idle(() -> results.getCount() == 2);
	}

	@Test
	public void reordersNotesByDragIntoTheManualOrder() {
		Ui.save("Home", "milk", 0);
		Ui.save("Home", "apples", 0);
		// Index 3 is the manual order, which here keeps milk, the first saved, on top.
		sortBy(3);
		NoteListActivity activity = home();
		assertEquals(Arrays.asList("milk", "apples"), Ui.titles(activity));
		// The drag also writes the new order to the store, which getAll reads back with apples
		// first.
		Ui.moveFirstDown(activity);
		assertEquals(Arrays.asList("apples", "milk"), Ui.titles(activity));
		assertEquals("apples", NoteStore.getAll(activity, "Home").get(0).getTitle());
	}

	@Test
	public void theTrashListDropsANoteRestoredMeanwhile() {
		long id = Ui.save("Home", "milk", 1);
		ActivityController<NoteListActivity> trash = start(NoteListActivity.startForTrash(Ui.app()));
		assertEquals(Collections.singletonList("milk"), Ui.titles(trash.get()));
		trash.pause();
		// The note is restored while the trash list is paused. resume must reload the list and
		// drop it.
		FolderStore.getDbOperations(Ui.app()).updateListDeletion(id, 0, System.currentTimeMillis());
		trash.resume();
		assertEquals(Collections.emptyList(), Ui.titles(trash.get()));
	}

	@Test
	public void emptiesTheTrash() {
		long id = Ui.save("Home", "milk", 1);
		NoteListActivity activity = start(NoteListActivity.startForTrash(Ui.app())).get();
		assertEquals(activity.getString(R.string.trash), activity.getTitle().toString());
		// In the trash, menu item 1 empties it. The notes go from level 1 to level 2, which the
		// trash count no longer includes.
		Ui.menu(activity, 1);
		assertEquals(Collections.emptyList(), Ui.titles(activity));
		assertEquals(0, FolderStore.getTrashCount(activity));
		assertEquals(2, NoteStore.getNote(activity, id, false).trashLevel);
	}

	@Test
	public void refreshesOnTheListChangedBroadcast() {
		NoteListActivity activity = home();
		long id = Ui.save("Home", "milk", 0);
		// The broadcast carries the changed note ids under listPosition. The list was opened
		// before the note existed, so only this refresh can show it.
		activity.sendBroadcast(new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE").putExtra("listPosition", new long[] { id }));
		Ui.idle();
		assertEquals(Collections.singletonList("milk"), Ui.titles(activity));
	}
}
