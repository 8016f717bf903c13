/*
 * Shows and edits one note as either a checklist or plain text, loading it from NoteStore by id
 * into mNoteContent, which both views work on, and writing it back through saveToDb. The views
 * report edits through NoteEditedListener, which stamps mLastEditedTime and sets mChangedNote.
 * Between onResume and onPause, MonitorChangedThread posts checkIfSync to the UI thread once a
 * second. checkIfSync saves three seconds after the last edit, otherwise starts a single sync, and
 * for collaborated notes asks the server for the list lock through AcquireLockTask. Broadcast
 * receivers for list locks and server status flip the collaboration and no-connection locks, which
 * refreshActiveType pushes into the views as a forced lock.
 */
package talvevex.talvevexNotesADC.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ListIterator;

import talvevex.talvevexNotesADC.NoteListActivity;
import talvevex.talvevexNotesADC.NoteListItem;
import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.ShortcutHandler;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.reminders.ReminderDialog;
import talvevex.talvevexNotesADC.serversync.GetCollaboratorsAsynctask;
import talvevex.talvevexNotesADC.serversync.LoginException;
import talvevex.talvevexNotesADC.serversync.TalvevexServerAPI;
import talvevex.talvevexNotesADC.serversync.ServerCommunicationState;
import talvevex.talvevexNotesADC.views.ChecklistView;
import talvevex.talvevexNotesADC.views.ChooseFolderDialog;
import talvevex.talvevexNotesADC.views.NoteControlView;
import talvevex.talvevexNotesADC.views.NoteHeaderView;
import talvevex.talvevexNotesADC.views.PasswordDialog;
import talvevex.talvevexNotesADC.views.PlaintextView;
import talvevex.talvevexNotesADC.views.ShareDialog;
import talvevex.talvevexNotesADC.widget.WidgetProvider;

public class NoteActivity extends NotesActivity {

	private static final String TAG = NoteActivity.class.getSimpleName();

	/**
	 * Still checked in onCreate when deciding whether to remember the last opened list, although
	 * createForNewNote sends EXTRA_OPEN_NOTE_ACTION.
	 */
	@Deprecated
	private static final int EXTRA_NEW_NOTE_ACTION = 1;
	private static final int EXTRA_OPEN_NOTE_ACTION = 2;
	/**
	 * Loaded exactly like EXTRA_OPEN_NOTE_ACTION, but onCreate does not store it as
	 * lastListEntered.
	 */
	private static final int EXTRA_OPEN_FROM_SHORTCUT = 3;

	private static final boolean DO_SAVE = true;

	private static final String EXTRA_PASSWORD_GIVEN = "password.given";
	private static final String EXTRA_FOLDER_NAME = "folder.name";
	private static final String EXTRA_NOTE_ID = "note.id";
	/**
	 * Fallback id key, read only when the intent carries no EXTRA_NOTE_ID.
	 */
	private static final String EXTRA_SHORTCUT_OLD_ID = "listPosition";
	public static final String EXTRA_ACTION = "note.action";

	private ProgressDialog getCollaboratorsProgress;

	/**
	 * Non-null only while a lock request is in flight; checkIfSync uses it to avoid a second
	 * request, and onPause cancels it.
	 */
	private AcquireLockTask mLastAcquireTask;

	private ScrollView mPlaintextScroll;
	private ChecklistView mChecklistView;
	private NoteHeaderView mPlaintextHeaderView;
	private PlaintextView mPlaintextView;
	private NoteHeaderView mChecklistHeaderView;
	private NoteControlView mControlView;
	private NoteStore.Note mCurrentNote;
	/**
	 * Item list handed to whichever view is loaded through setNoteContent; onUncheckAll and
	 * onDeleteChecked edit it directly and then refresh the view.
	 */
	private CheckListItemArrayList mNoteContent;
	/**
	 * Set by setNoteChanged and cleared by saveToDb and refreshActiveType; checkIfSync uses it to
	 * choose between saving and syncing.
	 */
	private boolean mChangedNote;
	private Type mType;
	/**
	 * Type the note had when last loaded or saved; saveToDb compares it with mType so that a
	 * switch between checklist and plaintext counts as a change.
	 */
	private Type mStartType;
	private MonitorChangedThread mMonitorThread;
	/**
	 * True when the opened note was in the trash; it blocks saving and forces both views
	 * read-only.
	 */
	private boolean mTrashLocked;

	private ActionMode mActionMode;
	private ActionMode.Callback mReorderCallback;

	private SharedPreferences mPreferences;

	private SettingsButtonHandler mSettingsHandler = new SettingsButtonHandler();
	private View mChecklistNoConnection;
	private View mPlaintextNoConnection;

	private MenuItem mReorderMenuItem;
	private boolean mSuppliedPassword = false;
	private NoteEditedListener mEditedListener = new NoteEditedCallback();
	/**
	 * Starts true and is true again after onPause; NoteEditedCallback consults it only for edits
	 * coming from the plaintext view.
	 */
	private boolean mEditedPaused = true;
	/**
	 * Time of the last edit. It is copied into lastEdited on save, and checkIfSync waits 3000 ms
	 * after it before saving.
	 */
	private long mLastEditedTime = 0;
	/**
	 * True while the collaboration lock is not ours, either by broadcast or by a failed acquire.
	 * It blocks saving, type changes, reordering, moving and trashing.
	 */
	private boolean mCollaboratedLocked = false;
	/**
	 * Time of the last lock request; checkIfSync waits 8000 ms after it before asking again.
	 */
	private long mLastAcquireTime = 0;
	private ListLockedReceiver mListLockedReceiver = new ListLockedReceiver();
	private ServerStatusReceiver mServerStatusReceiver = new ServerStatusReceiver();
	private View.OnClickListener mShowCollaboratorsListener = new ShowCollaboratorsListener();

	/**
	 * Folder the note is saved into. The move dialog can change it, and finish returns it to the
	 * caller.
	 */
	private String mCurrentFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_content);

		View rootView = findViewById(R.id.note_root);
		// The listener compares successive root heights to hide or show the controls as the
		// keyboard opens and closes.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new RootViewLayoutListener(rootView));
		mPlaintextScroll = findViewById(R.id.note_plaintext_scroll);
		mPlaintextHeaderView = findViewById(R.id.note_plaintext_header);
		mPlaintextView = findViewById(R.id.note_plaintext);
		mChecklistView = findViewById(R.id.note_checklist_scroll);
		mChecklistHeaderView = findViewById(R.id.note_checklist_header);
		mControlView = findViewById(R.id.note_controlls);
		mChecklistNoConnection = findViewById(R.id.note_checklist_no_connection);
		mPlaintextNoConnection = findViewById(R.id.note_plaintext_no_connection);

		mPlaintextHeaderView.setOnCollaboratorsClickListener(mShowCollaboratorsListener);
		mChecklistHeaderView.setOnCollaboratorsClickListener(mShowCollaboratorsListener);

		// An intent without an action is treated as a plain open.
		int action = getIntent().getIntExtra(EXTRA_ACTION, EXTRA_OPEN_NOTE_ACTION);

		if (getIntent().hasExtra(EXTRA_FOLDER_NAME)) {
			mCurrentFolder = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
		} else {
			mCurrentFolder = null;
		}

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// New notes start as checklists unless the checklistStandard preference is off.
		final boolean checklistDefault = mPreferences.getBoolean("checklistStandard", true);
		boolean sorting = mPreferences.getBoolean("sortChecked", true);
		mChecklistView.setMoveChecked(sorting);
		boolean clickableLinks = mPreferences.getBoolean("clickableLinks", false);
		mChecklistView.setLinkifyText(clickableLinks);
		mPlaintextView.setLinkifyText(clickableLinks);
		mPlaintextView.setNoteEditedListener(mEditedListener);
		mChecklistView.setNoteEditedListener(mEditedListener);

		// Both receivers are registered here and unregistered in onDestroy, so they live exactly
		// as long as the activity.
		registerReceiver(mListLockedReceiver, new IntentFilter("talvevex.talvevexNotes.BROADCAST_LIST_LOCKED"));
		registerReceiver(mServerStatusReceiver, new IntentFilter("server_status"));
		switch (action) {
			case EXTRA_OPEN_NOTE_ACTION:
			case EXTRA_OPEN_FROM_SHORTCUT:
				// -1 marks a missing id. For new notes createForNewNote supplies the current time
				// as the id, so a missing database row means a fresh note is being created.
				long listPosition = getIntent().getLongExtra(EXTRA_NOTE_ID, -1);
				if (listPosition == -1) {
					listPosition = getIntent().getLongExtra(EXTRA_SHORTCUT_OLD_ID, -1);
					Log.e(TAG, "Did not supply id for note to open! in intent from shortcut:" + listPosition);
					// With neither key present there is nothing to open, so the activity ends
					// before any later code reads mCurrentNote.
					if (listPosition == -1) {
						finish();
						return;
					}
				}
				mCurrentNote = NoteStore.getNote(getApplicationContext(), listPosition, true);
				if (mCurrentNote == null) {
					Log.e(TAG, "Note with listPosition:" + listPosition + " not found in db, creating new note");
					mType = checklistDefault ? Type.Checklist : Type.Plaintext;
					mStartType = mType;
					mCurrentNote = new NoteStore.Note();
					// The id doubles as the first lastEdited value; for a note from
					// createForNewNote both equal the creation time.
					mCurrentNote.listPosition = listPosition;
					mCurrentNote.lastEdited = listPosition;
					mCurrentNote.isPlainText = !checklistDefault;
					mNoteContent = new CheckListItemArrayList();
					// Starts with one empty item so the view has a row to type into.
					mNoteContent.add(new CheckListItem());
					refreshActiveType();
				} else {
					mType = mCurrentNote.isPlainText ? Type.Plaintext: Type.Checklist;
					mStartType = mType;
					mTrashLocked = mCurrentNote.isTrashed();
					mSuppliedPassword = getIntent().getBooleanExtra(EXTRA_PASSWORD_GIVEN, false);
					// A locked note gets its content only after the password dialog validates;
					// dismissing it without validation closes the activity, and mNoteContent stays
					// null until then.
					if (mCurrentNote.hasLock && ! mSuppliedPassword) {
						final PasswordDialog pwDiag = createPasswordDialog(mCurrentNote.listPosition);
						pwDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if (pwDiag.isValidated()) {
									mSuppliedPassword = true;
									mNoteContent = NoteStore.getNoteContent(getApplicationContext(), mCurrentNote.listPosition);
									refreshActiveType();
									cancelKeyboard();
								} else {
									finish();
								}
							}
						});
						pwDiag.show();
					} else {
						mNoteContent = NoteStore.getNoteContent(getApplicationContext(),mCurrentNote.listPosition);
						refreshActiveType();
						cancelKeyboard();
					}
				}
				break;
			default:
				break;
		}
		// When the caller named no folder, the note's stored folder is used so that saves do not
		// move it.
		if (mCurrentFolder == null) {
			mCurrentFolder = NoteStore.getNoteFolder(getApplicationContext(), mCurrentNote.listPosition);
		}

		mControlView.setType(mType);

		// Pending edits are saved under the old type before switching. The flag set afterwards is
		// cleared again by refreshActiveType, so the switch itself reaches the database through
		// saveToDb's mStartType comparison.
		mControlView.setOnMenuChangedListener(new NoteControlView.OnMenuChangeListener() {
			@Override
			public void changeType(Type newType) {
				if (!mCollaboratedLocked) {
					if (mChangedNote) {
						saveToDb();
						mChangedNote = true;
					}
					mType = newType;
					switch (mType) {
					case Checklist:
						NotesTracker.trackNoteEvent(NoteActivity.this, "Checklist");
						break;
					case Plaintext:
						NotesTracker.trackNoteEvent(NoteActivity.this, "Plaintext");
						break;
					}
					refreshActiveType();
				}
			}
		});

		mControlView.setOnShareClickListener(new ShareOnClick());

		mControlView.setOnSettingsClickListener(mSettingsHandler);

		// A trashed note gets no bottom or top controls; it can only be restored from the menu.
		if(mCurrentNote.isTrashed()) {
			mControlView.setVisibility(View.GONE);
			findViewById(R.id.note_control_top).setVisibility(View.GONE);
		}

		// Only opens from the list, or through the legacy new-note action, are remembered as
		// lastListEntered; shortcut opens are not.
		if (action == EXTRA_NEW_NOTE_ACTION || action == EXTRA_OPEN_NOTE_ACTION) {
			SharedPreferences.Editor prefEdit = mPreferences.edit();
			prefEdit.putLong("lastListEntered", mCurrentNote.listPosition);
			prefEdit.commit();
		}

		// Sync reports changed ids. If the current note is among them, note and content are
		// reloaded from the store, pushed into whichever views are loaded, and the stored type is
		// adopted.
		setOnListChangedListener(new NotesActivity.OnListChanged() {
			@Override
			public void listChanged(long[] id) {
				boolean refresh = false;
				for (int i = 0; i < id.length; i++) {
					if (id[i] == mCurrentNote.listPosition) {
						refresh = true;
						break;
					}
				}
				if (refresh) {
					mCurrentNote = NoteStore.getNote(getApplicationContext(),
							mCurrentNote.listPosition, true);
					mNoteContent = NoteStore.getNoteContent(getApplicationContext(),
							mCurrentNote.listPosition);
					if (mChecklistView != null && mChecklistView.isLoaded()) {
						mChecklistView.setNoteContent(mNoteContent);
						mChecklistView.refreshView();
					}
					if (mPlaintextView != null && mPlaintextView.isLoaded()) {
						mPlaintextView.setNoteContent(mNoteContent);
						mPlaintextView.refreshView();
					}
					mType = mCurrentNote.isPlainText ? Type.Plaintext
							: Type.Checklist;
					refreshActiveType();
					refreshHeaders();
					mControlView.setType(mType);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		NotesTracker.trackView(this, "Note");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps a repeated resume from starting a second poller. Trashed notes and
		// sessions without a sync cookie are not polled at all.
		if (mMonitorThread == null && !mCurrentNote.isTrashed() && getSyncCookie() != null) {
			mMonitorThread = new MonitorChangedThread();
			mMonitorThread.start();
		}
		mEditedPaused = false;
		// While the server is unreachable, a collaborated note starts read-only until a status
		// broadcast says otherwise.
		if (! ServerCommunicationState.isServerAvailable()) {
			toggleNoNetworkLock(false);
		}
		if (mChecklistView != null) {
			mChecklistView.setMoveChecked(mPreferences.getBoolean("sortChecked", true));
		}
	}

	@Override
	public void onPause() {
		// Stops polling and any pending lock request before the final save; mEditedPaused is set
		// only after that save.
		if (mMonitorThread != null) {
			mMonitorThread.abort();
			mMonitorThread = null;
		}
		if (mLastAcquireTask != null) {
			mLastAcquireTask.cancel(true);
		}
		saveToDb();
		mEditedPaused = true;
		super.onPause();
	}

	/**
	 * Does nothing while collaborated- or trash-locked. Otherwise it pulls the visible view's text
	 * into mNoteContent with refreshData when an edit is flagged, and counts a type switch as a
	 * change. If anything changed, it writes note and content into mCurrentFolder, starts an
	 * upload sync for this id, and updates the widgets.
	 */
	private void saveToDb() {
		if (! mCollaboratedLocked && ! mTrashLocked) {
			switch (mType) {
			case Checklist:
				if (mChangedNote) {
					mChecklistView.refreshData();
				}
				break;
			case Plaintext:
				if (mChangedNote) {
					mPlaintextView.refreshData();
				}
				break;
			}
			if (!mStartType.equals(mType)) {
				setNoteChanged();
			}
			if (mChangedNote) {
				Log.d(TAG, "Saving to db");
				mChangedNote = false;
				// Records the time of the edit, not of the save: a keystroke at t=10000 saved at
				// t=13000 keeps lastEdited=10000.
				mCurrentNote.lastEdited = mLastEditedTime;
				// Resets the baseline so the same type switch is not counted again on the next
				// save.
				mStartType = mCurrentNote.isPlainText ? Type.Plaintext
						: Type.Checklist;
				NoteStore.save(getApplicationContext(), mCurrentFolder,
						mCurrentNote, mNoteContent);
				startUploadDataSync(mCurrentNote.listPosition);
				refreshHeaders();
				WidgetProvider.updateAllWidgetsAsync(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mListLockedReceiver);
		unregisterReceiver(mServerStatusReceiver);
	}

	/**
	 * Every exit reports the current folder to the caller, so a folder picked in the options
	 * dialog reaches the list screen.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("change.folder.in.note", mCurrentFolder);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Binds the header and content only on a view's first load, then refreshes it and applies the
	 * edit lock and the forced lock. It shows only the active view, writes mType into isPlainText
	 * and clears mChangedNote. Callers that must keep a pending change either call setNoteChanged
	 * afterwards or save and restore the flag around it.
	 */
	private void refreshActiveType() {
		if (mType.equals(Type.Plaintext)) {
			if (! mPlaintextView.isLoaded()) {
				mPlaintextHeaderView.setNoteListItem(mCurrentNote);
				mPlaintextView.setNoteContent(mNoteContent);
			}
			mPlaintextView.refreshView();
			mPlaintextView.setEnabled(! mCurrentNote.isEditLocked);
			mPlaintextView.setForceLock(mCollaboratedLocked || mTrashLocked);
		} else if (mType.equals(Type.Checklist)) {
			if (! mChecklistView.isLoaded()) {
				mChecklistView.initOnTouchListener(this, 3, findViewById(R.id.drawlayout));
				mChecklistView.setListItemListener(this, null, null, null, null);
				mChecklistHeaderView.setNoteListItem(mCurrentNote);
				mChecklistView.setNoteContent(mNoteContent);
			}
			mChecklistView.refreshView();
			mChecklistView.setEnabled(! mCurrentNote.isEditLocked);
			mChecklistView.setForceLock(mCollaboratedLocked || mTrashLocked);
		}
		mChecklistView.setVisibility(mType.equals(Type.Checklist) ? View.VISIBLE : View.GONE);
		mPlaintextScroll.setVisibility(mType.equals(Type.Plaintext) ? View.VISIBLE: View.GONE);
		if (mReorderMenuItem != null){
			mReorderMenuItem.setVisible(mType.equals(Type.Checklist));
		}
		// This assignment is how a type switch reaches the stored note.
		mCurrentNote.isPlainText = mType.equals(Type.Plaintext);
		refreshHeaders();
		mChangedNote = false;
	}

	/**
	 * Gives the header focus so that no text field takes it on open; once focus leaves, the header
	 * stops being focusable in touch mode, so later taps reach the content.
	 */
	private void cancelKeyboard() {
		NoteHeaderView curView = (mType.equals(Type.Checklist)) ? mChecklistHeaderView
				: mPlaintextHeaderView;
		curView.setFocusableInTouchMode(true);
		curView.requestFocus();
		curView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					v.setFocusableInTouchMode(false);
				}
			}
		});
	}

	private void refreshHeaders() {
		if (mPlaintextHeaderView != null) {
			mPlaintextHeaderView.setNoteListItem(mCurrentNote);
		}
		if (mChecklistHeaderView != null) {
			mChecklistHeaderView.setNoteListItem(mCurrentNote);
		}
	}

	public void toggleEditingIcon(boolean value) {
		if (mPlaintextHeaderView != null) {
			if (value) {
				mPlaintextHeaderView.showEditing();
			} else {
				mPlaintextHeaderView.hideEditing();
			}
		}
		if (mChecklistHeaderView != null) {
			if (value) {
				mChecklistHeaderView.showEditing();
			} else {
				mChecklistHeaderView.hideEditing();
			}
		}
	}

	/**
	 * Online, it shows a non-cancelable progress dialog and fetches the collaborators in parallel;
	 * showCollaborationDialog dismisses that progress. Offline, it shows the cached
	 * collaboratedWith text straight away.
	 */
	public void getCollaborators() {
		if (ServerCommunicationState.isServerAvailable()) {
			getCollaboratorsProgress = new ProgressDialog(this);
			getCollaboratorsProgress.setCancelable(false);
			getCollaboratorsProgress.setMessage(getString(R.string.loading_with_dots));
			getCollaboratorsProgress.show();
			String user = mPreferences.getString("talvevexAccount", null);
			GetCollaboratorsAsynctask gcat = new GetCollaboratorsAsynctask(this, mCurrentNote.listPosition, user);
			ASyncTaskHelper.executeInParallell(gcat);
		} else {
			showCollaborationDialog(mCurrentNote.collaboratedWith);
		}
	}

	/**
	 * A null argument falls back to the cached list, and if that is null too no dialog appears.
	 * The text is rendered as HTML.
	 */
	public void showCollaborationDialog(String collabs) {
		if (getCollaboratorsProgress != null) {
			getCollaboratorsProgress.dismiss();
		}
		if (collabs == null) {
			collabs = mCurrentNote.collaboratedWith;
		}
		if (collabs == null) {
			return;
		}

		AlertDialog.Builder diag = new AlertDialog.Builder(this);
		diag.setIcon(getResources().getDrawable(R.drawable.ic_dialog_alert));
		diag.setTitle(getResources().getString(R.string.collaborating_with_part1));
		diag.setMessage(Html.fromHtml(collabs));
		diag.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		diag.show();
	}

	/**
	 * Rebuilds a minimal note from its arguments bundle, so the fragment can be recreated without
	 * the activity's note. Item positions in the option arrays must line up with the switch cases
	 * in the two listeners.
	 */
	public static class NoteOptionsDialog extends DialogFragment {

		private static final String BUNDLE_LIST_POSITION = "listPosition";
		private static final String BUNDLE_HAS_LOCK = "hasLock";
		private static final String BUNDLE_OWNER_LEVEL = "ownerlevel";
		private static final String BUNDLE_IS_PLAINTEXT = "isPlaintext";
		private static final String BUNDLE_LOCK_TEXT_EDITING = "locktextediting";

		private NoteStore.Note mCurrentNote;
		private SettingsButtonHandler mSettingsHandler;
		private CharSequence[] options;

		static NoteOptionsDialog newInstance(NoteStore.Note note) {
			NoteOptionsDialog diag = new NoteOptionsDialog();
			diag.setArguments(getBundleFromNote(note));
			return diag;
		}

		/**
		 * Carries only the five fields the dialog reads to build its options.
		 */
		private static Bundle getBundleFromNote(NoteStore.Note note) {
			Bundle out = new Bundle();
			out.putLong(BUNDLE_LIST_POSITION, note.listPosition);
			out.putBoolean(BUNDLE_HAS_LOCK, note.hasLock);
			out.putInt(BUNDLE_OWNER_LEVEL, note.ownerLevel);
			out.putBoolean(BUNDLE_IS_PLAINTEXT, note.isPlainText);
			out.putBoolean(BUNDLE_LOCK_TEXT_EDITING, note.isEditLocked);
			return out;
		}

		private static NoteStore.Note getNoteFromBundle(Bundle in) {
			if (in == null) {
				Log.e(TAG, "Bundle is null!");
				return null;
			}
			NoteStore.Note out = new NoteStore.Note();
			out.listPosition = in.getLong(BUNDLE_LIST_POSITION);
			out.hasLock = in.getBoolean(BUNDLE_HAS_LOCK);
			out.ownerLevel = in.getInt(BUNDLE_OWNER_LEVEL);
			out.isPlainText = in.getBoolean(BUNDLE_IS_PLAINTEXT);
			out.isEditLocked = in.getBoolean(BUNDLE_LOCK_TEXT_EDITING);
			return out;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mCurrentNote = getNoteFromBundle(getArguments());
			if (mCurrentNote == null) {
				Log.e(TAG, "Could not create note from bundle, aboring");
				return super.onCreateDialog(savedInstanceState);
			}
			if (getActivity() instanceof NoteActivity) {
				// Selected actions run through the hosting NoteActivity's handler.
				mSettingsHandler = ((NoteActivity)getActivity()).mSettingsHandler;
			}
			String lockText = getString(mCurrentNote.hasLock ? R.string.unlock : R.string.set_password);
			String lockTextEdit;
			// An owner level of 0 is handled as 24. That selects the trash label instead of
			// stop-collaborating and leaves out the make-own-copy entry.
			if (mCurrentNote.ownerLevel == 0) {
				mCurrentNote.ownerLevel = 24;
			}
			String deleteText = (mCurrentNote.ownerLevel == 24) ? getString(R.string.trash_note) : getString(R.string.collaborate_stop);
			SpannableString deleteSpanString = new SpannableString(deleteText);
			deleteSpanString.setSpan(new TextAppearanceSpan(getActivity(), R.style.red_text), 0, deleteSpanString.length(), 0);
			if (mCurrentNote.isEditLocked) {
				lockTextEdit = getString(R.string.unlock_text_editing);
			} else {
				lockTextEdit = getString(R.string.lock_text_editing);
			}
			// Four layouts result: plaintext with 5 or 6 entries and checklist with 7 or 8. The
			// extra entry for owner levels other than 24 is the copy, placed just before the last
			// entry.
			if (mCurrentNote.ownerLevel == 24) {
				if (mCurrentNote.isPlainText) {
					options = new CharSequence[] { lockTextEdit, getString(R.string.reminder), lockText, getString(R.string.change_folder), deleteSpanString };
				} else {
					options = new CharSequence[] { lockTextEdit, getString(R.string.uncheck_all), getString(R.string.remove_checked_items), getString(R.string.reminder), lockText, getString(R.string.change_folder), deleteSpanString };
				}
			} else {
				if (mCurrentNote.isPlainText) {
					options = new CharSequence[] { lockTextEdit, getString(R.string.reminder), lockText, getString(R.string.change_folder), getString(R.string.make_own_copy_of_note), deleteSpanString };
				} else {
					options = new CharSequence[] { lockTextEdit, getString(R.string.uncheck_all), getString(R.string.remove_checked_items), getString(R.string.reminder), lockText, getString(R.string.change_folder), getString(R.string.make_own_copy_of_note), deleteSpanString };
				}
			}
			AlertDialog.Builder diag = new AlertDialog.Builder(getActivity());
			if (mCurrentNote.isPlainText) {
				diag.setItems(options, new PlainTextDialogListener());
			} else {
				diag.setItems(options, new ChecklistDialogListener());
			}
			return diag.create();
		}

		private class PlainTextDialogListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mSettingsHandler.onToggleLockEdit();
					break;
				case 1:
					mSettingsHandler.onSetReminder();
					break;
				case 2:
					mSettingsHandler.onToggleLock();
					break;
				case 3:
					mSettingsHandler.onMoveToFolder();
					break;
				case 4:
					// Index 4 is the copy entry for owner levels other than 24 and the trash entry
					// otherwise. For example, plaintext at level 24 has five items, so its last
					// one, index 4, trashes.
					if (mCurrentNote.ownerLevel != 24) {
						mSettingsHandler.onCopyShared();
					} else {
						mSettingsHandler.onTrashNote();
					}
					break;
				case 5:
					mSettingsHandler.onTrashNote();
					break;
				}

			}
		}

		private class ChecklistDialogListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mSettingsHandler.onToggleLockEdit();
					break;
				case 1:
					mSettingsHandler.onUncheckAll();
					break;
				case 2:
					mSettingsHandler.onDeleteChecked();
					break;
				case 3:
					mSettingsHandler.onSetReminder();
					break;
				case 4:
					mSettingsHandler.onToggleLock();
					break;
				case 5:
					mSettingsHandler.onMoveToFolder();
					break;
				case 6:
					// Same shift as the plaintext listener: at level 24 the checklist has seven
					// items, so index 6 is trash; otherwise 6 is copy and 7 is trash.
					if (mCurrentNote.ownerLevel != 24) {
						mSettingsHandler.onCopyShared();
					} else {
						mSettingsHandler.onTrashNote();
					}
					break;
				case 7:
					mSettingsHandler.onTrashNote();
					break;
				}

			}
		}
	}

	/**
	 * Flushes pending edits first so the shared content is current, and passes along whether the
	 * talvevexCookieValue preference is set.
	 */
	private void showShareNoteDialog(boolean gotoContacts) {
		if (mChangedNote) {
			saveToDb();
		}
		ShareDialog diag = new ShareDialog(NoteActivity.this);
		String key = mPreferences.getString("talvevexCookieValue", null);
		diag.showShareNoteDialog(getApplicationContext(), key != null, mCurrentNote.listPosition,
				mCurrentNote.ownerLevel, mCurrentNote.shared, mCurrentNote.collaborated);
	}

	/**
	 * If the folder dialog reports a change, the deletion level is set back to 0 with the current
	 * time and the activity closes.
	 */
	private void showRecoverFromTrashDialog() {
		final ChooseFolderDialog diag = new ChooseFolderDialog(this, mCurrentFolder, mCurrentNote.listPosition,
				getString(R.string.recover_to_which_folder), true, true);
		diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (diag.changedFolders) {
					FolderStore.getDbOperations(getApplicationContext()).updateListDeletion(mCurrentNote.listPosition, 0, System.currentTimeMillis());
					finish();
				}
			}
		});
		diag.show();
	}

	/**
	 * Trashed notes show only the restore action. For plaintext notes the reorder item is hidden,
	 * and refreshActiveType updates it later when the type changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.note_activity_actions, menu);
		mReorderMenuItem = menu.findItem(R.id.action_note_reorder);
		if (mCurrentNote != null && mCurrentNote.isTrashed()) {
			mReorderMenuItem.setVisible(false);
			menu.findItem(R.id.action_note_new_note).setVisible(false);
			menu.findItem(R.id.action_note_add_shortcut).setVisible(false);
			menu.findItem(R.id.action_note_restore).setVisible(true);
		} else {
			menu.findItem(R.id.action_note_restore).setVisible(false);
			if (mType != null && mType.equals(Type.Plaintext)){
				mReorderMenuItem.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// When this screen is the task root, for example after a shortcut, the matching list
		// (trash or the note's folder) is opened first so that going up has somewhere to land.
		case android.R.id.home:
			if (isTaskRoot()) {
				if (mCurrentNote.isTrashed()) {
					startActivity(NoteListActivity.startForTrash(this));
				} else {
					if (mCurrentFolder == null) {
						mCurrentFolder = NoteStore.getNoteFolder(this, mCurrentNote.listPosition);
					}
					startActivity(NoteListActivity.startForFolder(this, mCurrentFolder));
				}
				overridePendingTransition(R.anim.slide_in_left,	R.anim.slide_out_right);
			}
			finish();
			break;
		case R.id.action_note_add_shortcut:
			NotesTracker.trackNoteEvent(this, "AddShortcut");
			saveToDb();
			// The shortcut label is the first item's text, so this relies on mNoteContent holding
			// at least one item.
			ShortcutHandler.addShortcutNote(getApplicationContext(), mCurrentNote.listPosition, mNoteContent.get(0).note);
			break;
		case R.id.action_note_new_note:
			NotesTracker.trackNoteEvent(this, "NewNote");
			// Replaces this screen with a new note in the same folder.
			startActivity(createForNewNote(this, mCurrentFolder));
			finish();
			break;
		case R.id.action_note_reorder:
			NotesTracker.trackNoteEvent(this, "Edit");
			// Reorder is refused while collaborated-locked. The callback is reused, and a second
			// action mode is not started while one is active.
			if (mCollaboratedLocked) {
				break;
			}
			if (mReorderCallback == null) {
				mReorderCallback = new ReorderActionMode();
			}
			if (mActionMode == null) {
				mActionMode = startSupportActionMode(mReorderCallback);
			}
			break;
		case R.id.action_note_restore:
			NotesTracker.trackNoteEvent(this, "RestoreFromTrash");
			showRecoverFromTrashDialog();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Uses the open action with the current time as the id; onCreate finds no row for it and
	 * builds a fresh note with that id.
	 */
	public static Intent createForNewNote(Activity act, String folderName) {
		Intent out = new Intent(act, NoteActivity.class);
		out.putExtra(EXTRA_ACTION, EXTRA_OPEN_NOTE_ACTION);
		out.putExtra(EXTRA_FOLDER_NAME, folderName);
		out.putExtra(EXTRA_NOTE_ID, System.currentTimeMillis());
		return out;
	}

	/**
	 * The password-given extra is set only for locked items; for others onCreate reads its
	 * default, false.
	 */
	public static Intent createForShortcut(Context context, String folderName, NoteListItem note, boolean hasNoExtraPassword) {
		Intent out = new Intent(context, NoteActivity.class);
		out.putExtra(EXTRA_ACTION, EXTRA_OPEN_FROM_SHORTCUT);
		out.putExtra(EXTRA_FOLDER_NAME, folderName);
		out.putExtra(EXTRA_NOTE_ID, note.listPosition);
		if (note.lock) {
			out.putExtra(EXTRA_PASSWORD_GIVEN, hasNoExtraPassword);
		}
		return out;
	}

	public static Intent createForNote(Activity act, String folderName, NoteListItem note, boolean hasNoExtraPassword) {
		Intent out = new Intent(act, NoteActivity.class);
		out.putExtra(EXTRA_ACTION, EXTRA_OPEN_NOTE_ACTION);
		out.putExtra(EXTRA_FOLDER_NAME, folderName);
		out.putExtra(EXTRA_NOTE_ID, note.listPosition);
		if (note.lock) {
			out.putExtra(EXTRA_PASSWORD_GIVEN, hasNoExtraPassword);
		}
		return out;
	}

	/**
	 * A click opens the options dialog. The other methods are the dialog's actions, which
	 * NoteOptionsDialog picks by position.
	 */
	private class SettingsButtonHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu");
			NoteOptionsDialog
					.newInstance(mCurrentNote)
					.show(getSupportFragmentManager(), "WrenchOptions");
		}

		/**
		 * The visible view's text is pulled into the content before refreshActiveType re-applies
		 * setEnabled with the new lock, so typed text is kept.
		 */
		public void onToggleLockEdit() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.LockTextEditing");
			mCurrentNote.isEditLocked = !mCurrentNote.isEditLocked;
			if (mType.equals(Type.Checklist) && mChecklistView.isLoaded()) {
				mChecklistView.refreshData();
			} else if (mType.equals(Type.Plaintext) && mPlaintextView.isLoaded()){
				mPlaintextView.refreshData();
			}
			refreshActiveType();
			// Must come after refreshActiveType, which clears mChangedNote.
			setNoteChanged();
		}

		/**
		 * Refreshes and marks the note changed only if at least one item was actually checked.
		 */
		public void onUncheckAll() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.UncheckAll");
			if (mCollaboratedLocked || mTrashLocked) {
				return;
			}
			boolean modified = false;
			for (CheckListItem item : mNoteContent) {
				if (item.isChecked) {
					item.isChecked = false;
					modified = true;
				}
			}
			if (modified) {
				refreshActiveType();
				setNoteChanged();
			}
		}

		public void onDeleteChecked() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.RemoveChecked");
			if (mCollaboratedLocked || mTrashLocked) {
				return;
			}
			// Iterating from the end lets remove() drop items without disturbing the ones still to
			// visit. Example: [A✓, B, C✓] loses C, keeps B and only unchecks A, giving [A, B].
			ListIterator<CheckListItem> iterator = mNoteContent.listIterator(mNoteContent.size());
			boolean modified = false;
			CheckListItem item;
			// Walk backwards; the first item is never removed, only unchecked
			while (iterator.hasPrevious()) {
				item = iterator.previous();
				if (item.isChecked) {
					if (iterator.hasPrevious()) {
						modified = true;
						iterator.remove();
					} else {
						item.isChecked = false;
					}
				}
			}
			if (modified) {
				mChecklistView.refreshView();
				setNoteChanged();
			}
		}

		/**
		 * Saves first so the reminder dialog works on the stored row. On dismiss, alarm and
		 * alarmTime are read back from that row in the list table into mCurrentNote so the header
		 * shows them.
		 */
		public void onSetReminder() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.SetReminder");
			saveToDb();
			ReminderDialog diag = new ReminderDialog(NoteActivity.this,
					mCurrentNote.listPosition,
					FolderStore.getDbOperations(getApplicationContext()));
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					String where = "listPosition = " + mCurrentNote.listPosition;
					Cursor c = FolderStore.getDbOperations(getApplicationContext()).getRows("list", new String[]{"alarm", "alarmTime"}, where, null, null, null, null, null);
					if (c.moveToFirst()) {
						mCurrentNote.hasAlarm = c.getInt(0) != 0;
						mCurrentNote.alarmTime = c.getLong(1);
						refreshActiveType();
					}
					c.close();
				}
			});
			diag.show();
		}

		/**
		 * A value must exist in the toolSize preference before the lock can be toggled; otherwise
		 * a dialog offers to open the preferences. The note is marked changed in both cases.
		 */
		public void onToggleLock() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.SetPassword");
			String passWord = mPreferences.getString("toolSize",null);
			if (passWord == null) {
				showNoPasswordSetDialog();
			} else {
				if (mCurrentNote.hasLock) {
					mCurrentNote.hasLock = false;
					Toast.makeText(getBaseContext(), R.string.list_unlocked, Toast.LENGTH_SHORT).show();
				} else {
					mCurrentNote.hasLock = true;
					Toast.makeText(getBaseContext(), R.string.list_locked, Toast.LENGTH_SHORT).show();
				}
			}
			refreshActiveType();
			setNoteChanged();
		}

		/**
		 * The move takes effect at the next save, which writes into the new mCurrentFolder. It is
		 * refused while collaborated-locked.
		 */
		public void onMoveToFolder() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.ChangeFolder");
			if (mCollaboratedLocked) {
				return;
			}
			final ChooseFolderDialog diag = new ChooseFolderDialog(NoteActivity.this, mCurrentFolder, mCurrentNote.listPosition,
					getString(R.string.put_note_in_folder), false, true);
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					String newFolder = diag.pickedFolder;
					if (newFolder != null) {
						setNoteChanged();
						mCurrentFolder = newFolder;
					}
				}
			});
			diag.show();
		}

		/**
		 * Saves, then gives mCurrentNote a new id (the current time) and saves it into the picked
		 * folder as a separate note. mCurrentNote keeps that new id afterwards, so later saves
		 * here target the copy.
		 */
		public void onCopyShared() {
			Log.d(TAG, "onCopyShared");
			saveToDb();
			final ChooseFolderDialog diag = new ChooseFolderDialog(NoteActivity.this, null, mCurrentNote.listPosition,
					getString(R.string.put_note_in_folder), false, true);
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					String newFolder = diag.pickedFolder;
					if (newFolder != null) {
						mCurrentNote.listPosition = System.currentTimeMillis();
						NoteStore.save(getApplicationContext(), newFolder, mCurrentNote, mNoteContent);
					}
				}
			});
			diag.show();
		}

		/**
		 * Refused while collaborated-locked; otherwise it asks for confirmation.
		 */
		public void onTrashNote() {
			NotesTracker.trackNoteEvent(NoteActivity.this, "SettingsMenu.Delete");
			if (mCollaboratedLocked) {
				return;
			}
			showDeleteNoteDialog();
		}

		private  void showNoPasswordSetDialog() {
			AlertDialog.Builder diag = new AlertDialog.Builder(NoteActivity.this);
			diag.setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent openSettings = new Intent(NoteActivity.this, PreferencesActivity.class);
					openSettings.putExtra("openPass", true);
					startActivity(openSettings);
				}
			});
			diag.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			diag.setMessage(R.string.error_password_required);
			diag.setTitle(R.string.password_set);
			diag.setIcon(R.drawable.ic_dialog_alert);
			diag.create().show();
		}

		/**
		 * On confirmation, trashLevel is set to 1 and the note is marked changed and saved before
		 * finishing, so the trashing is written to the database.
		 */
		private void showDeleteNoteDialog() {
			AlertDialog.Builder diag = new AlertDialog.Builder(NoteActivity.this);
			diag.setTitle(R.string.trash_note);
			diag.setIcon(R.drawable.ic_dialog_alert);
			diag.setMessage(R.string.trash_note_confirm);
			diag.setPositiveButton(R.string.trash, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getBaseContext(), R.string.note_deleted, Toast.LENGTH_SHORT).show();
					mCurrentNote.trashLevel = 1;
					setNoteChanged();
					saveToDb();
					finish();
				}
			});
			diag.setNegativeButton(R.string.cancel, null);
			diag.show();
		}
	}

	private class ShareOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			NotesTracker.trackNoteEvent(NoteActivity.this, "ShareMenu");
			showShareNoteDialog(false);
		}
	}

	public enum Type {
		Checklist, Plaintext
	}

	/**
	 * Puts the checklist into reorder mode. On destroy it clears mActionMode so that reorder can
	 * start again and checkIfSync resumes, and it restores the enabled state from the edit lock.
	 */
	public class ReorderActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mChecklistView.setInActionMode(mode);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mChecklistView.setInActionMode(mActionMode);
			mChecklistView.setEnabled(! mCurrentNote.isEditLocked);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
	}

	/**
	 * Every change path ends here: the timestamp drives both the save delay and the saved
	 * lastEdited.
	 */
	private void setNoteChanged() {
		mLastEditedTime = System.currentTimeMillis();
		mChangedNote = true;
	}

	/**
	 * Posts checkIfSync to the UI thread about once a second. After abort the loop stops at its
	 * next test, so one more posted check can still follow.
	 */
	private class MonitorChangedThread extends Thread {
		private boolean mRunning = true;

		@Override
		public void run() {
			while (mRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkIfSync();
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void abort() {
			mRunning = false;
		}
	}

	/**
	 * Skipped while reordering. Pending edits are saved once 3000 ms have passed since the last
	 * edit: an edit at t=10000 is saved on the first tick after t=13000. With no pending edits, a
	 * single sync starts unless a sync or upload is already running. For collaborated notes with
	 * pending edits, the lock is requested at most once per 8000 ms and never twice at once.
	 */
	private void checkIfSync() {
		if (mActionMode != null) {
			return;
		}
		if (mChangedNote) {
			if (mLastEditedTime + 3000 < System.currentTimeMillis()) {
				saveToDb();
			}
		} else {
			if (! isSyncRunning() && ! isUploadRunning()) {
				startSingleSync(mCurrentNote.listPosition, mCurrentNote.lastEdited,
						mCurrentNote.collaborated || mCurrentNote.shared);
			}
		}
		if (mCurrentNote.collaborated && mChangedNote && mLastAcquireTask == null && mLastAcquireTime + 8000 < System.currentTimeMillis()) {
			mLastAcquireTime = System.currentTimeMillis();
			mLastAcquireTask = new AcquireLockTask();
			ASyncTaskHelper.executeInParallell(mLastAcquireTask);
		}
	}

	/**
	 * Returns the server's answer, or null after an IO or login failure; it reports server
	 * availability either way.
	 */
	private class AcquireLockTask extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Void... aVoid) {
			Log.i(TAG, "Acquiring lock...");
			try {
				Boolean success = TalvevexServerAPI.getInstance(getApplicationContext()).acquireLock(mCurrentNote.listPosition);
				ServerCommunicationState.serverAvailable(NoteActivity.this);
				return success;
			} catch (IOException e) {
				e.printStackTrace();
				ServerCommunicationState.serverNotAvailable(NoteActivity.this);
			} catch (LoginException e) {
				e.printStackTrace();
				ServerCommunicationState.serverNotAvailable(NoteActivity.this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Acts only when the answer contradicts the current state: success lifts the lock and
			// failure sets it. mChangedNote is saved and restored because refreshActiveType clears
			// it. A null result changes nothing but still restarts the 8000 ms wait.
			if (success != null && mCollaboratedLocked == success) {
				mCollaboratedLocked = ! success;
				boolean old = mChangedNote;
				refreshActiveType();
				mChangedNote = old;
				refreshHeaders();
			}
			mLastAcquireTime = System.currentTimeMillis();
			mLastAcquireTask = null;
		}
	}

	/**
	 * The first layout only records the height. After that, a taller root shows the shadow and
	 * control bar and a shorter one hides them. Trashed notes are skipped because their controls
	 * are already gone.
	 */
	private class RootViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final View mRootView;
		private Integer mPreviousHeight;
		private View mShadowView;

		public RootViewLayoutListener(View rootView) {
			mRootView = rootView;
			mShadowView = findViewById(R.id.note_control_top);
		}

		@Override
		public void onGlobalLayout() {
			if (mCurrentNote != null && mCurrentNote.isTrashed()){
				return;
			}
			// Height changes of the root view indicate the soft keyboard opening or closing
			int currentMeasuredHeight = mRootView.getMeasuredHeight();
			if (mPreviousHeight != null) {
				if (currentMeasuredHeight > mPreviousHeight) {
					// Posting moves the visibility change out of the current layout callback.
					new Handler(Looper.getMainLooper()).post(mShowRunnable);
				} else if (currentMeasuredHeight < mPreviousHeight) {
					new Handler(Looper.getMainLooper()).post(mHideRunnable);
				}
			}
			mPreviousHeight = currentMeasuredHeight;
		}

		private final Runnable mHideRunnable = new Runnable() {
			@Override
			public void run() {
				mShadowView.setVisibility(View.GONE);
				mControlView.hide();
			}
		};

		private final Runnable mShowRunnable = new Runnable() {
			@Override
			public void run() {
				mShadowView.setVisibility(View.VISIBLE);
				mControlView.show();
			}
		};

	}

	/**
	 * Marks the note changed when a loaded plaintext view reports an edit while the activity is
	 * resumed, or when a loaded checklist view reports one.
	 */
	private class NoteEditedCallback implements NoteEditedListener {
		@Override
		public void edited() {
			if ((! mEditedPaused && mPlaintextView != null
					&& mPlaintextView.isLoaded())
					|| (mChecklistView != null
					&& mChecklistView.isLoaded())) {
					setNoteChanged();
			}
		}
	}

	public interface NoteEditedListener {
		void edited();
	}

	/**
	 * Ignores broadcasts without an id or for another note. When the lock state changes, it
	 * re-applies the forced lock, shows the editing icon while locked and disables the controls.
	 */
	private class ListLockedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra("sync.list.locked.id", -1);
			if (id == -1 || id != mCurrentNote.listPosition) {
				Log.e(TAG, "ListLockedReceiver received empty or wrong listPosition, ignoring");
				return;
			}
			boolean locked = intent.getBooleanExtra("sync.list.locked.islocked", false);
			if (mCollaboratedLocked != locked) {
				mCollaboratedLocked = locked;
				refreshActiveType();
				toggleEditingIcon(mCollaboratedLocked);
				mControlView.setEnabled(! mCollaboratedLocked);
			}
		}
	}

	/**
	 * true means the server is reachable. Only collaborated notes not already lock-held react:
	 * true hides the no-connection banners and lifts the forced lock, false shows the banners and
	 * forces read-only. NoteHeaderView.syncWorking is static, so both headers read the same value.
	 */
	private void toggleNoNetworkLock(boolean value) {
		if (mCurrentNote.collaborated && ! mCollaboratedLocked) {
			NoteHeaderView.syncWorking = value;
			if (mPlaintextHeaderView != null) {
				mPlaintextHeaderView.refresh();
			}
			if (mChecklistHeaderView != null) {
				mChecklistHeaderView.refresh();
			}
			mChecklistNoConnection.setVisibility(value ? View.GONE : View.VISIBLE);
			mPlaintextNoConnection.setVisibility(value ? View.GONE : View.VISIBLE);
			if (mPlaintextView != null && mPlaintextView.isLoaded()) {
				mPlaintextView.setForceLock(!value);
			}
			if (mChecklistView != null && mChecklistView.isLoaded()) {
				mChecklistView.setForceLock(!value);
			}
			mControlView.setEnabled(value);
		}
	}

	private class ServerStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a status extra are ignored.
			if (intent.hasExtra("status")) {
				boolean status = intent.getBooleanExtra("status",true);
				toggleNoNetworkLock(status);
			}
		}
	}

	private class ShowCollaboratorsListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCollaborators();
		}
	}
}
