/*
 * Builds the launcher's list of folders from the store, adds a trash row at the end and rebuilds
 * those rows on every resume and after each edit. FolderEditMode shares the rows with the screen:
 * it deletes the selected folders and saves a dragged order, and both steps rely on the trash row
 * being last. Taps go to NoteListActivity for a folder or the trash, and to NoteActivity for a
 * search result. Each deletion or reordering also queues an upload sync per affected folder title.
 */
package talvevex.talvevexNotesADC;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.dialogs.DialogFactory;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.serversync.GetMessage;
import talvevex.talvevexNotesADC.views.AddFolderDialog;
import talvevex.talvevexNotesADC.views.FolderListView;
import talvevex.talvevexNotesADC.views.NoteListView;
import talvevex.talvevexNotesADC.views.RenameFolderDialog;
import talvevex.talvevexNotesADC.views.ScrollViewWithIgnore;
import talvevex.talvevexNotesADC.views.SearchView;
import talvevex.talvevexNotesADC.views.ShareView;
import talvevex.talvevexNotesADC.views.ShowMessages;

/**
 * The launcher: the folders with their note counts and the trash, and a search over all notes. At
 * start it opens the folder or note that a shortcut, widget or notification names (or the last
 * one), shows the stored server messages and runs the licence check.
 */
public class FolderActivity extends NotesActivity implements NotesActivity.OnListChanged
{
	/**
	 * Not read anywhere in this class.
	 */
	public static SyncThread syncBackgroundThread;
	/**
	 * Recomputed from hasRefreshDate() on every resume, so it holds the value seen when this
	 * screen last came to the front.
	 */
	public static boolean isRefreshDate;

	private ScrollViewWithIgnore mScroll;
	private FolderEditMode mEditMode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must be set before super.onCreate, because the header base reads mIsRoot while it builds
		// the action bar; a root screen shows no up arrow.
		mIsRoot = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);
		// The static row setting is applied before any FolderListView is built, so every row
		// created later uses the chosen background.
		boolean white = mPreferences.getBoolean("use_white_folder_background", false);
		FolderListView.useWhiteBackground(white);
		((SearchView) findViewById(R.id.search_view)).useWhiteBackground(white);
		if (!white)
		{
			findViewById(R.id.list_root).setBackgroundResource(R.color.notes_green);
		}
		mEditMode = new FolderEditMode();
		// A null folder makes the search cover all notes, and trash is false. The first listener
		// handles folder rows and the second handles notes in the search results.
		mScroll = NoteListActivity.bindListScreen(this, null, false, mEditMode, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FolderListItem folder = ((FolderListView) v).getFolderListItem();
				// The trash row is the only item built with isTrash set (id -1), so it opens the
				// trash list instead of a folder named by its title.
				startActivity(folder.isTrash ? NoteListActivity.startForTrash(FolderActivity.this)
						: NoteListActivity.startForFolder(FolderActivity.this, folder.getTitle()));
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(NoteActivity.createForNote(FolderActivity.this, null, ((NoteListView) v).getNoteListItem(), false));
			}
		});
		ShareView share = findViewById(R.id.share_view);
		share.useWhiteBackground(white);
		share.registerStart(mPreferences, hasRefreshDate(), false);
		SharedPreferences.Editor editor = mPreferences.edit();
		// The validation writes its state through the shared editor, so the commit must follow it.
		// The returned flag, when set, stops the start-up navigation below.
		boolean disabled = new Validation(this, mPreferences, editor).checkValidation(System.currentTimeMillis());
		editor.commit();
		ShowMessages.showMessages(this, FolderStore.getDbOperations(this));
		GetMessage.getMessages(this, false);
		// Skipped when the activity is recreated (for example on rotation), so the folder and note
		// are not opened a second time.
		if (savedInstanceState == null && !disabled)
		{
			openAtStart();
		}
	}

	/**
	 * Opens the folder and note named by the extras openSpecificFolder and openSpecificNote, or
	 * else, as the preferences ask, the folder and note last entered.
	 */
	private void openAtStart()
	{
		String folder = getIntent().getStringExtra("openSpecificFolder");
		long note = getIntent().getLongExtra("openSpecificNote", -1);
		// The saved position is used only when no shortcut, widget or notification named a folder
		// or note. For example, with lastListEntered = 42 and enterLastListAtStartUp off, the
		// folder of note 42 opens and note stays -1.
		if (folder == null && note == -1 && mPreferences.getBoolean("enterLastFolderAtStartUp", false))
		{
			long lastNote = mPreferences.getLong("lastListEntered", -1);
			folder = NoteStore.getNoteFolder(this, lastNote);
			if (mPreferences.getBoolean("enterLastListAtStartUp", false))
			{
				note = lastNote;
			}
		}
		if (folder != null)
		{
			// The folder list is started before the note, so the note screen ends up on top with
			// its folder list beneath it.
			startActivity(NoteListActivity.startForFolder(this, folder));
		}
		// A note named without a folder still opens; it is then passed a null folder.
		NoteListItem item = NoteStore.getNoteListItem(this, note, false);
		if (item != null)
		{
			startActivity(NoteActivity.createForNote(this, folder, item, false));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NotesTracker.trackView(this, NotesTracker.FOLDERS_VIEW);
		isRefreshDate = hasRefreshDate();
		// Rows, search results and sync are refreshed on each resume, so changes made on other
		// screens show up here.
		listChanged(null);
		refreshSearch();
		startFullSync(false);
	}

	@Override
	public void listChanged(long[] ids)
	{
		// The ids argument is ignored, and the whole list is rebuilt from the store.
		mScroll.removeAllListItemViews();
		List<FolderListItem> folders = FolderStore.getAll(this);
		// The trash row is appended last; saveOrder and the delete check both depend on that
		// position.
		folders.add(new FolderListItem(-1, getString(R.string.trash), FolderStore.getTrashCount(this), true));
		for (FolderListItem folder : folders)
		{
			FolderListView row = new FolderListView(this, null);
			row.setEditButtonOnClickListener(mRenameOnClick);
			row.setDataListItem(folder);
			mScroll.addListItemView(row, null);
		}
	}

	private final View.OnClickListener mRenameOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The click comes from the edit button inside a row, so the code climbs the parents
			// until it reaches the row that holds the folder.
			while (!(v instanceof FolderListView))
			{
				v = (View) v.getParent();
			}
			NotesTracker.trackFoldersEvent(FolderActivity.this, NotesTracker.FOLDERS_RENAME_FOLDER_EVENT);
			RenameFolderDialog dialog = new RenameFolderDialog(FolderActivity.this, mPreferences,
					((FolderListView) v).getFolderListItem().getTitle(), null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Ending the action mode runs onDestroyActionMode, which rebuilds the rows, so
					// a renamed title shows up.
					mEditMode.mMode.finish();
				}
			});
			dialog.show();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.folder_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_new_folder)
		{
			NotesTracker.trackFoldersEvent(this, NotesTracker.FOLDERS_NEW_FOLDER_EVENT);
			AddFolderDialog dialog = new AddFolderDialog(this, mPreferences);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Rebuilds the rows when the dialog closes, so a newly added folder appears.
					listChanged(null);
				}
			});
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The edit mode of the folders: rows are also deleted (their notes go to the trash) and renamed
	 * from their edit view.
	 */
	private class FolderEditMode extends NoteListActivity.EditMode<FolderListItem>
	{
		FolderEditMode()
		{
			super(FolderActivity.this);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Delete is the only item added here, so onActionItemClicked treats any click as a
			// delete.
			menu.add(R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return super.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			List<FolderListItem> folders = getRowItems();
			// The rows include the trash, so size - 1 is the number of real folders. With 3
			// folders plus the trash (4 rows), selecting 3 gives 3 == 4 - 1, the error dialog
			// appears and nothing is deleted.
			if (getSelectedCount() > 0 && getSelectedCount() == folders.size() - 1)
			{
				DialogFactory.createLastFolderErrorDialog(FolderActivity.this).show();
				return true;
			}
			NotesTracker.trackFoldersEvent(FolderActivity.this, NotesTracker.FOLDERS_DELETE_FOLDER_EVENT);
			for (int i = 0; i < folders.size(); i++)
			{
				// Row views and items share the same indices, because getRowItems reads them from
				// the views in order.
				if (mScroll.getListItemView(i).isSelected())
				{
					FolderStore.deleteFolder(FolderActivity.this, folders.get(i).id);
					// Each deleted folder's title is uploaded, so the server learns of the
					// deletion.
					startUploadFolderSync(folders.get(i).getTitle());
				}
			}
			// Finishing the mode rebuilds the rows, which removes the deleted folders from the
			// screen.
			mode.finish();
			return true;
		}

		@Override
		void saveOrder(List<FolderListItem> rows)
		{
			// Drops the trash row, which is always last, so only real folders are stored. Every
			// remaining folder is then uploaded, because any of their positions may have changed.
			rows.remove(rows.size() - 1);
			FolderStore.updateOrder(FolderActivity.this, rows);
			for (FolderListItem folder : rows)
			{
				startUploadFolderSync(folder.getTitle());
			}
		}
	}
}
