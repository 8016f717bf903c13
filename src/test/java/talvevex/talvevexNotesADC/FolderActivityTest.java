/*
 * Robolectric tests of the folder screen cover listing folders with note counts, creating,
 * renaming, deleting and dragging them, search, menu actions, start-up routing to a folder or
 * note, the schema upgrade at launch, the licence dialog and the share banner. Each test seeds
 * notes, preferences or raw SQL tables before the screen starts. It then reads the results back
 * from the visible list and also from FolderStore or NoteStore, so the screen and the database are
 * checked together.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import talvevex.talvevexNotesADC.database.DBconnector;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.views.DraggableListItemView;
import talvevex.talvevexNotesADC.views.SearchView;

@RunWith(NotesTestRunner.class)
public class FolderActivityTest {
	/**
	 * Two folders with one note each, the start for the delete and drag tests.
	 */
	private static FolderActivity startWithHomeAndWork() {
		Ui.save("Home", "milk", 0);
		Ui.save("Work", "report", 0);
		return Ui.folder();
	}

	/**
	 * Reads the count label of a visible row; row numbers include the Trash row at the end.
	 */
	private static String count(FolderActivity activity, int row) {
		return ((TextView) Ui.list(activity).getListItemView(row).findViewById(R.id.folder_list_count)).getText().toString();
	}

	@Test
	public void listsFoldersWithCountsAndTrashAndOpensThem() {
		Ui.save("Home", "milk", 0);
		Ui.save("Home", "eggs", 0);
		// Work's only note is saved with 1 instead of 0, and the counts below expect it under
		// Trash, leaving Work at 0.
		Ui.save("Work", "report", 1);
		FolderActivity activity = Ui.folder();
		assertEquals(Arrays.asList("Home", "Work", "Trash"), Ui.titles(activity));
		assertEquals("2", count(activity, 0));
		assertEquals("0", count(activity, 1));
		assertEquals("1", count(activity, 2));
		// Tapping a folder passes its name to the started screen, while tapping Trash passes
		// trash=true instead.
		Ui.tap(Ui.list(activity).getListItemView(0));
		assertEquals("Home", Ui.started(activity).getStringExtra("folderName"));
		Ui.tap(Ui.list(activity).getListItemView(2));
		assertTrue(Ui.started(activity).getBooleanExtra("trash", false));
	}

	@Test
	public void theRowsOfARecreatedScreenAreBuiltInTheNewScreen() {
		Ui.save("Home", "milk", 0);
		ActivityController<FolderActivity> screen = Robolectric.buildActivity(FolderActivity.class).setup();
		Ui.idle();
		screen.recreate();
		Ui.idle();
		// After recreate, the rows must be inflated with the new activity's context, so a row
		// still tied to the old screen fails assertSame.
		assertSame(screen.get(), Ui.list(screen.get()).getListItemView(0).findViewById(R.id.folder_list_title).getContext());
	}

	@Test
	public void createsAFolderFromTheMenu() {
		FolderActivity activity = Ui.folder();
		Ui.menu(activity, R.id.action_new_folder);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name)).setText("Ideas");
		Ui.positive();
		// The new folder appears alone before Trash, because no notes were saved first.
		assertEquals(Arrays.asList("Ideas", "Trash"), Ui.titles(activity));
	}

	@Test
	public void renamesAFolderFromItsEditViewInTheEditMode() {
		long id = Ui.save("Home", "milk", 0);
		FolderActivity activity = Ui.folder();
		// The long click enters the edit mode, which is what makes the row's edit view clickable.
		Ui.list(activity).getListItemView(0).performLongClick();
		Ui.list(activity).getListItemView(0).findViewById(R.id.folder_list_edit_view).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folderName)).setText("House");
		Ui.positive();
		assertEquals(Arrays.asList("House", "Trash"), Ui.titles(activity));
		assertEquals("1", count(activity, 0));
		assertTrue("the folder's notes are marked for sync", NoteStore.getNote(activity, id, false).lastEdited > id);
	}

	@Test
	public void anUpgradeAtTheStartKeepsEachListsSettingsAndAddsEveryMissingList() {
		SQLiteDatabase old = Ui.app().openOrCreateDatabase(DBconnector.DATABASE_NAME, 0, null);
		// Builds the old schema by hand, with a list table that has no folder column and notes for
		// three ids; only 3000 has a list row.
		old.execSQL("create table list(listPosition long primary key,lastEdited long not null,plainText boolean not null,synced boolean not null,trash boolean not null,alarm boolean not null default 0,alarmTime long not null default 0,lock boolean not null default 0,manualOrder int not null default 1000)");
		old.execSQL("create table notes(_id integer primary key autoincrement,listPosition long not null,notePosition integer not null,note text not null,checked boolean not null)");
		// Row 3000 sets alarm, lock, alarmTime 9000 and manualOrder 7, and the upgrade must carry
		// all of them over.
		old.execSQL("insert into list values(?,?,1,1,0,1,?,1,7)", new Object[] { 3000L, 3000L, 9000L });
		for (long id : new long[] { 5000, 4000, 3000 }) {
			old.execSQL("insert into notes(listPosition,notePosition,note,checked) values(?,0,'milk',0)", new Object[] { id });
		}
		old.close();
		// Starting the screen runs the upgrade; ids 4000 and 5000 exist only in notes and must
		// gain list rows.
		Ui.folder();
		NoteStore.Note kept = NoteStore.getNote(Ui.app(), 3000, false);
		assertTrue(kept.hasAlarm && kept.hasLock);
		assertEquals(9000, kept.alarmTime);
		assertEquals(7, kept.manualOrder);
		assertNotNull(NoteStore.getNote(Ui.app(), 4000, false));
	}

	@Test
	public void theStoresAnswerNothingWhenTheDatabaseFailsToOpen() {
		// A directory at the database path makes opening fail, and the stores must then answer
		// null, -1 and 0 instead of throwing.
		Ui.app().getDatabasePath(DBconnector.DATABASE_NAME).mkdirs();
		assertNull(NoteStore.getAll(Ui.app(), "Home"));
		assertEquals(-1, FolderStore.getFolderId(Ui.app(), "Home", false));
		assertEquals(0, FolderStore.getTrashCount(Ui.app()));
	}

	/**
	 * The long click selects the row and enters edit mode, and the Delete action is then found by
	 * its text.
	 */
	private static void deleteSelected(FolderActivity activity, int row) {
		Ui.list(activity).getListItemView(row).performLongClick();
		Ui.idle();
		Ui.click(activity.getWindow().getDecorView(), activity.getString(R.string.delete));
	}

	@Test
	public void deletesTheSelectedFolderAndTrashesItsNotesButNotTheLastFolder() {
		FolderActivity activity = startWithHomeAndWork();
		// Deleting Home sends its note to Trash, so Trash counts 1; a second delete would leave no
		// folder, so it is refused with a message and the list stays as it was.
		deleteSelected(activity, 0);
		assertEquals(Arrays.asList("Work", "Trash"), Ui.titles(activity));
		assertEquals("1", count(activity, 1));
		deleteSelected(activity, 0);
		assertEquals(activity.getString(R.string.last_folder_error), Ui.message());
		assertEquals(Arrays.asList("Work", "Trash"), Ui.titles(activity));
	}

	@Test
	public void reordersFoldersByDrag() {
		FolderActivity activity = startWithHomeAndWork();
		// The new order must reach FolderStore, not only the view.
		Ui.moveFirstDown(activity);
		assertEquals(Arrays.asList("Work", "Home", "Trash"), Ui.titles(activity));
		assertEquals("Work", FolderStore.getAll(activity).get(0).getTitle());
	}

	@Test
	public void aDragCancelledByTheSystemEndsTheSorting() {
		FolderActivity activity = startWithHomeAndWork();
		DraggableListItemView row = Ui.list(activity).getListItemView(0);
		row.performLongClick();
		Ui.idle();
		// ACTION_CANCEL in the middle of a drag must show the hidden row again, remove the
		// floating copy from drawlayout and leave sorting mode.
		Ui.touch(row.getDragView(), MotionEvent.ACTION_DOWN, 5, 5);
		Ui.touch(row.getDragView(), MotionEvent.ACTION_CANCEL, 5, 5);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.drawlayout)).getChildCount());
		assertFalse(activity.isSortingInProgress());
	}

	@Test
	public void searchFindsANoteByAWordPrefixAndOpensIt() {
		long id = Ui.save("Home", "buy fresh milk", 0);
		Ui.save("Work", "report", 0);
		FolderActivity activity = Ui.folder();
		((EditText) activity.findViewById(R.id.search_text)).setText("fre");
		ListView results = (ListView) activity.findViewById(R.id.search_results);
		Ui.idle(() -> results.getCount() == 1);
		results.getAdapter().getView(0, null, results).performClick();
		assertEquals(id, Ui.started(activity).getLongExtra("note.id", -1));
	}

	@Test
	public void menuOpensSettingsAboutAndPremium() {
		FolderActivity activity = Ui.folder();
		Ui.menu(activity, R.id.action_settings);
		assertEquals(PreferencesActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
		Ui.menu(activity, R.id.action_about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Ui.menu(activity, R.id.action_go_premium);
		assertEquals("talvevex.talvevexNotesADC.purchase.PurchaseActivity", Ui.started(activity).getComponent().getClassName());
	}

	@Test
	public void openSpecificNoteOpensItsFolderAndTheNote() {
		long id = Ui.save("Home", "milk", 0);
		// The two extras route start-up to the note: the note screen is started first and the
		// folder screen second, as the order of the two reads shows.
		FolderActivity activity = Ui.start(FolderActivity.class, new Intent().putExtra("openSpecificFolder", "Home").putExtra("openSpecificNote", id));
		Intent note = Ui.started(activity);
		assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(id, note.getLongExtra("note.id", -1));
		assertEquals("Home", Ui.started(activity).getStringExtra("folderName"));
	}

	@Test
	public void reopensTheLastFolderAndNoteWhenThePreferencesAsk() {
		long id = Ui.save("Work", "report", 0);
		// With both start-up preferences on and lastListEntered naming the note, a plain launch
		// opens the note and its folder.
		Ui.prefs().edit().putBoolean("enterLastFolderAtStartUp", true).putBoolean("enterLastListAtStartUp", true).putLong("lastListEntered", id).commit();
		FolderActivity activity = Ui.folder();
		assertEquals(id, Ui.started(activity).getLongExtra("note.id", -1));
		assertEquals("Work", Ui.started(activity).getStringExtra("folderName"));
	}

	@Test
	public void showsTheStoredServerMessages() {
		// A stored server message must appear as the screen's message when it starts.
		FolderStore.getDbOperations(Ui.app()).addMessage(5, 1, "Server is moving", null);
		Ui.folder();
		assertEquals("Server is moving", Ui.message());
	}

	@Test
	public void licenceCheckGivesTwoDaysOnceDeactivatedThenClosesTheApp() {
		// With IDholder false the first start shows the update dialog and sets lastListID more
		// than 47 hours ahead, about two days.
		Ui.prefs().edit().putBoolean("IDholder", false).commit();
		FolderActivity activity = Ui.folder();
		assertEquals(activity.getString(R.string.time_to_update), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(Ui.prefs().getLong("lastListID", -1) > System.currentTimeMillis() + 47 * 3600 * 1000L);
		// A lastListID of 1 lies in the past, so the next start shows the disabled message, opens
		// nothing, and finishes once the dialog is dismissed.
		Ui.prefs().edit().putLong("lastListID", 1).commit();
		activity = Ui.start(FolderActivity.class, new Intent().putExtra("openSpecificFolder", "My notes"));
		assertEquals(activity.getString(R.string.this_version_is_disabled), Ui.message());
		assertNull(Ui.started(activity));
		ShadowDialog.getLatestDialog().dismiss();
		Ui.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offersTheShareBannerOnTheFirstStart() {
		FolderActivity activity = Ui.folder();
		// After a second of idle time the banner must sit at top margin 0, fully shown.
		Ui.idle(1000);
		assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.share_view).getLayoutParams()).topMargin);
	}

	@Test
	public void aLongListScrollsUpUnderTheShareBannerAndTheClosedSearch() {
		// Twelve folders make the list taller than the screen so that it can scroll.
		for (int i = 0; i < 12; i++) {
			Ui.save("Folder " + i, "milk", 0);
		}
		FolderActivity activity = Ui.folder();
		Ui.idle(1000);
		// ACTION_DOWN at y 300, then moves at 250, 200, 150 and 100, an upward drag of 200 px.
		for (int y = 300; y >= 100; y -= 50) {
			Ui.touch(Ui.list(activity), y == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y);
		}
		Ui.touch(Ui.list(activity), MotionEvent.ACTION_UP, 50, 100);
		// A positive scrollY shows that the list itself moved up under the banner and the closed
		// search.
		assertTrue(Ui.list(activity).getScrollY() > 0);
	}

	@Test
	public void aDisabledSearchWithoutListenerTakesText() {
		// Built with null attributes and no listener, then disabled; the test passes if setting
		// the text throws nothing.
		SearchView search = new SearchView(Ui.folder(), null);
		search.setEnabled(false);
		((EditText) search.findViewById(R.id.search_text)).setText("milk");
	}
}
