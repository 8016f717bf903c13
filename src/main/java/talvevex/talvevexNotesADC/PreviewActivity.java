/*
 * Shows a read-only list of note titles from a named backup or from the current data so the user
 * can look at them before loading. With a backup name in the intent extras, it first parses
 * <name>.json from the backup directory. If that file is not a readable file or parsing throws, it
 * switches DBoperations to <name>.sqlite, reads the list and then drops that external connection.
 * Without a backup name it queries a content provider's preview URI. The load action passes the
 * same backup name, or an export cursor from the provider, to BackupHandler.startBackupThread.
 */
package talvevex.talvevexNotesADC;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.views.NoteListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends NotesHeaderActivity implements
		View.OnClickListener {

	/**
	 * Intent extra with the backup base name; when it is absent, the activity previews the
	 * provider's current data.
	 */
	public static final String INTENT_MAP_KEY_BACKUP_TO_PREVIEW = "mapkey_database";
	/**
	 * Intent extra passed as the pro flag to BackupHandler and DBoperations; it picks which backup
	 * directory or database the name is looked up in.
	 */
	public static final String INTENT_MAP_KEY_PRO = "mapkey_ispro";

	private static final String TAG = "PreviewActivity";
	private NoteListItemAdapter mAdapter;
	private DBoperations dbOperations;
	private boolean loadFromPRO;
	/**
	 * Backup base name without extension; .json or .sqlite is appended when it is opened.
	 */
	private String backup;

	protected SharedPreferences mySharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_preview);

		dbOperations = DBoperations
				.getInstance(this.getApplicationContext());

		mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		final Bundle extras = getIntent().getExtras();

		// getExtras is used without a null check, so the activity must be started with extras; the
		// pro flag defaults to false when absent.
		backup = extras.getString(INTENT_MAP_KEY_BACKUP_TO_PREVIEW);
		loadFromPRO = extras.getBoolean(INTENT_MAP_KEY_PRO);

		// The adapter is attached before it is filled, so each addItem call refreshes the list
		// through notifyDataSetChanged.
		mAdapter = new NoteListItemAdapter();
		final ListView list = findViewById(R.id.preview_list);
		list.setAdapter(mAdapter);

		if (backup != null) {
			boolean buildListSuccess = false;
			try {
				buildListSuccess = buildListFromJson(backup, loadFromPRO);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when the JSON file was missing or unreadable or parsing threw; the SQLite
			// copy with the same base name is tried next.
			if (!buildListSuccess) {
				// Fall back to the SQLite backup
				final String modifiedBackupName = backup + ".sqlite";
				dbOperations.switchToBackupDatabase(this,
						modifiedBackupName, loadFromPRO);
				// false makes buildListFromDatabase read from the switched DBoperations database
				// rather than the content provider.
				buildListFromDatabase(false);
				// Must follow the read so that later DBoperations users get the normal database
				// back instead of the backup.
				switchToNormalDatabase();
			}
		} else {
			buildListFromDatabase(true);
		}

		setHeader(getString(R.string.preview));
	}

	private boolean buildListFromJson(String backup, boolean pro)
			throws IOException, JSONException {
		File sdCard = BackupHandler.getSdCardDir();
		File sdBackup = BackupHandler.getBackupDir(sdCard, pro);
		// For example, backup name notes_1 resolves to notes_1.json inside the backup directory
		// for the given pro flag.
		File previewFile = new File(sdBackup, backup + ".json");
		if (previewFile.isFile() && previewFile.canRead()) {
			String content = BackupHandler.getJsonFromFile(previewFile);
			JSONObject jsonData = new JSONObject(content);
			JSONArray lists = jsonData.getJSONArray("lists");
			int listsLength = lists.length();
			for (int i = 0; i < listsLength; i++) {
				JSONObject listObject = lists.getJSONObject(i);
				JSONArray rows = listObject.getJSONArray("rows");
				// The title is the text of the note's first row; a note with no rows shows the
				// untitled string.
				String title = rows.length() > 0 ? rows.getJSONObject(0)
						.getString("text") : getString(R.string.untitled);
				long lastEdited = listObject.getLong("last_edited");
				boolean alarm = listObject.getInt("alarm") != 0;
				boolean lock = listObject.getInt("lock") != 0;
				// The fields above are read before this check, so a trashed entry that lacks one
				// of them still throws JSONException and sends control to the SQLite path.
				if (listObject.getInt("trash") != 0) {
					// skip trashed
					continue;
				}
				NoteListItem item = new NoteListItem(title, 0, lastEdited,
						alarm, lock, false, false);
				mAdapter.addItem(item);
			}
			// Returns true even when lists is empty or every note is trashed, so the SQLite path
			// is skipped and the list stays empty.
			return true;
		} else {
			Log.e(TAG, "buildListFromJson failed");
			Log.e(TAG, "backup.isFile(): " + previewFile.isFile());
			Log.e(TAG, "backup.canRead(): " + previewFile.canRead());
			return false;
		}
	}

	private void buildListFromDatabase(boolean preview) {
		// Maps the listSorting preference to an ORDER BY clause: the first key sorts by
		// listPosition descending, the second by last edit, the third by note text ignoring case,
		// and the fourth by manual order; any other key leaves it null, so the source's default
		// order applies.
		final String[] sortKeys = getResources().getStringArray(
				R.array.listSortArrayKeys);
		String listOrderBy = null;
		String sortingKey = mySharedPreferences.getString("listSorting",
				sortKeys[0]);
		if (sortingKey.equals(sortKeys[0])) {
			listOrderBy = "list.listPosition DESC";
		} else if (sortingKey.equals(sortKeys[1])) {
			listOrderBy = "list.lastEdited DESC";
		} else if (sortingKey.equals(sortKeys[2])) {
			listOrderBy = "notes.note COLLATE NOCASE";
		} else if (sortingKey.equals(sortKeys[3])) {
			listOrderBy = "list.manualOrder ASC, list.listPosition DESC";
		}
		final Cursor previewCursor;
		if (preview) {
			// Used only when no backup name was given; this provider and getMainMenuListLight must
			// both return the column layout read below.
			previewCursor = getContentResolver().query(
					Uri.parse("content://com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider/preview"),
					null, null, null, listOrderBy);
		} else {
			previewCursor = dbOperations.getMainMenuListLight(listOrderBy);
		}

		if (previewCursor != null) {
			if (previewCursor.moveToFirst()) {
				while (!previewCursor.isAfterLast()) {
					// Columns are read by index: 1 last edited, 2 title, 3 trash, 4 alarm, 5 lock.
					boolean trash = previewCursor.getInt(3) != 0;
					if (!trash) {
						String title = previewCursor.getString(2);
						// Null or empty titles fall back to the untitled string.
						if (title == null || title.equals("")
								|| title.length() == 0) {
							title = getString(R.string.untitled);
						}
						boolean alarm = previewCursor.getInt(4) != 0;
						boolean lock = previewCursor.getInt(5) != 0;
						NoteListItem item = new NoteListItem(title, 0,
								previewCursor.getLong(1), alarm, lock, false,
								false);
						mAdapter.addItem(item);
					}
					previewCursor.moveToNext();
				}
			}
			// A null cursor skips the loop and leaves the list empty.
			previewCursor.close();
		}
	}

	private void switchToNormalDatabase() {
		dbOperations.stopConnectionToExternalDatabase();
	}

	/**
	 * Holds preview items in insertion order and draws each one with NoteListView; isEnabled
	 * returns false, so rows cannot be tapped.
	 */
	private class NoteListItemAdapter extends BaseAdapter {
		private ArrayList<NoteListItem> items;

		public NoteListItemAdapter() {
			items = new ArrayList<NoteListItem>();
		}

		public void addItem(final NoteListItem item) {
			items.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public NoteListItem getItem(final int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return items.get(position).listPosition;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			NoteListView view;
			if (convertView == null) {
				// A recycled view is reused when the ListView passes one back; the cast relies on
				// this adapter creating every row view.
				view = new NoteListView(PreviewActivity.this.getApplication(),
						null);
			} else {
				view = (NoteListView) convertView;
			}

			final NoteListItem item = getItem(position);
			view.setDataListItem(item);

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.preview_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_preview_load:
			Cursor backupCursor = null;
			// With no backup file, the provider's export cursor supplies the data to load; when a
			// backup name is set, the cursor stays null.
			if (backup == null) {
				backupCursor = getContentResolver().query(
						Uri.parse("content://com.mobisleapps.notespro.contentprovider.TalvevexNotesGdocsContentProvider/export"),
						null, null, null, null);
			}
			BackupHandler.startBackupThread(this, dbOperations, backup, null,
					loadFromPRO, false, backupCursor, true, true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
	}
}
