/*
 * Builds a share menu for a note whose entries depend on its shared, collaborated and owner flags,
 * then turns the tapped entry into an action. showShareNoteDialog picks one of six states,
 * getDialogMenuOptionsForState lists the labels for that state, and the click handler maps the
 * tapped index back to the action that label names. The actions either start a ShareAsynctask or
 * StopShareAsynctask, show a login or purchase prompt, ask a NoteActivity for its collaborators,
 * or open a system chooser with the note's text. Every action goes through the parent Activity
 * passed to the constructor.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.CheckListItem;
import talvevex.talvevexNotesADC.note.CheckListItemArrayList;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.serversync.ShareAsynctask;
import talvevex.talvevexNotesADC.serversync.StopShareAsynctask;

public class ShareDialog {
	protected static final String TAG = "ShareDialog";
	
	// States of a note that decide which options the dialog shows
	private static final int STATE_SHARED_COLLABORATED_OWNER = 0;
	private static final int STATE_SHARED_COLLABORATED = 1;
	private static final int STATE_COLLABORATED_OWNER = 2;
	private static final int STATE_COLLABORATED = 3;
	private static final int STATE_SHARED = 4;
	private static final int STATE_NORMAL = 5;

	/**
	 * Activity used to build the dialog, load strings and styles, run the tasks and start the
	 * chooser; the actions use it rather than any Context argument.
	 */
	Activity parent;
	
	public ShareDialog(Activity parent) {
		this.parent = parent;
	}
	
	/**
	 * Show dialog for sharing a note
	 * Based on the state of this note.
	 * 
	 * @param context
	 * @param isLoggedIn
	 * @param position of the note
	 * @param ownerLevel
	 * @param shared
	 * @param collaborated
	 */
	public void showShareNoteDialog(final Context context, final boolean isLoggedIn, final long position, final int ownerLevel,
			final boolean shared, final boolean collaborated) {
			// an owner level of 24 marks the owner of the note
			final int state;
			// Order matters: the collaborated checks come before the shared-only check, so
			// collaborated without shared never lands in STATE_SHARED. Example: shared=true,
			// collaborated=false, ownerLevel=24 fails the first four tests and gives STATE_SHARED,
			// a five-entry menu.
			if((shared && collaborated) && (ownerLevel==24)){
				state = STATE_SHARED_COLLABORATED_OWNER;
			} else if((shared && collaborated) && (ownerLevel!=24)) {
				state = STATE_SHARED_COLLABORATED;
			} else if ((collaborated) && (ownerLevel==24)) {
				state = STATE_COLLABORATED_OWNER;
			} else if ((collaborated) && (ownerLevel!=24)) {
				state = STATE_COLLABORATED;
			} else if (shared){
				state = STATE_SHARED;
			} else {
				//normal state
				state = STATE_NORMAL;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			// The click index is the position in the array built for this same state, so the
			// switch below must stay in step with the array order in getDialogMenuOptionsForState.
			builder.setItems(getDialogMenuOptionsForState(state, parent), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Indexes 0 to 3 are the same four entries in every state; from index 4 on,
					// the meaning depends on the state.
					switch (which) {
					case 0:
							NotesTracker.trackNoteEvent(parent, "ShareMenu.Share");
							shareNote(position, isLoggedIn, ownerLevel, shared);
							break;
					case 1:
							NotesTracker.trackNoteEvent(parent, "ShareMenu.CopyUrl");
							copySharedNoteUrl(position, isLoggedIn, ownerLevel, shared);
							break;
					case 2:
							NotesTracker.trackNoteEvent(parent, "ShareMenu.ShareNoteContents");
							shareNoteContent(parent, position);
							break;
					case 3:
							NotesTracker.trackNoteEvent(parent, "ShareMenu.Collaborate");
							collaborateOnNote(position, isLoggedIn, ownerLevel, collaborated);
							break;
					case 4:
							// Index 4 is "stop share" only in STATE_SHARED; in the states that
							// list the collaborator entry it is that entry. In STATE_NORMAL index
							// 4 does not exist.
							if (state==STATE_SHARED){
								stopShareNote(position, isLoggedIn, ownerLevel, shared);
							}
							else if(parent instanceof NoteActivity){
								//Download collaborators list
								NoteActivity noteActivity = (NoteActivity)parent;
								// Only a NoteActivity parent can fetch the list; with any other
								// parent, tapping this entry does nothing.
								noteActivity.getCollaborators();
							}
							break;
					case 5:
							// Index 5 is "stop share" in both shared and collaborated states and "stop
							// collaborate" in STATE_COLLABORATED_OWNER.
							if (state==STATE_SHARED_COLLABORATED || state==STATE_SHARED_COLLABORATED_OWNER){
								stopShareNote(position, isLoggedIn, ownerLevel, shared);
							}
							else {
								stopCollaborateOnNote(position, isLoggedIn, ownerLevel, collaborated);
							}
							break;
					case 6:
							// Only STATE_SHARED_COLLABORATED_OWNER has a seventh entry, its red
							// "stop collaborate" label.
							stopCollaborateOnNote(position, isLoggedIn, ownerLevel, collaborated);
							break;
					default:
						break;
					}
				}
			});

			builder.create().show();
		}

	/**
	 * Get the options for the dialog based on the state for the note
	 * 
	 * @param state 
	 * @param context
	 * @return
	 */
	private CharSequence[] getDialogMenuOptionsForState(int state, Context context) {
		// Every label is built on each call, even those the chosen state leaves out.
		final String shareNoteString = parent.getString(R.string.share_note); //index 0
		final String shareNoteUrlString = parent.getString(R.string.copy_shared_url); //index 1
		final CharSequence stopShareNoteString = parent.getString(R.string.share_stop); //index 4,5
		final String collaborateOnNoteString = parent.getString(R.string.collaborate_on_note); //index 3
		final CharSequence stopCollaborateOnNoteString = parent.getString(R.string.collaborate_stop); //index 5,6
		final String shareNoteContentsString = parent.getString(R.string.share_note_content); //index 2
		final String collaboratorInfoString = parent.getString(R.string.collaborate_info); // 4
		CharSequence[] options = null;
		// The red style spans the whole string (0 to its length), so both stop entries show fully
		// in red wherever they appear.
		SpannableString colorizedStopShareNote = new SpannableString(stopShareNoteString);
		colorizedStopShareNote.setSpan(new TextAppearanceSpan(context, R.style.red_text), 0, stopShareNoteString.length(), 0);
		SpannableString colorizedStopCollaborate = new SpannableString(stopCollaborateOnNoteString);
		colorizedStopCollaborate.setSpan(new TextAppearanceSpan(context, R.style.red_text), 0, stopCollaborateOnNoteString.length(), 0);
		
		// Array lengths per state: shared+collaborated owner 7, shared+collaborated 6,
		// collaborated owner 6, shared 5, collaborated 5, normal 4. Only the owner variants get
		// the stop-collaborate entry.
		switch (state) {
			case STATE_SHARED_COLLABORATED_OWNER:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString, 
						collaboratorInfoString,
						colorizedStopShareNote, 
						colorizedStopCollaborate
						};
				break;
			case STATE_SHARED_COLLABORATED:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						collaboratorInfoString,
						colorizedStopShareNote
						};
				break;
			case STATE_COLLABORATED_OWNER:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						collaboratorInfoString,
						colorizedStopCollaborate
						};
				break;
			case STATE_SHARED:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						colorizedStopShareNote
						};
				break;
			case STATE_NORMAL:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						};
				break;
			case STATE_COLLABORATED:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						collaboratorInfoString
						};
				break;
				
			// showShareNoteDialog always passes one of the six states, so this branch runs only
			// for some other value and mirrors STATE_NORMAL.
			default:
				options = new CharSequence[] { 
						shareNoteString, 
						shareNoteUrlString,
						shareNoteContentsString,
						collaborateOnNoteString,
						};
				break;
			}
		return options;
	}

	private SpannableString styleText(final CharSequence text, final int style) {
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new TextAppearanceSpan(parent, style), 0, spanText.length(), 0);
		return spanText;
	}

	/************************************************************************************************************************************
	 * *** SHARING METHODS *** *
	 ************************************************************************************************************************************/
	/**
	 * Shares a note and updates UI
	 * 
	 */
	private void shareNote(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean shared) {
		// The last argument false means share without copying the URL; copySharedNoteUrl passes
		// true and is otherwise the same path.
		startShare(position, isLoggedIn, ownerLevel, shared, false);
	}

	/**
	 * Shares a note, asking for its URL to be copied
	 * 
	 */
	private void copySharedNoteUrl(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean shared) {
		startShare(position, isLoggedIn, ownerLevel, shared, true);
	}

	private void startShare(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean shared, final boolean copyUrl) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
		// A logged-out user gets the login prompt and no task is started; ownerLevel and shared
		// are not read on this path.
		if (!isLoggedIn) {
			AskLoginDialog.showAskLoginToShareDialog(parent, false);
		} else {
			// 16 selects sharing
			ASyncTaskHelper.executeInParallell(new ShareAsynctask(parent, prefs, position, 16, 1,
					copyUrl));
		}
	}

	/**
	 * Stops the sharing of a note
	 * 
	 */
	private void stopShareNote(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean shared) {
		if (!isLoggedIn) {
			AskLoginDialog.showAskLoginToShareDialog(parent, false);
		} else {
			// A note that is not shared is only logged; the stop task still runs.
			if (!shared) {
				Log.e(TAG, "stoping share on non-shared note");
			}
			ASyncTaskHelper.executeInParallell(new StopShareAsynctask(parent, position, 16));
		}
	}

	/**
	 * collaborates on a note and updates UI
	 * 
	 */
	private void collaborateOnNote(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean collaborated) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
		// A missing key gives 0, so isBefore is then true, as it is for any stored time earlier
		// than now.
		final long refreshDate = prefs.getLong("talvevexCookieRefreshDate", 0);
		final boolean isBefore = refreshDate < System.currentTimeMillis();
		
		if (!isLoggedIn) {
			AskLoginDialog.showAskLoginToCollaborateDialog(parent, false);
		} else if (isBefore && ownerLevel == 24) {
			AskCollaboratePurchaseDialog.showMustBePremiumToCollaborate(parent, false);
		} else {
			// 20 selects collaboration
			ASyncTaskHelper.executeInParallell(new ShareAsynctask(parent, prefs, position, 20, 2,
					false));
		}
	}

	/**
	 * Stops to collaborate on a note and updates UI
	 * 
	 */
	private void stopCollaborateOnNote(final long position, final boolean isLoggedIn, final int ownerLevel,
			final boolean collaborated) {
		if (!isLoggedIn) {
			AskLoginDialog.showAskLoginToCollaborateDialog(parent, false);
		} else {
			// This uses less than 24, so any level of 24 or higher may stop collaboration, while
			// the menu state tests for exactly 24.
			if (ownerLevel < 24) {
				Log.e(TAG, "tried to stop collaboration even though not owner. Aborting.");
				return;
			}
			if (!collaborated) {
				// Like stopShareNote, a note that is not collaborated is only logged and the stop
				// task still runs.
				Log.e(TAG, "stoping share on non-shared note");
			}
			ASyncTaskHelper.executeInParallell(new StopShareAsynctask(parent, position, 20));
		}
	}
	
	private void shareNoteContent(final Context context, final long position) {
		// The note's flags pick the format, and its content items supply the text; both are looked
		// up by the same position.
		NoteStore.Note note = NoteStore.getNote(context, position, false);
		CheckListItemArrayList items = NoteStore.getNoteContent(context, position);
		String title = null;
		String text = "";
		int i = 0;
		// In both formats the first item becomes the subject and each later item becomes one body
		// line ending in a newline.
		if(note.isPlainText){
			
			for(CheckListItem item : items) {
				if(i==0){
					title = item.note+"\n";
				}else{
					text += item.note+"\n";
				}
				i++;
			}
		} else {
			for(CheckListItem item : items) {
				if(i==0){
					title = item.note+"\n";
				}else{
					if(item.isChecked){
						// Checklist lines get "[X] " when checked and "[ ] " otherwise. Example:
						// items "Groceries", "milk" checked and "eggs" unchecked give subject
						// "Groceries\n" and body "[X] milk\n[ ] eggs\n".
						text += "[X] "+item.note+"\n";
					} else {
						text += "[ ] "+item.note+"\n";
					}	
				}
				i++;
			}
		}
		// With no items the subject stays null and the body is the empty string.
		shareIntent(title, text);
	}
	
	private void shareIntent(String subject, String body){
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The body from shareNoteContent is never null, so EXTRA_TEXT is always set, at least to
		// an empty string; only the subject can be left out.
		if(body!=null){
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if(subject!=null){
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// The chooser lets the user pick the receiving app each time, under the choose_app title.
		parent.startActivity(Intent.createChooser(sendIntent, parent.getString(R.string.choose_app)));
	}
}
