/*
 * Settings screen built from R.layout.preferences. onCreate finds each preference by key, fills
 * titles and summaries from the default SharedPreferences, and attaches listeners that store
 * changes, refresh summaries or open other activities and dialogs. Lock state is shared through
 * masterPassword, which fixLockText re-reads whenever a lock dialog is dismissed, so the next
 * dialog gets the current value. Sync state lives in talvevexCookie, read at creation and again
 * when request 123 returns. A language change stores the locale, broadcasts it and restarts this
 * activity, carrying the open-password request across the restart.
 */
package talvevex.talvevexNotesADC.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

import talvevex.talvevexNotesADC.BackupActivity;
import talvevex.talvevexNotesADC.BackupHandler;
import talvevex.talvevexNotesADC.LockDialog;
import talvevex.talvevexNotesADC.LockRemoveDialog;
import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.PermissionCheck;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.purchase.ManageSubscriptionActivity;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.LogoutAsynctask;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;

public class PreferencesActivity extends PreferenceActivity {
	
	private static final String TAG = "PreferencesActivity";
	/**
	 * Last lock dialog shown; onSaveInstanceState checks it so that a visible LockDialog can be
	 * reopened after recreation.
	 */
	Dialog currentDialog;
	/**
	 * Stored master password, or null when none is set; fixLockText refreshes it from the toolSize
	 * key and it is handed to each lock dialog.
	 */
	String masterPassword;
	/** Set on every lock dialog: its closing refreshes the lock entries. */
	private final DialogInterface.OnDismissListener lockDialogDismissed = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			fixLockText();
		}
	};
	
	ListPreference listSorting;
	ListPreference language;
	ListPreference fontSize;
	Preference autoOpenLastFolder;
	Preference autoOpenLastList;
	SharedPreferences preferences;
	private DBoperations dbOperations;
	Preference manageAccount;
	FuturaCheckboxPreference useWhiteFolderBackground;
	FuturaCheckboxPreference useSystemFont;
	public final static String MAP_OPEN_SET_MASTER_PASSWORD = "openPass";
	// intent extra: open the master password dialog when the activity starts

	Preference lockButton;
	Preference clearLockButton;
	Preference backupButton;
	Preference performBackupButton;
	/**
	 * Request code passed to PermissionCheck.request; onRequestPermissionsResult starts the manual
	 * backup when a result with this code arrives, without reading grantResults.
	 */
	private static final int PERMISSION_STORAGE_REQUEST = 410;
	
	Preference onlineSyncMenu;
	/**
	 * Sync session value from talvevexCookieValue; null means not signed in, which switches the
	 * online-sync row between its sign-in and sign-out texts.
	 */
	String talvevexCookie;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 123 is the code used when starting SyncIntroductionActivity; the cookie is re-read
		// because that flow may have stored one, and the sync and account rows are then retitled.
		if (requestCode == 123) {
			talvevexCookie = preferences.getString("talvevexCookieValue", null);
			fixOnlineSyncPreferenceText();
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_STORAGE_REQUEST:
                BackupHandler.performManualBackup(PreferencesActivity.this);
                break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Zeroes the padding of the preference list's parent container.
		ListView list = findViewById(android.R.id.list);
	    ViewGroup listParent = (ViewGroup)list.getParent();
	    listParent.setPadding(0, 0, 0, 0);
		
	    dbOperations = DBoperations.getInstance(getApplicationContext());
        
		// Preferences must be inflated before any findPreference call below, otherwise those
		// lookups return null.
		addPreferencesFromResource(R.layout.preferences);
		getListView().setSelector(getResources().getDrawable(R.drawable.notes_list_selector));
		// Every read and write in this activity goes through this default SharedPreferences
		// instance.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean openPassword = false;		// open the master password dialog directly
		Bundle extras = getIntent().getExtras();
		// Extras are null when the activity is launched without any, so openPassword then stays
		// false.
		if(extras != null) {
			openPassword = extras.getBoolean(MAP_OPEN_SET_MASTER_PASSWORD, false);
		}
		
		autoOpenLastFolder = findPreference("enterLastFolderAtStartUp");
		autoOpenLastList = findPreference("enterLastListAtStartUp");
		
		// The last-list option is only enabled while entering the last folder is on; it starts
		// from the stored flag and the listener below keeps it in step.
		boolean enterLastFolder = preferences.getBoolean("enterLastFolderAtStartUp", false);
		autoOpenLastList.setEnabled(enterLastFolder);
		
		onlineSyncMenu = findPreference("onlineSyncMenu");
		listSorting = (ListPreference) findPreference("listSorting");
        language = (ListPreference) findPreference("settingLocale");
        useWhiteFolderBackground = (FuturaCheckboxPreference) findPreference("useWhiteFolderBackground");
        useSystemFont = (FuturaCheckboxPreference) findPreference("useSystemFont");
        fontSize = (ListPreference) findPreference("settingFont");
        
        lockButton = findPreference("masterPassword");
		clearLockButton = findPreference("masterPasswordClear");
        backupButton = findPreference("restoreBackup");
        performBackupButton = findPreference("makeBackup");
		manageAccount = findPreference("manageAccount");

		
		// Below API 16 the clickable-links option is forced off and disabled.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CheckBoxPreference clickableLinks = (CheckBoxPreference) findPreference("clickableLinks");
            clickableLinks.setChecked(false);
            clickableLinks.setEnabled(false);
        }
		
		// null tells setListOrderingText to read the stored value and skip the manual-ordering
		// toast.
		setListOrderingText(null);
        // May restart the activity when the stored locale differs from the computed one; the
        // returned flag keeps the password dialog at the end from opening on a finishing activity,
        // because openPassword is forwarded to the restart instead.
        boolean languageChanged = setLanguageText(preferences.getString("locale", null), openPassword);

		autoOpenLastFolder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The last-list row follows the new checkbox state immediately, and returning true
				// lets the change be stored.
				autoOpenLastList.setEnabled((Boolean)newValue);
				return true;
			}
		});

		listSorting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is the chosen entry value, so a user picking manual ordering gets the
				// toast.
				setListOrderingText(  newValue.toString()    );
				return true;
			}
		});

		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Passing false means a language picked here never asks the restarted activity to
				// open the password dialog.
				setLanguageText(  newValue.toString(), false  );
				return true;
			}
		});

		language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The flag defaults to true, so the beta warning appears only on the first click;
				// the flag is committed before the dialog is shown.
				if(preferences.getBoolean("firstTimeChangingLanguage", true)) {
					// persist
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("firstTimeChangingLanguage", false);
                    edit.commit();

					AlertDialog.Builder betaAlert = new AlertDialog.Builder(PreferencesActivity.this);
					betaAlert.setTitle("BETA warning!");
					betaAlert.setMessage("This language option is still in beta and some translations might be faulty."
							+ " Also some translations might be too long and result in graphical artefacts such as"
							+ " overlapping buttons. Changing language does not work on some Motorola phones!"
							+ " If you would like to help us translate TalvevexNotes, please feel free to send a mail to info@support.example!");
					betaAlert.setNeutralButton(R.string.ok, null);
					betaAlert.setIcon(R.drawable.ic_dialog_alert);
					betaAlert.show();
				}
				// Returning false leaves the click unhandled, so the list's own choice dialog
				// still opens.
				return false;
			}
		});
		
		// The checkbox is set from use_white_folder_background, a key written by its own listener
		// below rather than by the preference's key.
		Boolean whiteBg = preferences.getBoolean("use_white_folder_background", false);
		useWhiteFolderBackground.setChecked(whiteBg);
		useWhiteFolderBackground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean whiteBg = (Boolean)newValue;
				// persist
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("use_white_folder_background", whiteBg);
                edit.commit();
				
				if(whiteBg) {
					NotesTracker.trackSettingsEvent(PreferencesActivity.this, "UseWhiteFolderBackground");
				}
				else {
					NotesTracker.trackSettingsEvent(PreferencesActivity.this, "UseGreenFolderBackground");					
				}
				return true;
			}
		});
        
        // Like the folder background, the checked state comes from use_system_font, the key the
        // Futura rows read when they bind, and the listener below writes that key.
        Boolean systemFont = preferences.getBoolean("use_system_font", false);
        useSystemFont.setChecked(systemFont);
        useSystemFont.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean systemFontOn = (Boolean)newValue;
				// persist
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("use_system_font", systemFontOn);
                edit.commit();
				
				if(systemFontOn) {
					NotesTracker.trackSettingsEvent(PreferencesActivity.this, "UseSystemFont");
				}
				else {
					NotesTracker.trackSettingsEvent(PreferencesActivity.this, "UseFuturaFont");					
				}
				return true;
			}
		});

    	// -1 marks an unset font size; any other stored value indexes fontArrayNames, so it must
    	// lie within that array's range.
    	int size = preferences.getInt("font_size", -1);
		if (size != -1) {
		    String[] fontSizeArray = getResources().getStringArray(R.array.fontArrayNames);
		    fontSize.setSummary(fontSizeArray[size]);
		}

        fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Entry values are parsed as integers, so each must be a numeric index into
				// fontArrayNames.
				updateFontSize(Integer.valueOf(newValue.toString()));
				return true;
			}
		});
		
		lockButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
            	// masterPassword is the value fixLockText last read; the shared dismiss listener
            	// refreshes it once the dialog closes.
            	currentDialog = new LockDialog(PreferencesActivity.this, masterPassword, dbOperations);
            	currentDialog.setOnDismissListener(lockDialogDismissed);
            	currentDialog.show();
				return true;
			}
		});

		clearLockButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
            	// Uses the same dismiss listener, so the lock titles and the clear row's enabled
            	// state follow whatever the dialog stored.
            	currentDialog = new LockRemoveDialog(PreferencesActivity.this, masterPassword, dbOperations);
            	currentDialog.setOnDismissListener(lockDialogDismissed);
            	currentDialog.show();
				return true;
			}
		});

		backupButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent backupIntent = new Intent(PreferencesActivity.this, BackupActivity.class);
				startActivity(backupIntent);
				return true;
			}
		});

		performBackupButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
                // The backup itself runs from onRequestPermissionsResult once this request
                // returns.
                PermissionCheck.request(PreferencesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_STORAGE_REQUEST, null);
				return true;
			}
		});
		
		manageAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Subscribed means the stored talvevexCookieRefreshDate, 0 when absent, lies in
				// the future; for example, a date one hour ahead counts and a date in the past
				// does not.
				boolean userSubscribed = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getLong("talvevexCookieRefreshDate", 0l) > System.currentTimeMillis());
				
				// Only a sign-in cookie together with a current subscription leads to subscription
				// management; any other combination opens the purchase screen.
				if(talvevexCookie != null && userSubscribed) {
					// Manage subscription, user is logged in and subscribed
					Intent subsIntent = new Intent(PreferencesActivity.this, ManageSubscriptionActivity.class);
					startActivity(subsIntent);
				}
				else {
					// Allow user to subscribe or sign in
					Intent subsIntent = new Intent(PreferencesActivity.this, PurchaseActivity.class);
					startActivity(subsIntent);
				}

				
				return true;
			}
		});
		
		
		
		// Runs after manageAccount and onlineSyncMenu are looked up, since
		// fixOnlineSyncPreferenceText retitles both.
		talvevexCookie = preferences.getString("talvevexCookieValue", null);
		fixOnlineSyncPreferenceText();
		
		
		onlineSyncMenu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				// When not signed in, the introduction is started for a result under code 123;
				// when signed in, the user is asked whether to sign out.
				if (talvevexCookie == null) {
					Intent syncIntroduction = new Intent(PreferencesActivity.this, SyncIntroductionActivity.class);
					startActivityForResult(syncIntroduction, 123);
				}
				else {
					showLogoutDialog();
				}

				return true;
			}
		});
		
		// Sets the lock titles and masterPassword before the optional dialog below uses them.
		fixLockText();
		
		// When setLanguageText restarted the activity, the new instance received the open flag and
		// opens the dialog itself.
		if(openPassword && !languageChanged) {
			// launch the password dialog
			currentDialog = new LockDialog(this, masterPassword, dbOperations);
			currentDialog.setOnDismissListener(lockDialogDismissed);
			currentDialog.show();
		}
	}


    @Override
    protected void onStart() {
        super.onStart();
        NotesTracker.trackView(this, "Settings");
    }

	
	/**
	 * Only the positive button signs out; the negative button just closes the dialog.
	 */
	private void showLogoutDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sign_out_question);
		builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do logout
				logoutFromWebsync();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.sign_out);
		builder.show();
	}
	
	
	/**
	 * The cookie is cleared and the rows retitled before LogoutAsynctask runs, so the screen shows
	 * the signed-out state at once.
	 */
	private void logoutFromWebsync() {
		talvevexCookie = null;
		fixOnlineSyncPreferenceText();
		
		ASyncTaskHelper.executeInParallell(new LogoutAsynctask(this));
	}
	
	
	/**
	 * Signed out shows the sign-in texts and the premium offer. Signed in shows the stored
	 * talvevexAccount in the summary and picks the account title from the same refresh-date test
	 * as the account click.
	 */
	private void fixOnlineSyncPreferenceText() {
		if (talvevexCookie == null) {
			onlineSyncMenu.setTitle(R.string.online_sync_settings);
			onlineSyncMenu.setSummary(R.string.online_sync_setting_summary_login);
			manageAccount.setTitle(R.string.go_premium);
		}
		else {
			String talvevexAccount = preferences.getString("talvevexAccount", null);
			// An unset talvevexAccount is concatenated as the literal text null.
			String summaryText = getString(R.string.syncing_to_mobisleapps) + " " + talvevexAccount;
			onlineSyncMenu.setTitle(R.string.sign_out);
			onlineSyncMenu.setSummary(summaryText);


			boolean userSubscribed = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getLong("talvevexCookieRefreshDate", 0l) > System.currentTimeMillis());

			if (userSubscribed) {
				manageAccount.setTitle(R.string.manage_premium_subs);
			} else {
				manageAccount.setTitle(R.string.go_premium);
			}
		}
	}
	
	private void fixLockText() {
		// Re-read on every call so that dialogs opened afterwards get the value the last dialog
		// stored under toolSize.
		masterPassword = preferences.getString("toolSize", null);

    	if(masterPassword != null) {
    		lockButton.setTitle(R.string.change_master_password);
    		lockButton.setSummary(R.string.change_the_master_password_to_be_used_on_locked_lists);
    		// Clearing is offered only while a password exists.
    		clearLockButton.setEnabled(true);
    	}
    	else {
    		lockButton.setTitle(R.string.password_set);
    		lockButton.setSummary(R.string.set_a_master_password_to_be_used_on_locked_lists);
    		clearLockButton.setEnabled(false);
    	}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	// Only a showing LockDialog is recorded, as the marker value 4; a LockRemoveDialog is not
    	// saved and is not reopened.
    	if(currentDialog != null && currentDialog.isShowing()) {
	    	if(currentDialog instanceof LockDialog) {
	    		outState.putInt("dialogShowing", 4);
	    	}
    	}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	// A missing key reads as 0 and goes to the log branch; masterPassword here is the value
    	// fixLockText set in onCreate, which runs before this method.
    	if(savedInstanceState.getInt("dialogShowing", 0) == 4) {
    		currentDialog = new LockDialog(this, masterPassword, dbOperations);
    		currentDialog.setOnDismissListener(lockDialogDismissed);
    		currentDialog.show();
    	}
    	else {
    		Log.e(TAG, "unkwn dialog: " + savedInstanceState.getInt("dialogShowing", 0));
    	}
	}
    
	private void setListOrderingText(String info) {
		boolean selectedByUser = true;		// true when the user has just selected the setting
		
		if(info == null) {								// called from onCreate: read the stored setting
			selectedByUser = false;
			// An unset sorting reads as the empty string, which matches no branch and leaves the
			// summary untouched.
			info = preferences.getString("listSorting", "");
		}
		
		// edit the text displayed in the preference menu and show a toast if we are editing the manual ordering 
		if(info.equals("sortListByDateCreated")) {
        	listSorting.setSummary(getString(R.string.date_created));
        }
        else if(info.equals("sortListByLastEdited")) {
        	listSorting.setSummary(getString(R.string.last_edited));
        }
        else if(info.equals("sortListByTitle")) {
        	listSorting.setSummary(getString(R.string.title));
        }
        else if(info.equals("sortListByManual")) {
        	listSorting.setSummary(getString(R.string.manual_ordering));

        	// The toast fires only on a user choice, not when onCreate redisplays a stored manual
        	// ordering.
        	if(selectedByUser) {
    	        Toast toast = Toast.makeText(getBaseContext(), R.string.manual_sorting_is_done_under_edit, Toast.LENGTH_LONG);
    	        toast.show();
        	}
        }
	}

	
	/**
	 * Returns true only when the locale was written and the activity restarted. For example, a
	 * stored "en_US" stays "en_US", equals the stored value and returns false, while a stored "xx"
	 * becomes "en", differs and restarts.
	 */
	private boolean setLanguageText(String newLocale, boolean openPass) {
        Log.d(TAG, "got language: " + newLocale);
        Log.d(TAG, "default language: " + Locale.getDefault().getLanguage());

        if(newLocale == null) {         // no stored locale: fall back to the device's default language
            newLocale = Locale.getDefault().getLanguage();
        }
        
        // assign according to newLocale
        if       (newLocale.startsWith("en")) { language.setSummary(getString(R.string.english));
        } else if(newLocale.startsWith("nl")) {  language.setSummary(getString(R.string.dutch));
        } else if(newLocale.startsWith("de")) { language.setSummary(getString(R.string.german));
        } else if(newLocale.startsWith("fr")) { language.setSummary(getString(R.string.french));
        } else if(newLocale.startsWith("zh")) { language.setSummary(getString(R.string.simplified_chinese));
        } else if(newLocale.startsWith("ja")) { language.setSummary(getString(R.string.japanese));
        } else if(newLocale.startsWith("ko")) { language.setSummary(getString(R.string.korean));
        } else if(newLocale.startsWith("es")) { language.setSummary(getString(R.string.spanish));
        } else if(newLocale.startsWith("sv")) { language.setSummary(getString(R.string.swedish));
        } else if(newLocale.startsWith("pl")) { language.setSummary(getString(R.string.polish));
        } else if(newLocale.startsWith("pt")) { language.setSummary(getString(R.string.portuguese));
        } else if(newLocale.startsWith("it")) { language.setSummary(getString(R.string.italian));
        } else if(newLocale.startsWith("ru")) { language.setSummary(getString(R.string.russian));

        // if the option for this language is not here yet, set it to English
        } else {
        	language.setSummary(getString(R.string.english));
        	// Unmatched codes are rewritten to en, so the comparison below treats them as a
        	// change.
        	newLocale = "en";
        }
        // Every branch leaves newLocale at least two characters long, so this substring cannot
        // fail; en_US gives the list value en.
        language.setValue( newLocale.substring(0, 2) );

        // check if the setting was changed (if it's a new locale, we must update the main list)
        String oldLocale = preferences.getString("locale", null);
        Log.d(TAG, "current language: " + oldLocale);
        Log.d(TAG, "new language: " + newLocale);
        // A null stored locale always differs, so a first run with no stored value writes one and
        // restarts.
        if(!newLocale.equals(oldLocale)) {
            // persist
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("locale", newLocale);
            edit.commit();

            // Other components receive the new locale under the language extra, and the broadcast
            // is sent before this activity restarts.
            Intent languageUpdate = new Intent("talvevex.talvevexNotes.BROADCAST_LANGUAGE_UPDATE");
            languageUpdate.putExtra("language", newLocale);
            sendBroadcast(languageUpdate);

            updateLayoutLanguage(openPass);
            
            return true;
        }
        
        return false;
	}
	
	
	/**
	 * size must index fontArrayNames; the summary is updated before the value is stored under
	 * font_size, the key the Futura rows read when they next bind.
	 */
	private void updateFontSize(int size) {
    	Log.d(TAG, "Set font:" + size);
		
        String[] fontSizeArray = getResources().getStringArray(R.array.fontArrayNames);
        fontSize.setSummary( fontSizeArray[size] );
        
        // persist
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("font_size", size);
        edit.commit();
	}
	
	
	/**
	 * Relaunches this activity and finishes the current one so the layout is rebuilt in the new
	 * language; openPass is forwarded so the password dialog opens in the new instance.
	 */
	private void updateLayoutLanguage(boolean openPass) {
        Intent refresh = new Intent(this, PreferencesActivity.class);
        if(openPass) refresh.putExtra(MAP_OPEN_SET_MASTER_PASSWORD, true);
        startActivity(refresh);
        finish();
	}

}
