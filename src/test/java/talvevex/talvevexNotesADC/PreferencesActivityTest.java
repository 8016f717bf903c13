/*
 * Tests the settings screen, opened on top of a folder screen, by checking that each changed
 * preference reaches other screens. Those screens are the notes list order, the app locale, an
 * open note's font, the folder background, links, start-up behaviour, checklists and ticked items.
 * It also covers the master password: it is set, refused when the current one is wrong, changed
 * and cleared, and clearing unlocks the notes. Ui.choose and Ui.click act on a preference by key,
 * as a tap would. The resulting preference values and views are read straight after.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;

@RunWith(NotesTestRunner.class)
public class PreferencesActivityTest {
	private FolderActivity folder;
	private PreferencesActivity settings;

	/**
	 * Both screens are opened before each test, so a change made in settings must reach a folder
	 * screen that is already running.
	 */
	@Before
	public void open() {
		folder = Ui.folder();
		settings = Ui.settings(folder);
	}

	/**
	 * Creates a note in folderName and types its title. Pausing then resuming saves it, so the
	 * store sees it before the test reads it.
	 */
	private NoteActivity note(String folderName, String text) {
		ActivityController<NoteActivity> note = Ui.open(NoteActivity.createForNewNote(folder, folderName));
		Ui.type(note.get(), R.id.note_checklist_title, text);
		return note.pause().resume().get();
	}

	@Test
	public void sortOrderReachesTheNotesList() throws Exception {
		note("Sorted", "apple");
		// The short sleep gives the two notes different times, so the default order puts banana,
		// the newer note, first.
		Thread.sleep(5);
		note("Sorted", "banana");
		assertEquals("banana", NoteStore.getAll(folder, "Sorted").get(0).title);
		// Entry 2 is the Title sort. Its summary updates, and getAll then returns apple first.
		Ui.choose(settings, "listSorting", 2);
		assertEquals("Title", settings.findPreference("listSorting").getSummary());
		assertEquals("apple", NoteStore.getAll(folder, "Sorted").get(0).title);
	}

	@Test
	public void chosenLanguageBecomesTheLocaleInUse() {
		// Entry 2 stores "de". Settings then finishes and starts itself again, so the new screen
		// shows its own labels in German.
		Ui.choose(settings, "settingLocale", 2);
		assertEquals("de", Ui.prefs().getString("locale", null));
		assertEquals("de", folder.getResources().getConfiguration().locale.getLanguage());
		assertTrue(settings.isFinishing());
		Preference language = Ui.settings(Ui.started(settings)).findPreference("settingLocale");
		assertEquals("Deutsch", language.getSummary());
		assertEquals("Sprache", language.getTitle());
		Configuration english = new Configuration();
		english.locale = Locale.ENGLISH;
		// The resources are forced back to English. The folder screen, built anew, must still come
		// out in German from the stored locale.
		folder.getResources().updateConfiguration(english, null);
		assertTrue(Ui.titles(Ui.folder()).contains("Papierkorb"));
	}

	@Test
	public void fontSizeAndSystemFontReachTheOpenNote() {
		EditText title = note("My notes", "Big").findViewById(R.id.note_checklist_title);
		float size = title.getTextSize();
		// Entry 4 grows the open note's title by 5 scaled sp, checked to within half a pixel.
		Ui.choose(settings, "settingFont", 4);
		assertEquals(size + 5 * folder.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.5f);
		assertTrue(title.getTypeface() != Typeface.DEFAULT);
		// useSystemFont switches the open note from the app's own typeface to Typeface.DEFAULT.
		Ui.click(settings, "useSystemFont");
		assertEquals(Typeface.DEFAULT, title.getTypeface());
	}

	@Test
	public void fontSizeChosenAfterTheSizesWereRenumberedReachesTheOpenNote() {
		// As the upgrade to five sizes leaves an earlier "Small": the list keeps "0", the size is 1.
		Ui.prefs().edit().putString("settingFont", "0").putInt("font_size", 1).commit();
		EditText title = note("My notes", "Small").findViewById(R.id.note_checklist_title);
		float size = title.getTextSize();
		Ui.choose(settings, "settingFont", 0);
		// From the stored size 1, entry 0 is 3 sp smaller, so the list index and the stored size
		// are not the same number.
		assertEquals(size - 3 * folder.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.5f);
	}

	@Test
	public void whiteFolderBackgroundReachesTheFolderScreen() {
		Ui.click(settings, "useWhiteFolderBackground");
		// The folder screen is opened again after the change, and its list_root background must be
		// the white color resource.
		assertEquals(folder.getColor(R.color.white), ((ColorDrawable) Ui.folder().findViewById(R.id.list_root).getBackground()).getColor());
	}

	@Test
	public void clickableLinksInNotes() {
		Ui.click(settings, "clickableLinks");
		NoteActivity a = note("My notes", "Links\nsee www.example.com");
		Spanned text = Ui.text(Ui.items(a).get(0)).getText();
		// With clickableLinks on, the web address in the note's first item text gets exactly one
		// URLSpan.
		assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
	}

	@Test
	public void openLastFolderAllowsOpeningTheLastNote() {
		// The last-note option depends on the last-folder option, so it stays disabled until that
		// is switched on.
		assertFalse(settings.findPreference("enterLastListAtStartUp").isEnabled());
		Ui.click(settings, "enterLastFolderAtStartUp");
		assertTrue(settings.findPreference("enterLastListAtStartUp").isEnabled());
		Ui.click(settings, "enterLastListAtStartUp");
		assertTrue(Ui.prefs().getBoolean("enterLastListAtStartUp", false));
		NoteActivity a = Ui.open(NoteActivity.createForNewNote(folder, "My notes")).get();
		// Opening a note with both options on records its id as lastListEntered.
		assertEquals(a.getIntent().getLongExtra("note.id", 0), Ui.prefs().getLong("lastListEntered", 0));
	}

	@Test
	public void newNotesArePlainTextWhenChecklistsAreOff() {
		Ui.click(settings, "checklistStandard");
		NoteActivity a = Ui.open(NoteActivity.createForNewNote(folder, "My notes")).get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.note_plaintext_scroll).getVisibility());
		// With checklistStandard switched off, a new note opens in the plain text view and the
		// checklist view is gone.
		assertEquals(View.GONE, a.findViewById(R.id.note_checklist_scroll).getVisibility());
	}

	@Test
	public void tickedItemsStayWhenMovingDownIsOff() {
		Ui.click(settings, "sortChecked");
		NoteActivity a = note("My notes", "List\na\nb");
		Ui.items(a).get(0).findViewById(R.id.check_item_checkbox).performClick();
		Ui.idle(1000);
		// With sortChecked off, ticking item a leaves it above b. The wait of 1000 lets any
		// delayed reorder run before the rows are read.
		assertEquals("0xa 0b", Ui.rows(a));
	}

	@Test
	public void masterPasswordSetChangedAndRemovedUnlockingEveryNote() {
		assertFalse(settings.findPreference("masterPasswordClear").isEnabled());
		// Setting the password stores it under toolSize, in a form that does not contain the typed
		// text.
		password(null, "abcd");
		String stored = Ui.prefs().getString("toolSize", null);
		assertFalse(stored.contains("abcd"));
		assertEquals("Change master password", settings.findPreference("masterPassword").getTitle());
		// A wrong current password leaves the stored value as it was. The dialog that follows is
		// dismissed with its negative button.
		password("abce", "efgh");
		assertEquals(stored, Ui.prefs().getString("toolSize", null));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		password("abcd", "efgh");
		assertNotEquals(stored, Ui.prefs().getString("toolSize", null));
		NoteActivity a = note("My notes", "Locked");
		// Option 4 locks the note, and onPause saves it, so the store reports hasLock.
		Ui.option(a, 4);
		long id = a.getIntent().getLongExtra("note.id", 0);
		a.onPause();
		assertTrue(NoteStore.getNote(folder, id, true).hasLock);

		Ui.click(settings, "masterPasswordClear");
		AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) remove.findViewById(R.id.current_password)).setText("efgh");
		// Clearing with the right password removes toolSize, unlocks the note and disables the
		// clear entry again.
		Ui.positive();
		assertNull(Ui.prefs().getString("toolSize", null));
		assertFalse(NoteStore.getNote(folder, id, true).hasLock);
		assertFalse(settings.findPreference("masterPasswordClear").isEnabled());
	}

	/**
	 * Fills the master password dialog and confirms it. current is typed only when not null, which
	 * is the case once a password is already set. The new password is typed twice.
	 */
	private void password(String current, String chosen) {
		Ui.click(settings, "masterPassword");
		AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
		if (current != null) {
			((EditText) lock.findViewById(R.id.current_password)).setText(current);
		}
		((EditText) lock.findViewById(R.id.new_password)).setText(chosen);
		((EditText) lock.findViewById(R.id.new_password_repeat)).setText(chosen);
		Ui.positive();
	}

	@Test
	public void restoreAndAccountEntriesOpenTheirScreens() {
		// Each pair is a preference key and the simple class name of the screen it must start.
		String[][] opens = { { "restoreBackup", "BackupActivity" }, { "manageAccount", "PurchaseActivity" },
				{ "onlineSyncMenu", "SyncIntroductionActivity" } };
		for (String[] entry : opens) {
			Ui.click(settings, entry[0]);
			assertTrue(Ui.started(settings).getComponent().getClassName().endsWith("." + entry[1]));
		}
	}
}
