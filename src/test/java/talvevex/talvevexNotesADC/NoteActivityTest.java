/*
 * Robolectric tests of the note editor cover typing checklists and plain text, item gestures, the
 * read-only, lock, reminder, move and trash options, sharing, shortcuts and the autosave upload.
 * Before each test a folder screen starts, a new-note intent for My notes is made with its note.id
 * kept, and a folder named Work is created as a move target. Tests act through views and menus,
 * then pause or destroy the activity so that the edits are stored. They then read the database
 * back through NoteStore and FolderStore, so the pause is the point where edits become checkable.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.serversync.TalvevexServerAPI;
import talvevex.talvevexNotesADC.views.CheckItemView;

@RunWith(NotesTestRunner.class)
public class NoteActivityTest {
	private FolderActivity folder;
	private Intent newNote;
	private long id;

	@Before
	public void start() {
		folder = Ui.folder();
		newNote = NoteActivity.createForNewNote(folder, "My notes");
		// Every later store lookup in the tests uses this id.
		id = newNote.getLongExtra("note.id", 0);
		FolderStore.createFolder(folder, new FolderListItem(0, "Work", 0, false));
	}

	private ActivityController<NoteActivity> reopen() {
		// Opens the stored note again from its list item in a fresh editor.
		return Ui.open(NoteActivity.createForNote(folder, "My notes", NoteStore.getNoteListItem(folder, id, true), false));
	}

	/**
	 * Opens the new note, types into the checklist title, and cycles pause and resume so the text
	 * is stored before the test goes on.
	 */
	private ActivityController<NoteActivity> saved(String title) {
		ActivityController<NoteActivity> note = Ui.open(newNote);
		Ui.type(note.get(), R.id.note_checklist_title, title);
		note.pause().resume();
		return note;
	}

	@Test
	public void checklistSwitchedToPlainTextIsSavedOnLeaving() {
		ActivityController<NoteActivity> note = Ui.open(newNote);
		NoteActivity a = note.get();
		// The first line becomes the title and the rest become items, none indented or checked.
		Ui.type(a, R.id.note_checklist_title, "Plan\nmilk\nbread");
		assertEquals("Plan", a.getTitle());
		assertEquals("0milk 0bread", Ui.rows(a));
		// Switching to plain text moves the items into the body and leaves the title out.
		a.findViewById(R.id.note_control_plaintext).performClick();
		assertEquals("milk\nbread", ((EditText) a.findViewById(R.id.note_plaintext_body)).getText().toString());
		Ui.type(a, R.id.note_plaintext_body, "milk\nbread\neggs");
		note.pause();
		assertTrue(NoteStore.getNote(a, id, true).isPlainText);
		// Stored with the title as the first row, followed by the items now including eggs.
		assertEquals("0Plan 0milk 0bread 0eggs", Ui.stored(id));
		assertEquals("My notes", NoteStore.getNoteFolder(a, id));
		note.resume();
		// Switching back splits the body into items again.
		a.findViewById(R.id.note_control_checklist).performClick();
		assertEquals("0milk 0bread 0eggs", Ui.rows(a));
	}

	@Test
	public void aChecklistWithoutLinesOpensWithATitleToWrite() {
		// A note saved with an empty item list must still open, so that a title can be typed and
		// stored.
		NoteStore.Note empty = new NoteStore.Note();
		empty.listPosition = id;
		NoteStore.save(folder, "My notes", empty, new ArrayList<CheckListItem>());
		ActivityController<NoteActivity> note = reopen();
		Ui.type(note.get(), R.id.note_checklist_title, "Plan");
		note.pause();
		assertEquals("0Plan", Ui.stored(id));
	}

	@Test
	public void plainTextRulesFollowTheSystemFontSetting() {
		// With checklistStandard false, a new note opens as plain text.
		Ui.prefs().edit().putBoolean("checklistStandard", false).commit();
		NoteActivity a = Ui.open(newNote).get();
		Ui.type(a, R.id.note_plaintext_title, "Plan");
		// The collection before the preference change checks that the screen still reacts to
		// use_system_font once unreferenced objects are gone.
		System.gc();
		Ui.prefs().edit().putBoolean("use_system_font", true).commit();
		Ui.idle(100);
		EditText title = a.findViewById(R.id.note_plaintext_title);
		List<Rect> lines = ReflectionHelpers.getField(a.findViewById(R.id.note_plaintext), "mLines");
		// The first rule sits one tenth of a line height above the bottom of the title's first
		// line; for example top 0 and line height 50 give 50 - 5 = 45.
		assertEquals(title.getTop() + title.getLineHeight() - title.getLineHeight() / 10, lines.get(0).top);
	}

	@Test
	public void theHeaderOfARecreatedNoteIsBuiltInTheNewScreen() {
		ActivityController<NoteActivity> note = saved("Again");
		note.recreate();
		Ui.idle();
		assertSame(note.get(), note.get().findViewById(R.id.note_header_bell_icon).getContext());
	}

	@Test
	public void checklistItemsSplitMergeIndentAndTick() {
		ActivityController<NoteActivity> note = Ui.open(newNote);
		NoteActivity a = note.get();
		Ui.type(a, R.id.note_checklist_title, "List\na\nb\nc\nd");
		CheckItemView c = Ui.items(a).get(2);
		// A rightward drag of 60 px on c, from x 100 to 160; the expected rows show c moving from
		// indent 0 to 1.
		Ui.touch(c, MotionEvent.ACTION_DOWN, 100, 10);
		Ui.touch(c, MotionEvent.ACTION_MOVE, 160, 12);
		Ui.touch(c, MotionEvent.ACTION_UP, 160, 12);
		Ui.idle(500);
		EditText d = Ui.text(Ui.items(a).get(3));
		d.setSelection(0);
		// DEL at the start of d joins it onto c, giving cd at c's indent.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("0a 0b 1cd", Ui.rows(a));
		// After the wait, ticking a moves it to the end, where it shows as checked.
		Ui.items(a).get(0).findViewById(R.id.check_item_checkbox).performClick();
		Ui.idle(1000);
		assertEquals("0b 1cd 0xa", Ui.rows(a));
		note.pause();
		assertEquals("0List 0b 1cd 0xa", Ui.stored(id));
	}

	@Test
	public void uncheckAllAndRemoveCheckedItems() {
		NoteActivity a = saved("List\na\nb\nc").get();
		Ui.items(a).get(0).findViewById(R.id.check_item_checkbox).performClick();
		Ui.idle(1000);
		// Option 1 unchecks every item; a comes back unchecked but stays last.
		Ui.option(a, 1);
		assertEquals("0b 0c 0a", Ui.rows(a));
		Ui.items(a).get(1).findViewById(R.id.check_item_checkbox).performClick();
		Ui.idle(1000);
		// Option 2 removes the checked item, so b is dropped.
		Ui.option(a, 2);
		assertEquals("0b 0a", Ui.rows(a));
	}

	@Test
	public void reorderByDragInTheReorderMode() {
		ActivityController<NoteActivity> note = saved("List\nx\ny");
		NoteActivity a = note.get();
		// The drag moves x below y only in reorder mode.
		Ui.menu(a, R.id.action_note_reorder);
		Ui.drag(Ui.items(a).get(0));
		assertEquals("0y 0x", Ui.rows(a));
		note.pause();
		assertEquals("0List 0y 0x", Ui.stored(id));
	}

	@Test
	public void moveToAnotherFolder() {
		ActivityController<NoteActivity> note = saved("Moved");
		// Option 5 opens the folder choice, and the move is stored on pause.
		Ui.option(note.get(), 5);
		Ui.pickFolder("Work");
		note.pause();
		assertEquals("Work", NoteStore.getNoteFolder(folder, id));
	}

	@Test
	public void trashAndRestore() {
		ActivityController<NoteActivity> note = saved("Old");
		// Option 6 trashes the note after confirmation and closes the editor.
		Ui.option(note.get(), 6);
		Ui.positive();
		assertTrue(note.get().isFinishing());
		assertTrue(NoteStore.getNote(folder, id, true).isTrashed());
		NoteActivity trashed = reopen().get();
		// A trashed note hides its edit controls and offers restore, which asks for a target
		// folder.
		assertEquals(View.GONE, trashed.findViewById(R.id.note_controlls).getVisibility());
		Ui.menu(trashed, R.id.action_note_restore);
		Ui.pickFolder("Work");
		assertFalse(NoteStore.getNote(folder, id, true).isTrashed());
		assertEquals("Work", NoteStore.getNoteFolder(folder, id));
	}

	@Test
	public void lockWithANewMasterPasswordAndReopenWithIt() {
		ActivityController<NoteActivity> note = saved("Secret\nplan");
		// With no master password set yet, locking leads to the settings screen to set one, here
		// abcd, after which the preference title changes to the change wording.
		Ui.option(note.get(), 4);
		Ui.positive();
		PreferencesActivity settings = Ui.settings(Ui.started(note.get()));
		AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) lock.findViewById(R.id.new_password)).setText("abcd");
		((EditText) lock.findViewById(R.id.new_password_repeat)).setText("abcd");
		Ui.positive();
		assertEquals("Change master password", settings.findPreference("masterPassword").getTitle());
		// The second lock goes through directly and is stored when the editor is destroyed.
		Ui.option(note.get(), 4);
		note.pause().stop().destroy();
		assertTrue(NoteStore.getNote(folder, id, true).hasLock);

		ActivityController<NoteActivity> locked = reopen();
		// A locked note opens with no items until its password is given, and a wrong password
		// keeps the dialog open.
		assertTrue(Ui.items(locked.get()).isEmpty());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.edittext)).setText("abce");
		Ui.positive();
		assertTrue(ask.isShowing());
		((EditText) ask.findViewById(R.id.edittext)).setText("abcd");
		Ui.positive();
		assertEquals("0plan", Ui.rows(locked.get()));
		// Option 4 on a locked note unlocks it, which is saved on pause.
		Ui.option(locked.get(), 4);
		locked.pause();
		assertFalse(NoteStore.getNote(folder, id, true).hasLock);
	}

	@Test
	public void readOnlyStaysAfterReopening() {
		ActivityController<NoteActivity> note = saved("Fixed\nitem");
		// Option 0 makes the note read-only: its items stop taking focus and the header shows the
		// lock mark, which lasts after reopening.
		Ui.option(note.get(), 0);
		assertFalse(Ui.text(Ui.items(note.get()).get(0)).isFocusable());
		assertEquals(View.VISIBLE, note.get().findViewById(R.id.note_header_edit_locked).getVisibility());
		note.pause().stop().destroy();
		assertTrue(NoteStore.getNote(folder, id, true).isEditLocked);
		assertFalse(Ui.text(Ui.items(reopen().get()).get(0)).isFocusable());
	}

	@Test
	public void reminderIsArmedKeptOnSaveAndRemoved() {
		ActivityController<NoteActivity> note = Ui.open(newNote);
		NoteActivity a = note.get();
		Ui.type(a, R.id.note_checklist_title, "Call");
		Ui.option(a, 3);
		DatePicker date = ShadowDialog.getLatestDialog().findViewById(R.id.reminder_dialog_datepicker);
		// A date one year ahead keeps the alarm more than 300 days from now.
		date.updateDate(date.getYear() + 1, date.getMonth(), date.getDayOfMonth());
		ShadowDialog.getLatestDialog().findViewById(R.id.reminder_dialog_button_ok).performClick();
		Ui.idle();
		AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		long time = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
		assertTrue(time > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.note_header_bell_icon).getVisibility());
		// Editing and saving the note must leave the stored alarmTime equal to the time that was
		// armed.
		Ui.type(a, R.id.note_checklist_title, "Call Bob");
		note.pause().resume();
		assertEquals(time, alarm(1));
		Ui.option(a, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.reminder_dialog_button_discard).performClick();
		Ui.idle();
		// Discard clears the stored alarm flag and hides the bell.
		assertEquals(0, alarm(0));
		assertEquals(View.GONE, a.findViewById(R.id.note_header_bell_icon).getVisibility());
	}

	/** The stored reminder: alarm (0) or alarmTime (1). */
	private long alarm(int column) {
		Cursor c = FolderStore.getDbOperations(folder).getRows("list", new String[] { "alarm", "alarmTime" },
				"listPosition = ?", new String[] { String.valueOf(id) }, null, null, null, null);
		c.moveToFirst();
		long value = c.getLong(column);
		c.close();
		return value;
	}

	@Test
	public void ownCopyOfASharedNote() throws Exception {
		saved("Shared").pause().stop().destroy();
		int notes = NoteStore.getAll(folder, "My notes").size();
		// A share record whose cr is this note's id makes the note shared; option 6 then leads to
		// a folder choice and one more note in My notes.
		FolderStore.getDbOperations(folder).addShares(new JSONArray("[{\"cr\":" + id + ",\"ol\":8,\"el\":20}]"));
		Ui.option(reopen().get(), 6);
		Ui.pickFolder("My notes");
		assertEquals(notes + 1, NoteStore.getAll(folder, "My notes").size());
	}

	@Test
	public void sendTheTextToAnotherApp() {
		NoteActivity a = Ui.open(newNote).get();
		Ui.type(a, R.id.note_checklist_title, "Trip\ntent");
		a.findViewById(R.id.note_control_share).performClick();
		Ui.idle();
		// Item 2 of the share dialog sends text; the started chooser wraps the SEND intent, whose
		// unchecked item reads "[ ] tent".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent send = Ui.started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Trip\n", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("[ ] tent\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void homeScreenShortcutForAJustWrittenNote() {
		NoteActivity a = Ui.open(newNote).get();
		Ui.type(a, R.id.note_checklist_title, "Keys");
		Ui.menu(a, R.id.action_note_add_shortcut);
		// The shortcut is an INSTALL_SHORTCUT broadcast whose target reopens the note through
		// FolderActivity with the openSpecific extras.
		Intent install = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
		Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Keys", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(FolderActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(id, opens.getLongExtra("openSpecificNote", 0));
		assertEquals("My notes", opens.getStringExtra("openSpecificFolder"));
		// Without a note.id the editor finishes as soon as it is created.
		Intent noNote = new Intent(folder, NoteActivity.class);
		assertTrue(Robolectric.buildActivity(NoteActivity.class, noNote).create().destroy().get().isFinishing());
	}

	@Test
	public void newNoteFromTheMenu() {
		NoteActivity a = saved("First").get();
		// The new-note action finishes this editor and starts an empty one in checklist mode.
		Ui.menu(a, R.id.action_note_new_note);
		assertTrue(a.isFinishing());
		NoteActivity next = Ui.open(Ui.started(a)).get();
		assertEquals("", next.getTitle().toString());
		assertEquals(View.VISIBLE, next.findViewById(R.id.note_checklist_scroll).getVisibility());
	}

	@Test
	public void autosaveAfterIdleUploadsOneAtATime() {
		// A stored cookie value lets the autosave start an upload.
		Ui.prefs().edit().putString("talvevexCookieValue", "c").commit();
		ActivityController<NoteActivity> note = Ui.open(newNote);
		NoteActivity a = note.get();
		EditText title = a.findViewById(R.id.note_checklist_title);
		// The test holds the server API instance's monitor during both autosaves, and the second
		// save must reuse the same upload task instead of starting a new one.
		synchronized (TalvevexServerAPI.getInstance(a)) {
			title.setText("Idle");
			Ui.idle(() -> "0Idle".equals(Ui.stored(id)));
			SyncThread upload = NotesActivity.sLastUploadTask;
			assertNotNull(upload);
			title.setText("Idle again");
			Ui.idle(() -> "0Idle again".equals(Ui.stored(id)));
			assertSame(upload, NotesActivity.sLastUploadTask);
			// Pauses inside the block, before the monitor is released.
			note.pause();
		}
	}
}
