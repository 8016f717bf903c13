/*
 * Base activity that filters note lists by word prefixes typed into a search field, leaving the
 * display of results to subclasses. Each text change runs search, which lowercases the query. On
 * first use after a refresh, search builds two caches from the database: a Patricia trie from each
 * word of every row's word list to the ids of rows containing it, and a map from id to
 * NoteListItem in the preferred sort order. Matching ids are collected from the trie's prefix map
 * and resolved through the map. The trash flag and folder names decide which rows each cache
 * loads, and the search key toggles the reveal panel of the ScrollViewSearch.
 */
package talvevex.talvevexNotesADC.search;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.ScrollWithIgnoreParent;
import talvevex.talvevexNotesADC.database.DBoperations;

import org.ardverk.collection.PatriciaTrie;
import org.ardverk.collection.StringKeyAnalyzer;

public abstract class SearchActivity extends ScrollWithIgnoreParent {

	static final String TAG = "SearchActivity";

	protected static final String INSTANCE_STATE_BUNDLE_KEY_SEARCH_STRING = "search_string";

	private static final boolean CASE_SENSITIVE = false;

	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;
	protected DBoperations dbOperations;

	/**
	 * Maps each lowercase word to the set of row ids whose word list contains it; stays null until
	 * the next search rebuilds it.
	 */
	PatriciaTrie<String, Set<Long>> wordToListTrie;
	Map<Long, NoteListItem> idToListMap;

	/**
	 * If null the whole db is searched
	 */
	String searchFolderName = null;

	private ScrollViewSearch searchScrollView;
	private EditText searchField;
	/**
	 * True while subclasses have been asked to show results; search checks it so that an emptied
	 * query calls stopDisplaySearchResult only once.
	 */
	protected boolean isDisplayingSearchResult = false;

	protected String currentFolder = null;
	protected boolean isTrashFolder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchScrollView = findViewById(R.id.main_scrollview);
		searchField = findViewById(R.id.search_view);

		// Every edit reruns the search, including programmatic setText calls.
		searchField.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {

				search(s.toString());
			}

		});

		findViewById(R.id.cancel_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearSearchResult();
			}
		});

		// The board drawable is tiled in both directions to fill the background.
		BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(R.drawable.board);
		b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		findViewById(R.id.board_background).setBackgroundDrawable(b);
	}

	protected void clearSearchResult() {
		// Setting text only when non-empty avoids a redundant watcher call.
		if (!"".equals(searchField.getText().toString())) {
			searchField.setText("");
		}
	}

	protected void giveFocusTo(View view) {
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	/**
	 * Dropping both caches forces search to reload them from the database, so changes to notes or
	 * to the folder are picked up.
	 */
	protected void refreshSearch() {
		wordToListTrie = null;
		idToListMap = null;
		search(searchField.getText().toString());
	}

	protected String getSearchText() {
		return searchField.getText().toString();
	}

	@Override
	public boolean onSearchRequested() {

		if (ScrollViewSearch.ACTIVATE_SEARCH) {
			if (searchScrollView.isDisplayingAboveView()) {
				searchScrollView.stopShowingAboveView(true);
			} else {
				searchScrollView.startShowingAboveView(true);
			}
		}

		// Returning false keeps the system search UI from launching; the key only toggles the
		// panel.
		return false;
	}

	protected void searchInFolder(String currentFolder) {
		// The folder is only read when the trie is next built, so refreshSearch is needed before
		// the change takes effect.
		if (!isTrashFolder)
			this.searchFolderName = currentFolder;
	}

	protected void search(String searchString) {

		if (!CASE_SENSITIVE) {
			// Trie keys are stored in lowercase
			searchString = searchString.toLowerCase();
		}

		// An empty query ends result display if one was active and skips building the caches.
		if (""
				.equals(searchString)) {
			if (isDisplayingSearchResult) {
				stopDisplaySearchResult();
				isDisplayingSearchResult = false;
			}
			return;
		}

		isDisplayingSearchResult = true;

		if (wordToListTrie == null) {
			buildWordToListTrie();
		}

		if (idToListMap == null) {
			buildIdToListMap();
		}

		/**
		 * Build a list of unique NoteListItems
		 */
		List<NoteListItem> searchResult = new ArrayList<NoteListItem>();

		// prefixMap returns every stored word starting with the query, so "gro" matches
		// "groceries" and "group". A row holding both words is added once, because
		// uniqueListIds.add returns false the second time.
		SortedMap<String, Set<Long>> matches = wordToListTrie.prefixMap(searchString);

		Set<Long> uniqueListIds = new HashSet<Long>();

		for (Map.Entry<String, Set<Long>> entry : matches.entrySet()) {
			for (Long id : entry.getValue()) {
				if (uniqueListIds.add(id)) {
					NoteListItem item = idToListMap.get(id);
					// A trie id with no map entry is logged and skipped; the two caches come from
					// different queries and can disagree.
					if (item != null) {
						searchResult.add(item);
					} else {
						Log.e(TAG, "idToListMap misses " + id);
					}
				}
			}
		}

		displaySearchResult(searchResult);
	}

	private void buildWordToListTrie() {
		wordToListTrie = new PatriciaTrie<String, Set<Long>>(StringKeyAnalyzer.CHAR);

		Cursor c = null;
		try {

			// With no folder set, the trash flag picks trashed or non-trashed rows; a set folder
			// reads only its non-trashed rows.
			if (searchFolderName == null) {
				if (isTrashFolder) {
					c = dbOperations.getAllRowsTrashed();
				} else {
					// Get all not trashed items
					c = dbOperations.getAllRowsNotTrashed();
				}
			} else {
				c = dbOperations.getAllRowsForFolderNotTrashed(searchFolderName);
			}

			while (c.moveToNext()) {

					// Column 0 holds the row id and column 1 a space-separated word list; each
					// word becomes a trie key.
					long listId = c.getLong(0);

					String wordlist = c.getString(1);
					if (!CASE_SENSITIVE) {
						wordlist = wordlist.toLowerCase();
					}
					String[] wordlistArray = wordlist.split(" ");
					for (String word : wordlistArray) {

						Set<Long> listIds = wordToListTrie.get(word);

						if (listIds == null) {
							listIds = new HashSet<Long>();
							wordToListTrie.put(word, listIds);
						}

						listIds.add(listId);
					}

			}
		} finally {
			// The cursor is closed even if reading fails.
			if (c != null) {
				c.close();
			}
		}
	}

	private void buildIdToListMap() {
		idToListMap = new HashMap<Long, NoteListItem>();

		// Load Sorting order:
		String[] entries = getResources().getStringArray(R.array.listSortArrayKeys);

		String listSortPref = preferences.getString("listSorting", null);

		String listSortOrder = null;

		// The stored preference is matched against the first four keys of listSortArrayKeys. A
		// missing preference falls back to last edited, and an unmatched value leaves the order
		// null.
		if (entries[0].equals(listSortPref)) // List order
			listSortOrder = "list.listPosition" + " DESC";
		else if (entries[1].equals(listSortPref) || listSortPref == null) // Last modified
			listSortOrder = "list.lastEdited" + " DESC";
		else if (entries[2].equals(listSortPref)) // Title
			listSortOrder = "notes.note COLLATE NOCASE";
		else if (entries[3].equals(listSortPref)) // Manual
			listSortOrder = "list.manualOrder ASC, list.listPosition ASC";

		Cursor c = null;
		try {

			// Trashed lists are loaded without the chosen sort order.
			if (isTrashFolder) {
				c = dbOperations.getTrashedLists();
			} else {
				c = dbOperations.getLists(currentFolder, listSortOrder, true);
			}
			final int columnAmount = c.getColumnCount();

			while (c.moveToNext()) {
				String title = c.getString(2);
				// Empty titles show the localized untitled text in angle brackets.
				if (title.equals("")) {
					title = "<" + this.getString(R.string.untitled) + ">";
				}
				long listId = c.getLong(0);

					// The last flag reads columns 5 and 6 only when the cursor has more than five
					// columns, and is false otherwise.
					NoteListItem noteListItem = new NoteListItem(title, listId, c.getLong(1),
							c.getInt(3) != 0, c.getInt(4) != 0,
							false, columnAmount > 5 ? (c.getInt(5) != 0 || c.getInt(6) != 0)
									: false);
					idToListMap.put(listId, noteListItem);
				}
		} finally {
			if (c != null)
				c.close();
		}
	}

	protected void startShowingAboveView(boolean animate) {
		// Marking results as displayed means that clearing the query later calls
		// stopDisplaySearchResult.
		isDisplayingSearchResult = true;
		searchScrollView.startShowingAboveView(animate);
	}

	protected void stopShowingAboveView(boolean animate) {
		// The text is cleared before the flag, so the watcher's empty search still sees a
		// displayed result and calls stopDisplaySearchResult.
		searchField.setText("");
		isDisplayingSearchResult = false;
		searchScrollView.stopShowingAboveView(animate);
	}

	/**
	 * Shows the given search result
	 * 
	 * @param searchResult
	 *            the lists matching the search
	 */
	protected abstract void displaySearchResult(List<NoteListItem> searchResult);

	/**
	 * Called when search results should no longer be shown.
	 */
	protected abstract void stopDisplaySearchResult();


}
