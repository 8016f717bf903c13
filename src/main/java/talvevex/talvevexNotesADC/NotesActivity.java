/*
 * Base activity for the notes screens: it adds local search, sync launching, handling of language
 * and list-change broadcasts, and shared helpers on top of NotesHeaderActivity. Search runs in two
 * background stages. BuildSearchDataTask loads a word trie and an id-to-item map for one folder
 * into mSearchData. SearchTask then looks up the lowercased query by prefix and passes the hits to
 * SearchResultAdapter and the OnSearchCompleteListener. initSearch binds the folder, the result
 * list and the callbacks. The sync starters store their tasks in static fields, so isSyncRunning
 * and isUploadRunning see tasks started by any instance.
 */
package talvevex.talvevexNotesADC;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.DragDropSorting;
import talvevex.talvevexNotesADC.common.FixBanding;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.FullSyncThread;
import talvevex.talvevexNotesADC.serversync.GetDiffThread;
import talvevex.talvevexNotesADC.serversync.TalvevexServerAPI;
import talvevex.talvevexNotesADC.serversync.SyncSingleListThread;
import talvevex.talvevexNotesADC.serversync.UploadDataThread;
import talvevex.talvevexNotesADC.serversync.UploadFolderThread;
import talvevex.talvevexNotesADC.views.AboutDialog;
import talvevex.talvevexNotesADC.views.CloudSyncIcon;
import talvevex.talvevexNotesADC.views.NoteListView;
import talvevex.talvevexNotesADC.views.PasswordDialog;
import talvevex.talvevexNotesADC.views.SearchView;

import org.ardverk.collection.PatriciaTrie;

public class NotesActivity extends NotesHeaderActivity implements DragDropSorting.ScrollParent,
		SearchView.OnSearchListener
{
	private static final String	TAG	= NotesActivity.class.getSimpleName();

	/**
	 * Becomes true only after the first BuildSearchDataTask finishes; until then doSearch never
	 * reports an empty result to the callback.
	 */
	private boolean mHasInitSearch;
	private ListView mSearchResultList;
	private OnSearchCompleteListener mSearchCallback;
	private View.OnClickListener mSearchItemOnClick;

	/**
	 * Folder whose notes are indexed; it is read when a BuildSearchDataTask is constructed and is
	 * saved and restored across recreation.
	 */
	String mSearchFolder;

	private boolean mIsTrash;
	private BuildSearchDataTask mLatestBuildSearchTask;
	/**
	 * Index built by the latest finished BuildSearchDataTask; while it is null, doSearch cannot
	 * start a SearchTask.
	 */
	private SearchData mSearchData;
	private SearchTask mLatestSearchTask;
	/**
	 * Lowercased query, kept so a search can run once the index is ready and so it survives
	 * recreation through the saved Bundle.
	 */
	private String mLatestSearchString;
	private SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter();

	private boolean mSortingInProgress = false;
	private boolean mOrderChangedDuringEdit = false;
	
	protected static SyncThread sLastSyncTask;
	protected static SyncThread sLastUploadTask;

	private String mSyncCookie;
	protected SharedPreferences mPreferences;

	private static final String BUNDLE_SEARCH_STRING	= "search.string", BUNDLE_SEARCH_FOLDER = "search.folder",
			BUNDLE_SEARCH_IS_TRASH = "search.istrash";

	private OnLanguageChanged mLanguageChangedListener;
	private LanguageChangedReceiver mLanguageChangedReceiver;

	private OnListChanged mListChangedListener;
	private ListChangedReceiver mListChangedReceiver;
	
	/**
	 * Millisecond timestamp read from preferences; hasRefreshDate compares it to the current time.
	 */
	private long mRefreshDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mRefreshDate = mPreferences.getLong("talvevexCookieRefreshDate", 0);

		// Restores the search state saved by onSaveInstanceState, so a query typed before
		// recreation is rerun when BuildSearchDataTask finishes.
		if (savedInstanceState != null)
		{
			mLatestSearchString = savedInstanceState.containsKey(BUNDLE_SEARCH_STRING) ? savedInstanceState
					.getString(BUNDLE_SEARCH_STRING) : null;
			mSearchFolder = savedInstanceState.containsKey(BUNDLE_SEARCH_FOLDER) ? savedInstanceState
					.getString(BUNDLE_SEARCH_FOLDER) : null;
			mIsTrash = savedInstanceState.getBoolean(BUNDLE_SEARCH_IS_TRASH, false);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
			FixBanding.fixBanding(this);
		}

		mLanguageChangedReceiver = new LanguageChangedReceiver();
		this.registerReceiver(this.mLanguageChangedReceiver, new IntentFilter(
				"talvevex.talvevexNotes.BROADCAST_LANGUAGE_UPDATE"));
		// The language chosen in the settings applies from the start.
		String locale = mPreferences.getString("locale", null);
		if (locale != null)
		{
			// Applies the stored locale by calling the receiver directly with a synthetic Intent,
			// so the same path handles startup and later broadcasts.
			mLanguageChangedReceiver.onReceive(this, new Intent().putExtra("language", locale));
		}

		mListChangedReceiver = new ListChangedReceiver();
		this.registerReceiver(this.mListChangedReceiver, new IntentFilter(
				"talvevex.talvevexNotes.BROADCAST_LIST_UPDATE"));

		// Starts the automatic backup only for the root activity on a fresh start, not when it is
		// recreated from saved state.
		if (mIsRoot && savedInstanceState == null) {
			BackupHandler.startAutomaticBackup(this);
		}
	}
	
	protected CloudSyncIcon getSyncIcon() {
		return this.mSyncIcon;
	}
	
	/**
	 * True only when the stored refresh timestamp lies in the future; the default of 0 always
	 * gives false.
	 */
	public boolean hasRefreshDate() {
		return mRefreshDate > System.currentTimeMillis();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the cached cookie so getSyncCookie rereads preferences, picking up any value
		// written while the activity was paused.
		mSyncCookie = null;
		getSyncCookie();
		mRefreshDate = mPreferences.getLong("talvevexCookieRefreshDate", 0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (this.mLatestBuildSearchTask != null)
		{
			// A cancelled AsyncTask does not run onPostExecute, which is where the reference is
			// normally cleared, so it is cleared here; otherwise refreshSearch and doSearch would
			// see a task still pending and never start a new one.
			this.mLatestBuildSearchTask.cancel(true);
			this.mLatestBuildSearchTask = null;
		}
		if (this.mLatestSearchTask != null)
		{
			this.mLatestSearchTask.cancel(true);
			this.mLatestSearchTask = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// unregisterReceiver throws if the receiver is not registered; such failures are swallowed
		// so super.onDestroy still runs.
		try
		{
			if (this.mLanguageChangedReceiver != null)
			{
				this.unregisterReceiver(this.mLanguageChangedReceiver);
			}
		}
		catch (Exception e)
		{}
		try
		{
			if (this.mListChangedReceiver != null)
			{
				this.unregisterReceiver(this.mListChangedReceiver);
			}
		}
		catch (Exception e)
		{}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_SEARCH_STRING, this.mLatestSearchString);
		outState.putString(BUNDLE_SEARCH_FOLDER, this.mSearchFolder);
		outState.putBoolean(BUNDLE_SEARCH_IS_TRASH, this.mIsTrash);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Hides the premium item while the refresh date is in the future; menus without that item
		// are left alone.
		if (this.hasRefreshDate() && menu != null) {
			MenuItem item = menu.findItem(R.id.action_go_premium);
			if (item != null) item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_settings:
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), 1234);
				break;

			case R.id.action_about:
				NotesTracker.trackView(this, NotesTracker.ABOUT_DIALOG);
				AboutDialog aboutDialog = new AboutDialog(this);
				aboutDialog.show();
				break;
				
			case R.id.action_go_premium:
				Intent purchase = new Intent(getBaseContext(), PurchaseActivity.class);
				startActivityForResult(purchase, 4376);
				break;

			case android.R.id.home:
				// Up navigation closes this activity only for non-root screens; on the root it is
				// still reported as handled.
				if (!mIsRoot)
				{
					this.finish();
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void initSearch(String folderName, boolean isTrash, ListView resultList, OnSearchCompleteListener callback,
			View.OnClickListener resultItemClickCallback)
	{
		this.mSearchFolder = folderName;
		this.mIsTrash = isTrash;
		this.mSearchResultList = resultList;
		if (this.mSearchResultList != null)
		{
			// The shared adapter is attached here, so results from any later SearchTask appear in
			// this list.
			this.mSearchResultList.setAdapter(this.mSearchResultAdapter);
		}
		this.mSearchCallback = callback;
		this.mSearchItemOnClick = resultItemClickCallback;
		this.refreshSearch();
	}

	public void refreshSearch()
	{
		// Only one index build runs at a time; a call made while a build is running starts
		// nothing.
		if (this.mLatestBuildSearchTask == null)
		{
			this.mLatestBuildSearchTask = new BuildSearchDataTask();
			ASyncTaskHelper.executeInParallell(this.mLatestBuildSearchTask);
		}
	}

	@Override
	public void doSearch(String searchText)
	{
		// The query is lowercased with the default locale before prefix lookup. A search starts
		// only when no SearchTask is running and the index exists. Otherwise, once the index has
		// been built, the callback receives null. This also happens when the text is non-null but
		// a search is already running.
		this.mLatestSearchString = searchText == null ? null : searchText.toLowerCase(Locale.getDefault());
		if (this.mLatestSearchString != null && this.mLatestSearchTask == null && this.mSearchData != null)
		{
			this.mLatestSearchTask = new SearchTask();
			ASyncTaskHelper.executeInParallell(this.mLatestSearchTask);
		}
		else if (this.mHasInitSearch && this.mSearchCallback != null)
		{
			this.mSearchCallback.onSearchComplete(null);
		}
	}

	@Override
	public void setSortingInProgress(boolean value)
	{
		this.mSortingInProgress = value;
	}

	@Override
	public boolean isSortingInProgress()
	{
		return this.mSortingInProgress;
	}

	@Override
	public void setOrderChangeDuringEdit(boolean value)
	{
		this.mOrderChangedDuringEdit = value;
	}

	@Override
	public boolean hasOrderChangedDuringEdit()
	{
		return this.mOrderChangedDuringEdit;
	}

	@Override
	public LayoutInflater getInflater()
	{
		return getLayoutInflater();
	}

	@Override
	public float getDensity()
	{
		return getResources().getDisplayMetrics().density;
	}

	public static void showKeyboard(Context context)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public static void hideKeyboard(Context context, IBinder token)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);
	}

	public static float convertPixelsToDp(float px, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by densityDpi over the 160 dpi baseline; for example, at 320 dpi, 100 px gives
		// 100 / 2 = 50 dp.
		return px / (metrics.densityDpi / 160f);
	}

	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies by densityDpi over 160; for example, at 240 dpi, 10 dp gives 10 * 1.5 = 15
		// px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static String sVersionName;

	public static String getVersionName(Context appContext, Class<?> appClass)
	{
		// The name is cached in a static field after the first call, so the class passed by later
		// callers has no effect.
		if (sVersionName == null)
		{
			try
			{
				ComponentName comp = new ComponentName(appContext, appClass);
				PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				sVersionName = pinfo.versionName;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure the empty string is cached, so the lookup is not retried for the rest
				// of the process.
				sVersionName = "";
			}
		}
		return sVersionName;
	}

	protected PasswordDialog createPasswordDialog(long listId)
	{
		return new PasswordDialog(this, this.mPreferences, listId, PasswordDialog.UPON_SUCCESS_DISMISS);
	}

	protected String getSyncCookie()
	{
		// The cookie is read from preferences once and cached until onResume clears it; null means
		// no sync starter does anything.
		if (this.mSyncCookie == null)
		{
			this.mSyncCookie = this.mPreferences.getString("talvevexCookieValue", null);
		}
		return this.mSyncCookie;
	}

	protected boolean isSyncRunning()
	{
		// Shared by every activity instance: the latest sync task that is not an upload (that one has sLastUploadTask).
		return sLastSyncTask != null && sLastSyncTask.getStatus().equals(AsyncTask.Status.RUNNING);
	}

	protected boolean isUploadRunning()
	{
		// Upload tasks are tracked apart from other syncs, so an upload and a full or diff sync
		// can be running at the same time.
		return sLastUploadTask != null && sLastUploadTask.getStatus().equals(AsyncTask.Status.RUNNING);
	}

	protected void startFullSync(boolean ignoreTimeLimit)
	{
		// Runs only with a cookie and only when more than MIN_TIME_BETWEEN_FULL_SYNCS has passed
		// since lastFullSyncTime; sLastSyncTask is then replaced by the new task.
		if (this.getSyncCookie() != null
				&& TalvevexServerAPI.lastFullSyncTime
						+ TalvevexServerAPI.MIN_TIME_BETWEEN_FULL_SYNCS < System.currentTimeMillis())
		{
			sLastSyncTask = new FullSyncThread(this, mPreferences, false, true, ignoreTimeLimit, ignoreTimeLimit, getSyncIcon());
			ASyncTaskHelper.executeInParallell(sLastSyncTask);
		}
	}

	protected void startUploadDataSync(long listId)
	{
		// Skips the request if an earlier upload is still running, so at most one UploadDataThread
		// is in flight from these calls.
		if (this.getSyncCookie() != null && !this.isUploadRunning())
		{
			sLastUploadTask = new UploadDataThread(this, mPreferences, listId, false, true, getSyncIcon());
			ASyncTaskHelper.executeInParallell(sLastUploadTask);
		}
	}

	protected void startGetDiffSync()
	{
		if (this.getSyncCookie() != null)
		{
			sLastSyncTask = new GetDiffThread(this, mPreferences, false, true, true, false, getSyncIcon());
			ASyncTaskHelper.executeInParallell(sLastSyncTask);
		}
	}

	protected void startUploadFolderSync(String folderName)
	{
		if (this.getSyncCookie() != null)
		{
			sLastSyncTask = new UploadFolderThread(this, mPreferences, folderName, false, false, getSyncIcon());
			ASyncTaskHelper.executeInParallell(sLastSyncTask);
		}
	}

	protected void startSingleSync(long startByNoteId, long startByListId, boolean useTimeLimit)
	{
		// The earliest allowed time is the last single sync plus one interval. When useTimeLimit
		// is false, a second interval is added. For example, with an interval of 60 s and a last
		// sync at T, it is T+60 s with the limit and T+120 s without.
		long syncTimeLimitCheck = TalvevexServerAPI.lastSingleNoteSyncTime + TalvevexServerAPI.MIN_TIME_BETWEEN_LIST_SYNCS;
		if (!useTimeLimit) syncTimeLimitCheck += TalvevexServerAPI.MIN_TIME_BETWEEN_LIST_SYNCS;
		
		if (this.getSyncCookie() != null && syncTimeLimitCheck < System.currentTimeMillis())
		{
			sLastSyncTask = new SyncSingleListThread(this, mPreferences, false, false, startByNoteId, startByListId, getSyncIcon());
			ASyncTaskHelper.executeInParallell(sLastSyncTask);
		}
	}

	protected void setOnLanguageChangedListener(OnLanguageChanged listener)
	{
		this.mLanguageChangedListener = listener;
	}

	protected void setOnListChangedListener(OnListChanged listener)
	{
		this.mListChangedListener = listener;
	}
	
	public interface OnLanguageChanged
	{
		void languageChanged();
	}
	
	public interface OnListChanged
	{
		void listChanged(long[] ids);
	}

	private class LanguageChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "LanguageChanged");
			String locale = intent.getStringExtra("language");

			Resources res = NotesActivity.this.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = new Configuration();
			// Only the locale is set on a fresh Configuration, which is then applied to this
			// activity's Resources.
			conf.locale = new Locale(locale);
			try
			{
				res.updateConfiguration(conf, dm);
			}
			catch (NullPointerException e)
			{
				// If updating the configuration throws, the user is warned and "settingLocale" is
				// set to the English string; the listener below is still notified.
				Toast.makeText(
						NotesActivity.this.getBaseContext(),
						"Language change failed. Please note that several Motorola-phones has a broken language-API.",
						Toast.LENGTH_LONG).show();
				SharedPreferences.Editor editor = NotesActivity.this.mPreferences.edit();
				editor.putString("settingLocale", NotesActivity.this.getString(R.string.english));
				editor.commit();
			}
			if (NotesActivity.this.mLanguageChangedListener != null)
			{
				NotesActivity.this.mLanguageChangedListener.languageChanged();
			}
		}
	}

	private class ListChangedReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "ListChanged");
			long[] listPositions = intent.getLongArrayExtra("listPosition");

			// A broadcast without the "listPosition" array, or with an empty one, is ignored, as
			// is any broadcast before a listener is set.
			if (NotesActivity.this.mListChangedListener != null && listPositions != null && listPositions.length > 0)
			{
				NotesActivity.this.mListChangedListener.listChanged(listPositions);
			}
		}

	}

	public interface OnSearchCompleteListener
	{
		public void onSearchComplete(List<NoteListItem> searchResult);
	}

	/**
	 * Word trie mapping each indexed word to the ids of notes containing it, plus the id-to-item
	 * lookup used to turn those ids into list entries.
	 */
	private class SearchData
	{
		public PatriciaTrie<String, Set<Long>> wordList;
		public Map<Long, NoteListItem> idToItemMap;
	}

	private class BuildSearchDataTask extends AsyncTask<Void, Void, SearchData>
	{
		/**
		 * Folder and trash flag are copied when the task is constructed, so changes to them during
		 * the build do not affect it.
		 */
		private String mFolderName = NotesActivity.this.mSearchFolder;
		private boolean mIsTrashFolder = NotesActivity.this.mIsTrash;

		@Override
		protected SearchData doInBackground(Void... params)
		{
			SearchData res = new SearchData();
			res.wordList = NoteStore.buildSearchWordTree(getApplicationContext(), this.mFolderName,
					this.mIsTrashFolder);
			res.idToItemMap = NoteStore.buildSearchIdToItemMap(getApplicationContext(), this.mFolderName,
					this.mIsTrashFolder);
			return res;
		}

		@Override
		protected void onPostExecute(SearchData data)
		{
			NotesActivity.this.mSearchData = data;
			NotesActivity.this.mHasInitSearch = true;
			NotesActivity.this.mLatestBuildSearchTask = null;
			// Starts a search for any query that arrived before the index was ready, such as one
			// restored from saved state.
			if (NotesActivity.this.mLatestSearchString != null && NotesActivity.this.mLatestSearchTask == null)
			{
				NotesActivity.this.mLatestSearchTask = new SearchTask();
				ASyncTaskHelper.executeInParallell(NotesActivity.this.mLatestSearchTask);
			}
		}
	}

	private class SearchTask extends AsyncTask<Void, NoteListItem, List<NoteListItem>>
	{
		/**
		 * The index and the query are snapshotted at construction; typing that arrives while the
		 * task runs is not included in its result.
		 */
		private final SearchData mData = NotesActivity.this.mSearchData;
		private final String mSearchText = NotesActivity.this.mLatestSearchString;

		@Override
		protected List<NoteListItem> doInBackground(Void... params)
		{
			List<NoteListItem> res = new ArrayList<NoteListItem>();
			// prefixMap returns every indexed word beginning with the query. For example, "ca"
			// matches "car" {1,2} and "cat" {2,3}. The loops below then yield notes 1, 2 and 3,
			// each added once, in trie key order.
			Set<Map.Entry<String, Set<Long>>> words = this.mData.wordList.prefixMap(this.mSearchText).entrySet();
			NoteListItem item;
			Set<Long> idSet = new HashSet<Long>();
			for (Map.Entry<String, Set<Long>> entry : words)
			{
				for (long id : entry.getValue())
				{
					// The id set drops a note already added through an earlier matching word; ids
					// missing from the map are logged and skipped.
					if (idSet.add(id))
					{
						item = this.mData.idToItemMap.get(id);
						if (item != null)
						{
							res.add(item);
						}
						else
						{
							Log.e(SearchTask.class.getSimpleName(), "idToListMap misses " + id);
						}
					}
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(List<NoteListItem> items)
		{
			NotesActivity.this.mLatestSearchTask = null;
			NotesActivity.this.mSearchResultAdapter.setSearchResultItems(items);
			if (NotesActivity.this.mSearchCallback != null)
			{
				NotesActivity.this.mSearchCallback.onSearchComplete(items);
			}
		}
	}

	private class SearchResultAdapter extends BaseAdapter
	{
		private final List<NoteListItem> mSearchResults = new ArrayList<NoteListItem>();

		public void setSearchResultItems(List<NoteListItem> items)
		{
			this.mSearchResults.clear();
			// Items are copied into the adapter's own list, so later changes to the passed list do
			// not affect what is shown.
			this.mSearchResults.addAll(items);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return this.mSearchResults.size();
		}

		@Override
		public NoteListItem getItem(int position)
		{
			if (position >= 0 && position < this.mSearchResults.size())
			{
				return this.mSearchResults.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			NoteListItem item = this.getItem(position);
			// Uses the item's lastEdited value as the row id, and 0 for positions outside the
			// list.
			return item != null ? item.lastEdited : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NoteListView view;
			if (convertView == null)
			{
				// Reused views are cast to NoteListView, which holds because this adapter only
				// ever creates that type.
				view = new NoteListView(NotesActivity.this.getApplication(), null);
			}
			else
			{
				view = (NoteListView) convertView;
			}

			NoteListItem item = this.getItem(position);
			if (item == null)
			{
				// An out-of-range position returns the view unchanged, without binding data or
				// setting a click listener.
				return view;
			}
			view.setDataListItem(item);
			view.setOnClickListener(mSearchItemOnClick);
			return view;
		}
	}

	public abstract class SelectedActionMode implements ActionMode.Callback
	{
		private int mSelectedCount = 0;

		public void setSelectedCount(int size)
		{
			this.mSelectedCount = size;
		}

		public int getSelectedCount()
		{
			return this.mSelectedCount;
		}

		public void updateTitle(ActionMode mode){
			if(mode==null) return;
			// Produces titles such as "3 Selected"; a null mode is ignored.
			mode.setTitle(this.mSelectedCount + " Selected");
		}
	}
}
