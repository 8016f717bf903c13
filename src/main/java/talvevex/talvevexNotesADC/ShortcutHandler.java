/*
 * Creates and removes launcher home-screen shortcuts for single notes and for folders. Adding
 * records the shortcut in DBoperations and then broadcasts the launcher INSTALL_SHORTCUT action.
 * Removing reads each stored shortcut title for the note or folder, broadcasts UNINSTALL_SHORTCUT
 * for it, and then deletes the records. Note shortcuts open FolderActivity on a given folder and
 * note, while folder shortcuts open NoteListActivity by folder name.
 */
package talvevex.talvevexNotesADC;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.NoteStore;

public class ShortcutHandler {

	/* NOTES */
	public static void addShortcutNote(Context context, long listPosition,
			String newTitle) {
		DBoperations dbOperations = DBoperations.getInstance(context);
		dbOperations.addShortcutNote(listPosition, newTitle);
		sendShortcutBroadcastNote(context, listPosition, newTitle,
				"com.android.launcher.action.INSTALL_SHORTCUT");
		Toast.makeText(context, context.getString(R.string.done),
				Toast.LENGTH_LONG).show();
	}

	public static void removeShortcutsNote(Context context, long listPosition)
			throws SQLiteException {
		DBoperations dbOperations = DBoperations.getInstance(context);

		// An uninstall broadcast has to carry the name used at install, so each title stored for
		// this note is sent back rather than the note's current title.
		Cursor listCursor = dbOperations.getShortcutsNotes(listPosition);
		while (listCursor.moveToNext()) {
			final String titleString = listCursor.getString(0);
			sendShortcutBroadcastNote(context, listPosition, titleString,
					"com.android.launcher.action.UNINSTALL_SHORTCUT");
		}
		listCursor.close();

		try {
			// On SQLiteException the error is reported, the connection is closed and reopened, and
			// the delete is tried once more; a second failure reaches the caller as the declared
			// SQLiteException.
			dbOperations.deleteShortcutNote(listPosition);
		} catch (SQLiteException e) {
			// Reopen the database and retry once
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			dbOperations.close();
			dbOperations.open();
			dbOperations.deleteShortcutNote(listPosition);
		}
	}

	private static void sendShortcutBroadcastNote(Context context,
			final long listPosition, final String text, final String action) {
		// The folder and list item are looked up when the broadcast is built; if the item is null,
		// nothing is broadcast.
		final String folderName = NoteStore.getNoteFolder(context, listPosition);
		final NoteListItem item = NoteStore.getNoteListItem(context,
				listPosition, true);

		if (item != null) {

			Intent intent = new Intent(context, FolderActivity.class);
			intent.putExtra("openSpecificFolder", folderName);
			intent.putExtra("openSpecificNote", item.listPosition);
			// NEW_TASK is needed because the launcher starts this intent outside the app's task;
			// CLEAR_TOP and NO_HISTORY stop repeated shortcut launches from stacking activities.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_HISTORY);

			Intent shortcutintent = new Intent();
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, text);

			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context,
							R.drawable.icon));

			// One builder serves both install and uninstall; only this action differs.
			shortcutintent.setAction(action);

			context.sendBroadcast(shortcutintent);
		}
	}

	public static void addShortcutFolder(Context context, long folderPosition,
			String newTitle) {
		DBoperations dbOperations = DBoperations.getInstance(context);
		dbOperations.addShortcutFolder(folderPosition, newTitle);
		// folderPosition is stored in the database, but the shortcut itself identifies the folder
		// only by its title.
		sendShortcutBroadcastFolder(context, newTitle,
				"com.android.launcher.action.INSTALL_SHORTCUT");
	}

	public static void removeShortcutsFolder(Context context, long folderPosition)
			throws SQLiteException {
		DBoperations dbOperations = DBoperations.getInstance(context);

		Cursor listCursor = dbOperations.getShortcutsFolders(folderPosition);
		while (listCursor.moveToNext()) {
			final String titleString = listCursor.getString(0);
			sendShortcutBroadcastFolder(context, titleString,
					"com.android.launcher.action.UNINSTALL_SHORTCUT");
		}
		listCursor.close();
		try {
			dbOperations.deleteShortcutFolder(folderPosition);
		} catch (SQLiteException e) {
			// Reopen the database and retry once
			e.printStackTrace();
			NotesTracker.trackException(context, e);
			dbOperations.close();
			dbOperations.open();
			dbOperations.deleteShortcutFolder(folderPosition);
		}
	}

	private static void sendShortcutBroadcastFolder(Context context,
			final String text, final String action) {
		Intent intent = new Intent();
		// Targets NoteListActivity by class name with a VIEW action; the folder is named only by
		// the folderName extra, and fromShortcut marks the launch source.
		intent.setClassName(context, NoteListActivity.class.getName());
		intent.setAction("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("folderName", text);
		intent.putExtra("fromShortcut", true);

		Intent shortcutintent = new Intent();
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, text);

		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));

		shortcutintent.setAction(action);
		context.sendBroadcast(shortcutintent);
	}

}
