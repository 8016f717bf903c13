package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvevex.talvevexNotesADC.ListScreens.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(NotesTestRunner.class)
public class FolderActivityTest
{
	private static FolderActivity start(Intent intent)
	{
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static FolderActivity start()
	{
		return start(new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class));
	}

	private static FolderActivity startWithHomeAndWork()
	{
		saveNote("Home", "milk", 0);
		saveNote("Work", "report", 0);
		return start();
	}

	private static String count(FolderActivity activity, int row)
	{
		return ((TextView) rows(activity).getListItemView(row).findViewById(R.id.folder_list_count)).getText().toString();
	}

	@Test
	public void listsFoldersWithCountsAndTrashAndOpensThem()
	{
		saveNote("Home", "milk", 0);
		saveNote("Home", "eggs", 0);
		saveNote("Work", "report", 1);
		FolderActivity activity = start();
		assertEquals(Arrays.asList("Home", "Work", "Trash"), rowTitles(activity));
		assertEquals("2", count(activity, 0));
		assertEquals("0", count(activity, 1));
		assertEquals("1", count(activity, 2));
		tap(rows(activity).getListItemView(0));
		assertEquals("Home", shadowOf(activity).getNextStartedActivity().getStringExtra("folderName"));
		tap(rows(activity).getListItemView(2));
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("trash", false));
	}

	@Test
	public void createsAFolderFromTheMenu()
	{
		FolderActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_new_folder);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folder_name)).setText("Ideas");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Ideas", "Trash"), rowTitles(activity));
	}

	@Test
	public void renamesAFolderFromItsEditViewInTheEditMode()
	{
		saveNote("Home", "milk", 0);
		FolderActivity activity = start();
		rows(activity).getListItemView(0).performLongClick();
		rows(activity).getListItemView(0).findViewById(R.id.folder_list_edit_view).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderName)).setText("House");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("House", "Trash"), rowTitles(activity));
		assertEquals("1", count(activity, 0));
	}

	private static void deleteSelected(FolderActivity activity, int row)
	{
		rows(activity).getListItemView(row).performLongClick();
		idle();
		withText(activity.getWindow().getDecorView(), activity.getString(R.string.delete)).performClick();
		idle();
	}

	@Test
	public void deletesTheSelectedFolderAndTrashesItsNotesButNotTheLastFolder()
	{
		FolderActivity activity = startWithHomeAndWork();
		deleteSelected(activity, 0);
		assertEquals(Arrays.asList("Work", "Trash"), rowTitles(activity));
		assertEquals("1", count(activity, 1));
		deleteSelected(activity, 0);
		assertEquals(activity.getString(R.string.last_folder_error), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
		assertEquals(Arrays.asList("Work", "Trash"), rowTitles(activity));
	}

	@Test
	public void reordersFoldersByDrag()
	{
		FolderActivity activity = startWithHomeAndWork();
		editAndDragDown(activity, 0);
		finishEditMode(activity);
		assertEquals(Arrays.asList("Work", "Home", "Trash"), rowTitles(activity));
		assertEquals("Work", FolderStore.getAll(activity).get(0).getTitle());
	}

	@Test
	public void searchFindsANoteByAWordPrefixAndOpensIt() throws Exception
	{
		long id = saveNote("Home", "buy fresh milk", 0);
		saveNote("Work", "report", 0);
		FolderActivity activity = start();
		((EditText) activity.findViewById(R.id.search_text)).setText("fre");
		ListView results = (ListView) activity.findViewById(R.id.search_results);
		for (int i = 0; i < 250 && results.getCount() == 0; i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertEquals(1, results.getCount());
		results.getAdapter().getView(0, null, results).performClick();
		assertEquals(id, shadowOf(activity).getNextStartedActivity().getLongExtra("note.id", -1));
	}

	@Test
	public void menuOpensSettingsAboutAndPremium()
	{
		FolderActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(activity).clickMenuItem(R.id.action_go_premium);
		assertEquals("talvevex.talvevexNotesADC.purchase.PurchaseActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openSpecificNoteOpensItsFolderAndTheNote()
	{
		long id = saveNote("Home", "milk", 0);
		FolderActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class)
				.putExtra("openSpecificFolder", "Home").putExtra("openSpecificNote", id));
		Intent note = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(id, note.getLongExtra("note.id", -1));
		assertEquals("Home", shadowOf(activity).getNextStartedActivity().getStringExtra("folderName"));
	}

	@Test
	public void reopensTheLastFolderAndNoteWhenThePreferencesAsk()
	{
		long id = saveNote("Work", "report", 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enterLastFolderAtStartUp", true).putBoolean("enterLastListAtStartUp", true)
				.putLong("lastListEntered", id).commit();
		FolderActivity activity = start();
		assertEquals(id, shadowOf(activity).getNextStartedActivity().getLongExtra("note.id", -1));
		assertEquals("Work", shadowOf(activity).getNextStartedActivity().getStringExtra("folderName"));
	}

	@Test
	public void showsTheStoredServerMessages()
	{
		FolderStore.getDbOperations(RuntimeEnvironment.getApplication()).addMessage(5, 1, "Server is moving", null);
		start();
		assertEquals("Server is moving", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
				.getText().toString());
	}

	@Test
	public void licenceCheckGivesTwoDaysOnceDeactivatedThenClosesTheApp()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("IDholder", false).commit();
		FolderActivity activity = start();
		assertEquals(activity.getString(R.string.time_to_update), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(prefs.getLong("lastListID", -1) > System.currentTimeMillis() + 47 * 3600 * 1000L);
		prefs.edit().putLong("lastListID", 1).commit();
		activity = start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.this_version_is_disabled),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.dismiss();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offersTheShareBannerOnTheFirstStart()
	{
		FolderActivity activity = start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.share_view).getLayoutParams()).topMargin);
	}

	@Test
	public void updateNameRenamesTheFolder()
	{
		saveNote("Home", "milk", 0);
		FolderStore.updateName(RuntimeEnvironment.getApplication(), "House", "Home");
		assertEquals("House", FolderStore.getAll(RuntimeEnvironment.getApplication()).get(0).getTitle());
	}
}
