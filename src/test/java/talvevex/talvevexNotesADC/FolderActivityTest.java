package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class FolderActivityTest {
	private static FolderActivity startWithHomeAndWork() {
		Ui.save("Home", "milk", 0);
		Ui.save("Work", "report", 0);
		return Ui.folder();
	}

	private static String count(FolderActivity activity, int row) {
		return ((TextView) Ui.list(activity).getListItemView(row).findViewById(R.id.folder_list_count)).getText().toString();
	}

	@Test
	public void listsFoldersWithCountsAndTrashAndOpensThem() {
		Ui.save("Home", "milk", 0);
		Ui.save("Home", "eggs", 0);
		Ui.save("Work", "report", 1);
		FolderActivity activity = Ui.folder();
		assertEquals(Arrays.asList("Home", "Work", "Trash"), Ui.titles(activity));
		assertEquals("2", count(activity, 0));
		assertEquals("0", count(activity, 1));
		assertEquals("1", count(activity, 2));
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
		assertSame(screen.get(), Ui.list(screen.get()).getListItemView(0).findViewById(R.id.folder_list_title).getContext());
	}

	@Test
	public void createsAFolderFromTheMenu() {
		FolderActivity activity = Ui.folder();
		Ui.menu(activity, R.id.action_new_folder);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name)).setText("Ideas");
		Ui.positive();
		assertEquals(Arrays.asList("Ideas", "Trash"), Ui.titles(activity));
	}

	@Test
	public void renamesAFolderFromItsEditViewInTheEditMode() {
		Ui.save("Home", "milk", 0);
		FolderActivity activity = Ui.folder();
		Ui.list(activity).getListItemView(0).performLongClick();
		Ui.list(activity).getListItemView(0).findViewById(R.id.folder_list_edit_view).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folderName)).setText("House");
		Ui.positive();
		assertEquals(Arrays.asList("House", "Trash"), Ui.titles(activity));
		assertEquals("1", count(activity, 0));
	}

	private static void deleteSelected(FolderActivity activity, int row) {
		Ui.list(activity).getListItemView(row).performLongClick();
		Ui.idle();
		Ui.click(activity.getWindow().getDecorView(), activity.getString(R.string.delete));
	}

	@Test
	public void deletesTheSelectedFolderAndTrashesItsNotesButNotTheLastFolder() {
		FolderActivity activity = startWithHomeAndWork();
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
		Ui.moveFirstDown(activity);
		assertEquals(Arrays.asList("Work", "Home", "Trash"), Ui.titles(activity));
		assertEquals("Work", FolderStore.getAll(activity).get(0).getTitle());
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
		FolderActivity activity = Ui.start(FolderActivity.class, new Intent().putExtra("openSpecificFolder", "Home").putExtra("openSpecificNote", id));
		Intent note = Ui.started(activity);
		assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(id, note.getLongExtra("note.id", -1));
		assertEquals("Home", Ui.started(activity).getStringExtra("folderName"));
	}

	@Test
	public void reopensTheLastFolderAndNoteWhenThePreferencesAsk() {
		long id = Ui.save("Work", "report", 0);
		Ui.prefs().edit().putBoolean("enterLastFolderAtStartUp", true).putBoolean("enterLastListAtStartUp", true).putLong("lastListEntered", id).commit();
		FolderActivity activity = Ui.folder();
		assertEquals(id, Ui.started(activity).getLongExtra("note.id", -1));
		assertEquals("Work", Ui.started(activity).getStringExtra("folderName"));
	}

	@Test
	public void showsTheStoredServerMessages() {
		FolderStore.getDbOperations(Ui.app()).addMessage(5, 1, "Server is moving", null);
		Ui.folder();
		assertEquals("Server is moving", Ui.message());
	}

	@Test
	public void licenceCheckGivesTwoDaysOnceDeactivatedThenClosesTheApp() {
		Ui.prefs().edit().putBoolean("IDholder", false).commit();
		FolderActivity activity = Ui.folder();
		assertEquals(activity.getString(R.string.time_to_update), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(Ui.prefs().getLong("lastListID", -1) > System.currentTimeMillis() + 47 * 3600 * 1000L);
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
		Ui.idle(1000);
		assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.share_view).getLayoutParams()).topMargin);
	}
}
