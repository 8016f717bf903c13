package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvevex.talvevexNotesADC.ListScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(NotesTestRunner.class)
public class NoteListActivityTest
{
	private static ActivityController<NoteListActivity> start(Intent intent)
	{
		ActivityController<NoteListActivity> controller = Robolectric.buildActivity(NoteListActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static void sortBy(int sortKey)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listSorting",
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.listSortArrayKeys)[sortKey]).commit();
	}

	@Test
	public void listsTheFolderSortedByTheListSortingPreferenceWithTheLockIcon()
	{
		saveNote("Home", "milk", 0);
		saveNote("Home", "apples", 0);
		saveNote("Work", "report", 0);
		FolderStore.getDbOperations(RuntimeEnvironment.getApplication()).updateLockStatus(true, null);
		sortBy(2);
		NoteListActivity activity = start(NoteListActivity.startForFolder(RuntimeEnvironment.getApplication(), "Home")).get();
		assertEquals("Home", activity.getTitle().toString());
		assertEquals(Arrays.asList("apples", "milk"), rowTitles(activity));
		assertEquals(View.VISIBLE, rows(activity).getListItemView(0).findViewById(R.id.note_list_item_lock_icon).getVisibility());
	}

	@Test
	public void folderShortcutOpensTheFolderAndGoesUpToTheFolders()
	{
		saveNote("Home", "milk", 0);
		Intent shortcut = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), NoteListActivity.class.getName())
				.putExtra("folderName", "Home").putExtra("fromShortcut", true);
		NoteListActivity activity = start(shortcut).get();
		assertEquals(Collections.singletonList("milk"), rowTitles(activity));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(FolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newNoteAndTapOpenTheNoteAndTheFolderChangedResultIsApplied()
	{
		long id = saveNote("Home", "milk", 0);
		saveNote("Work", "report", 0);
		ActivityController<NoteListActivity> controller = start(NoteListActivity.startForFolder(RuntimeEnvironment.getApplication(), "Home"));
		NoteListActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(1);
		Intent newNote = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("Home", newNote.getStringExtra("folder.name"));
		tap(rows(activity).getListItemView(0));
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(id, open.getLongExtra("note.id", -1));
		controller.pause();
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("change.folder.in.note", "Work"));
		controller.resume();
		assertEquals("Work", activity.getTitle().toString());
		assertEquals(Collections.singletonList("report"), rowTitles(activity));
	}

	@Test
	public void reordersNotesByDragIntoTheManualOrder()
	{
		saveNote("Home", "milk", 0);
		saveNote("Home", "apples", 0);
		sortBy(3);
		NoteListActivity activity = start(NoteListActivity.startForFolder(RuntimeEnvironment.getApplication(), "Home")).get();
		assertEquals(Arrays.asList("milk", "apples"), rowTitles(activity));
		editAndDragDown(activity, 0);
		finishEditMode(activity);
		assertEquals(Arrays.asList("apples", "milk"), rowTitles(activity));
		assertEquals("apples", NoteStore.getAll(activity, "Home").get(0).getTitle());
	}

	@Test
	public void restoresATrashedNoteThroughTheNoteScreen()
	{
		saveNote("Home", "milk", 1);
		saveNote("Work", "report", 0);
		ActivityController<NoteListActivity> trash = start(NoteListActivity.startForTrash(RuntimeEnvironment.getApplication()));
		assertEquals(Collections.singletonList("milk"), rowTitles(trash.get()));
		tap(rows(trash.get()).getListItemView(0));
		Intent open = shadowOf(trash.get()).getNextStartedActivityForResult().intent;
		trash.pause();
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
		shadowOf(note).clickMenuItem(R.id.action_note_restore);
		idle();
		View work = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work");
		ListView folders = (ListView) work.getParent();
		folders.performItemClick(work, folders.getPositionForView(work), 0);
		idle();
		assertEquals(0, NoteStore.getTrashed(note).size());
		trash.resume();
		idle();
		assertEquals(Collections.emptyList(), rowTitles(trash.get()));
	}

	@Test
	public void emptiesTheTrash()
	{
		long id = saveNote("Home", "milk", 1);
		NoteListActivity activity = start(NoteListActivity.startForTrash(RuntimeEnvironment.getApplication())).get();
		assertEquals(activity.getString(R.string.trash), activity.getTitle().toString());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(Collections.emptyList(), rowTitles(activity));
		assertEquals(0, FolderStore.getTrashCount(activity));
		assertEquals(2, NoteStore.getNote(activity, id, false).trashLevel);
	}

	@Test
	public void refreshesOnTheListChangedBroadcast()
	{
		NoteListActivity activity = start(NoteListActivity.startForFolder(RuntimeEnvironment.getApplication(), "Home")).get();
		long id = saveNote("Home", "milk", 0);
		activity.sendBroadcast(new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE").putExtra("listPosition", new long[] { id }));
		idle();
		assertEquals(Collections.singletonList("milk"), rowTitles(activity));
	}
}
