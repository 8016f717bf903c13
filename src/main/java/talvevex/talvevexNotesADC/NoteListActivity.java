/*
 * Lists the notes of one folder, or the notes in the trash, as chosen by the extras the two start
 * intents set. bindListScreen is shared with the folder screen: it wires dragging, search and
 * refresh to a single scroll view. EditMode saves a dragged order once the mode ends and then
 * rebuilds the rows. The single menu item either creates a note or empties the trash, and a folder
 * change coming back from the note screen is followed here.
 */
package talvevex.talvevexNotesADC;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.views.DraggableListItemView;
import talvevex.talvevexNotesADC.views.NoteListView;
import talvevex.talvevexNotesADC.views.ScrollViewWithIgnore;
import talvevex.talvevexNotesADC.views.SearchView;

/**
 * The notes of a folder, or the trash.
 */
public class NoteListActivity extends NotesActivity implements NotesActivity.OnListChanged
{
	/**
	 * One id serves both actions; onOptionsItemSelected tells them apart with mIsTrashList.
	 */
	private static final int MENU_NEW_NOTE_OR_EMPTY_TRASH = 1;

	private String mFolder;
	private boolean mIsTrashList;
	private ScrollViewWithIgnore mScroll;

	public static Intent startForFolder(Context context, String folderName)
	{
		return new Intent(context, NoteListActivity.class).putExtra("folderName", folderName);
	}

	public static Intent startForTrash(Context context)
	{
		return new Intent(context, NoteListActivity.class).putExtra("trash", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);
		mFolder = getIntent().getStringExtra("folderName");
		mIsTrashList = getIntent().getBooleanExtra("trash", false);
		setHeader(mIsTrashList ? getString(R.string.trash) : mFolder);
		View.OnClickListener openNote = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Request code 1 brings the result back to onActivityResult, which follows a note
				// moved to another folder.
				startActivityForResult(NoteActivity.createForNote(NoteListActivity.this, mFolder,
						((NoteListView) v).getNoteListItem(), false), 1);
			}
		};
		EditMode<NoteListItem> reorder = new EditMode<NoteListItem>(this)
		{
			@Override
			void saveOrder(List<NoteListItem> rows)
			{
				// Stores the new order, then uploads the folder so the server gets the same order.
				NoteStore.updateOrder(NoteListActivity.this, rows);
				startUploadFolderSync(mFolder);
			}
		};
		// The trash gets no edit mode, so its rows can be neither reordered nor selected. Tapping
		// a row and tapping a search result both open the note.
		mScroll = bindListScreen(this, mFolder, mIsTrashList, mIsTrashList ? null : reorder, openNote, openNote);
	}

	/**
	 * Binds the views of R.layout.list_screen: rows tapped, long pressed into the edit mode and
	 * dragged in it; the search over the folder's notes (all notes when folder is null) whose
	 * results open with onNoteClick; the rows refresh on the list-changed broadcast.
	 */
	static <A extends NotesActivity & OnListChanged> ScrollViewWithIgnore bindListScreen(A activity, String folder, boolean isTrash,
			EditMode<?> editMode, View.OnClickListener onRowClick, View.OnClickListener onNoteClick)
	{
		final ScrollViewWithIgnore scroll = activity.findViewById(R.id.list_scroll);
		final ListView results = activity.findViewById(R.id.search_results);
		SearchView search = activity.findViewById(R.id.search_view);
		// The activity receives the search events; that is why the type bound requires a
		// NotesActivity.
		search.setOnSearchListener(activity);
		search.setScrollView(scroll);
		scroll.initOnTouchListener(activity, 0, activity.findViewById(R.id.drawlayout));
		scroll.setListItemListener(activity, null, editMode, onRowClick, search);
		// A drag swaps the items and selection marks of two existing views instead of moving the
		// views. For example, dragging row 2 over row 3 swaps their items, and getRowItems then
		// reads the new order by index.
		scroll.setOnMoveListener(new ScrollViewWithIgnore.OnMoveListener()
		{
			@Override
			public void switchViews(int draggedIndex, int switchWithIndex)
			{
				DraggableListItemView dragged = scroll.getListItemView(draggedIndex);
				DraggableListItemView other = scroll.getListItemView(switchWithIndex);
				DataListItem item = dragged.getDataListItem();
				boolean selected = dragged.isSelected();
				dragged.setDataListItem(other.getDataListItem());
				dragged.setSelected(other.isSelected());
				other.setDataListItem(item);
				other.setSelected(selected);
			}
		});
		activity.initSearch(folder, isTrash, results, new OnSearchCompleteListener()
		{
			@Override
			public void onSearchComplete(List<NoteListItem> searchResult)
			{
				// A null result means no search is active, so the list is hidden. An empty list
				// still shows the results view.
				results.setVisibility(searchResult == null ? View.GONE : View.VISIBLE);
			}
		}, onNoteClick);
		// The activity is its own listener, so a list-changed broadcast calls its listChanged.
		activity.setOnListChangedListener(activity);
		return scroll;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NotesTracker.trackView(this, mIsTrashList ? NotesTracker.TRASH_VIEW : NotesTracker.NOTES_LIST_VIEW);
		// Set before the rows are rebuilt, so the new rows use the current sign-in state.
		NoteListView.loggedIn = getSyncCookie() != null;
		listChanged(null);
		refreshSearch();
	}

	@Override
	public void listChanged(long[] ids)
	{
		mScroll.removeAllListItemViews();
		for (NoteListItem item : mIsTrashList ? NoteStore.getTrashed(this) : NoteStore.getAll(this, mFolder))
		{
			NoteListView row = new NoteListView(this, null);
			row.setDataListItem(item);
			mScroll.addListItemView(row, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The note screen reports a move to another folder. This screen then follows the note,
		// updating the folder, the search scope and the header, except in the trash.
		String folder = data == null ? null : data.getStringExtra("change.folder.in.note");
		if (folder != null && !mIsTrashList)
		{
			mFolder = folder;
			mSearchFolder = folder;
			setHeader(folder);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_NEW_NOTE_OR_EMPTY_TRASH, 0, mIsTrashList ? R.string.empty_trash : R.string.new_note)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_NEW_NOTE_OR_EMPTY_TRASH && mIsTrashList)
		{
			NotesTracker.trackNotesListEvent(this, NotesTracker.NOTES_LIST_EMPTY_TRASH);
			DBoperations db = FolderStore.getDbOperations(this);
			// Trashed notes are first marked gone, and then the newly gone notes lose their
			// content. A diff sync follows, and the rows are rebuilt.
			db.updateListTrashedToGone();
			db.updateNewlyGoneNotesToNoContent();
			startGetDiffSync();
			listChanged(null);
			return true;
		}
		if (item.getItemId() == MENU_NEW_NOTE_OR_EMPTY_TRASH)
		{
			NotesTracker.trackNotesListEvent(this, NotesTracker.NOTES_LIST_NEW_NOTE_EVENT);
			startActivityForResult(NoteActivity.createForNewNote(this, mFolder), 1);
			return true;
		}
		// When opened from a shortcut, no folder screen sits below this one, so up starts the
		// folder screen explicitly before the default handling runs.
		if (item.getItemId() == android.R.id.home && getIntent().getBooleanExtra("fromShortcut", false))
		{
			startActivity(new Intent(this, FolderActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The edit mode of a list screen: its rows show their drag handles and are selected; when it
	 * ends, an order changed by drag is saved and the rows are built again.
	 */
	abstract static class EditMode<T extends DataListItem> extends SelectedActionMode
	{
		private final NotesActivity mActivity;
		final ScrollViewWithIgnore mScroll;
		ActionMode mMode;

		/**
		 * The activity must already have set its content view, because the constructor looks up
		 * the list scroll view.
		 */
		EditMode(NotesActivity activity)
		{
			// SelectedActionMode is an inner class of NotesActivity, so its constructor needs the
			// activity as its enclosing instance.
			activity.super();
			mActivity = activity;
			mScroll = activity.findViewById(R.id.list_scroll);
		}

		abstract void saveOrder(List<T> rows);

		/**
		 * The rows' items in their order on the screen.
		 */
		@SuppressWarnings("unchecked")
		List<T> getRowItems()
		{
			List<T> items = new ArrayList<T>();
			// Walks the indices until no row exists, so the list has exactly as many items as
			// there are rows.
			for (int i = 0; mScroll.existsChildListView(i); i++)
			{
				items.add((T) mScroll.getListItemView(i).getDataListItem());
			}
			return items;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// The mode is kept so that other code, such as the rename dialog, can finish it.
			mMode = mode;
			for (int i = 0; mScroll.existsChildListView(i); i++)
			{
				mScroll.getListItemView(i).setInActionMode(true);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False: the menu is left as built.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clears the listener's mode and the selection count. The order is saved only when a
			// drag changed it, and the flag is cleared first. The rows are always rebuilt, which
			// drops the edit state.
			mScroll.getListItemListener().setActionMode(null);
			setSelectedCount(0);
			if (mActivity.hasOrderChangedDuringEdit())
			{
				mActivity.setOrderChangeDuringEdit(false);
				saveOrder(getRowItems());
			}
			((OnListChanged) mActivity).listChanged(null);
		}
	}
}
