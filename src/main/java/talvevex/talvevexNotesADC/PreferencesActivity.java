/*
 * Builds the app's settings screen from a preference resource and wires each entry to its action:
 * list sorting and language summaries, master-password dialogs, backup screens, account purchase
 * or subscription management, and online sync sign-in and sign-out. All state is read from the
 * default shared preferences. Helper methods refresh titles and summaries after each change. A
 * language change commits the new locale, broadcasts it and restarts the activity. The restart can
 * carry a flag so the new instance opens the set-password dialog.
 */
package talvevex.talvevexNotesADC;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.purchase.ManageSubscriptionActivity;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.LogoutAsynctask;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;

public class PreferencesActivity extends PreferenceActivity {

	private static final String TAG = "PreferencesActivity";
	private DBoperations dbOperations;

	/**
	 * Cached copy of the stored master password, read from the "toolSize" key by fixLockText and
	 * handed to each lock dialog; null means none is set.
	 */
	String masterPassword;
	/**
	 * Sync sign-in cookie; null means signed out, which decides the sync and account menu titles
	 * and where their clicks lead.
	 */
	String talvevexCookie;

	/**
	 * Boolean intent extra; when true the activity opens the set-password dialog on start, and it
	 * is carried across a language restart.
	 */
	public static final String MAP_OPEN_SET_MASTER_PASSWORD = "openPass";
	/**
	 * Most recently created dialog, kept so onSaveInstanceState can tell whether a lock dialog was
	 * on screen.
	 */
	Dialog currentDialog;

	ListPreference listSorting, language;
	Preference lockButton, clearLockButton, backupButton, performBackupButton,
			manageAccount, autoOpenLastFolder, autoOpenLastList,
			onlineSyncMenu;
	SharedPreferences preferences;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// returning from the sync sign-in screen
		if (requestCode == 123) {
			// Re-read whatever the result code, since sign-in may have stored a cookie; the menu
			// texts then follow the new state.
			talvevexCookie = preferences.getString("talvevexCookieValue", null);
			fixOnlineSyncPreferenceText();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbOperations = DBoperations.getInstance(getApplicationContext());

		addPreferencesFromResource(R.layout.preferences);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean openSetMasterPassword = false;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null)
			openSetMasterPassword = extras.getBoolean(
					MAP_OPEN_SET_MASTER_PASSWORD, false);

		autoOpenLastFolder = findPreference("enterLastFolderAtStartUp");
		autoOpenLastList = findPreference("enterLastListAtStartUp");

		// The last-list option only applies when the last folder is opened, so it is enabled to
		// match that stored flag.
		boolean autoOpenLastFolderBoolean = preferences.getBoolean(
				"enterLastFolderAtStartUp", false);
		autoOpenLastList.setEnabled(autoOpenLastFolderBoolean);

		onlineSyncMenu = findPreference("onlineSyncMenu");

		listSorting = (ListPreference) findPreference("listSorting");
		language = (ListPreference) findPreference("settingLocale");
		lockButton = findPreference("masterPassword");
		clearLockButton = findPreference("masterPasswordClear");
		backupButton = findPreference("restoreBackup");
		performBackupButton = findPreference("makeBackup");
		manageAccount = findPreference("manageAccount");

		// Null tells setListOrderingText to read the stored value and skip the toast.
		setListOrderingText(null);
		// On first launch no locale is stored, so setLanguageText falls back to the system
		// language, stores it and restarts; e.g. system "de" is saved as "de", and the relaunched
		// activity finds it equal and does not restart again.
		boolean willRestart = setLanguageText(
				preferences.getString("locale", null), openSetMasterPassword);

		autoOpenLastFolder
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Keeps the last-list option's enabled state in step with the new switch
						// value; returning true lets the change be saved.
						autoOpenLastList.setEnabled((Boolean) newValue);
						return true;
					}
				});

		listSorting
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						setListOrderingText(((CharSequence) newValue)
								.toString());

						return true;
					}
				});

		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// False so a restart caused by the user's choice never reopens the password
				// dialog.
				setLanguageText(((CharSequence) newValue).toString(), false);

				return true;
			}
		});

		language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The flag is written false before the dialog shows, so the beta warning appears
				// only the first time.
				if (preferences.getBoolean("firstTimeChangingLanguage", true)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("firstTimeChangingLanguage", false);
					editor.commit();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PreferencesActivity.this);
					builder.setTitle("BETA warning!");
					builder.setMessage("This language option is still in beta and some translations might be faulty. Also some translations might be too long and result in graphical artefacts such as overlapping buttons. Changing language does not work on some Motorola phones! If you would like to help us translate TalvevexNotes, please feel free to send a mail to info@notesapp.example!");
					builder.setNeutralButton(R.string.ok, null);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.show();
				}
				return false;
			}
		});

		lockButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The dialog receives the password cached at click time; on dismiss fixLockText
				// reloads it so the titles and the clear option reflect any change.
				currentDialog = new LockDialog(PreferencesActivity.this,
						masterPassword, dbOperations);
				currentDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								fixLockText();
							}
						});
				currentDialog.show();
				return true;
			}
		});

		clearLockButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						currentDialog = new LockRemoveDialog(
								PreferencesActivity.this, masterPassword,
								dbOperations);
						currentDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										fixLockText();
									}
								});
						currentDialog.show();
						return true;
					}
				});

		backupButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent backupIntent = new Intent(
								PreferencesActivity.this, BackupActivity.class);

						startActivity(backupIntent);
						return true;
					}
				});

		performBackupButton
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						BackupHandler.performManualBackup(PreferencesActivity.this);
						return true;
					}
				});

		manageAccount
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Mirrors the title choice in fixOnlineSyncPreferenceText: signed-out
						// users, or any user when FolderActivity.isRefreshDate is false, go to the
						// purchase screen, others to subscription management.
						if (talvevexCookie == null
								|| FolderActivity.isRefreshDate == false) {
							Intent manageAccountIntent = new Intent(
									PreferencesActivity.this,
									PurchaseActivity.class);
							startActivity(manageAccountIntent);
						} else {
							Intent manageAccountIntent = new Intent(
									PreferencesActivity.this,
									ManageSubscriptionActivity.class);
							startActivity(manageAccountIntent);
						}
						return true;
					}
				});

		// Read before the first text update so the menu titles match the stored sign-in state.
		talvevexCookie = preferences.getString("talvevexCookieValue", null);
		fixOnlineSyncPreferenceText();

		onlineSyncMenu
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (talvevexCookie == null) {
							Intent talvevexSyncIntent = new Intent(
									PreferencesActivity.this,
									SyncIntroductionActivity.class);
							// Request code 123 is matched in onActivityResult to reload the cookie
							// after sign-in.
							startActivityForResult(talvevexSyncIntent, 123);
						} else {
							showLogoutDialog();
						}

						return true;
					}
				});

		// Runs after all listeners are set and loads masterPassword, which the dialog below and
		// onRestoreInstanceState rely on.
		fixLockText();
		// Skipped when the activity is about to be replaced by a restart; the relaunched instance
		// receives the extra and opens the dialog itself.
		if (openSetMasterPassword && !willRestart) { // open LockDialog
			currentDialog = new LockDialog(this, masterPassword, dbOperations);
			currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					fixLockText();
				}
			});
			currentDialog.show();
		}
	}

	/**
	 * Asks for confirmation before signing out; cancel closes the dialog with no other effect.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(PreferencesActivity.this);

		adb.setMessage(getText(R.string.sign_out_question));
		adb.setPositiveButton(R.string.sign_out,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						logoutFromWebsync();
					}

				});
		adb.setNegativeButton(R.string.cancel, null);
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setTitle(getText(R.string.sign_out));
		adb.show();

	}
	
	/**
	 * The cookie field is cleared first so the menu shows signed-out text at once, before the
	 * background task finishes.
	 */
	private void logoutFromWebsync() {
		talvevexCookie = null;
		fixOnlineSyncPreferenceText();
		new LogoutAsynctask(PreferencesActivity.this).execute();
	}

	/**
	 * Sets the sync and account titles from the cookie field; when signed in, the summary appends
	 * the stored account name.
	 */
	private void fixOnlineSyncPreferenceText() {
		if (talvevexCookie == null) {
			onlineSyncMenu.setTitle(R.string.online_sync_settings);
			onlineSyncMenu.setSummary(R.string.online_sync_setting_summary_login);
			manageAccount.setTitle(R.string.go_premium);
		} else {
			String logoutString = getString(R.string.syncing_to_mobisleapps)
					+ " "
					+ preferences.getString(
							"talvevexAccount", null);
			onlineSyncMenu.setTitle(R.string.sign_out);
			onlineSyncMenu.setSummary(logoutString);
			if (FolderActivity.isRefreshDate)
				manageAccount.setTitle(R.string.manage_premium_subs);
			else
				manageAccount.setTitle(R.string.go_premium);
		}
	}

	/**
	 * A stored value under "toolSize" counts as a set master password; only then can it be changed
	 * or cleared.
	 */
	private void fixLockText() {
		masterPassword = preferences.getString("toolSize", null);
		if (masterPassword != null) {
			lockButton.setTitle(R.string.change_master_password);
			lockButton
					.setSummary(R.string.change_the_master_password_to_be_used_on_locked_lists);
			clearLockButton.setEnabled(true);
		} else {
			lockButton.setTitle(R.string.password_set);
			lockButton
					.setSummary(R.string.set_a_master_password_to_be_used_on_locked_lists);
			clearLockButton.setEnabled(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle save) {
		// Only an open LockDialog is recorded, as code 4; other dialogs are not reopened after
		// recreation.
		if (currentDialog != null && currentDialog.isShowing()) {
			if (currentDialog instanceof LockDialog) {
				save.putInt("dialogShowing", 4);
			}
		}
		super.onSaveInstanceState(save);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Runs after onCreate, so masterPassword has already been loaded by fixLockText.
		int type = bundle.getInt("dialogShowing", 0);
		switch (type) {
		case 0: // nothing
			break;
		case 4: // setLockPasswordDialog
			currentDialog = new LockDialog(this, masterPassword, dbOperations);
			currentDialog.show();
			break;
		}
	}

	/**
	 * sorting is the listener's new value, or null to load the stored one; an unrecognised value
	 * leaves the summary as it was.
	 */
	private void setListOrderingText(String sorting) {
		boolean showToast = true;

		if (sorting == null) {
			sorting = preferences.getString("listSorting", "");
			showToast = false;
		}

		if (sorting.equals("sortListByDateCreated"))
			listSorting.setSummary(getString(R.string.date_created));
		else if (sorting.equals("sortListByLastEdited"))
			listSorting.setSummary(getString(R.string.last_edited));
		else if (sorting.equals("sortListByTitle"))
			listSorting.setSummary(getString(R.string.title));
		else if (sorting.equals("sortListByManual")) {
			listSorting.setSummary(getString(R.string.manual_ordering));
			// The hint is shown only for a user's change, not when the screen first loads.
			if (showToast)
				Toast.makeText(getBaseContext(),
						R.string.manual_sorting_is_done_under_edit,
						Toast.LENGTH_LONG).show();
		}
	}

	// update the language text, and return if the activity is restarting
	private boolean setLanguageText(String locale,
			boolean openSetMasterPasswordIfRestart) {

		boolean willRestart = false;

		Log.d(TAG, "got language: " + locale);
		Log.d(TAG, "default language: " + Locale.getDefault().getLanguage());

		if (locale == null) { // fall back to the system language
			locale = Locale.getDefault().getLanguage();
		}

		// Matching is by prefix, so any value starting with "pt" selects Portuguese; unmatched
		// values such as "ko" fall through to English and are stored as "en".
		if (locale.startsWith("en"))
			language.setSummary(getString(R.string.english));
		else if (locale.startsWith("nl"))
			language.setSummary(getString(R.string.dutch));
		else if (locale.startsWith("de"))
			language.setSummary(getString(R.string.german));
		else if (locale.startsWith("fr"))
			language.setSummary(getString(R.string.french));
		else if (locale.startsWith("zh"))
			language.setSummary(getString(R.string.simplified_chinese));
		else if (locale.startsWith("ja"))
			language.setSummary(getString(R.string.japanese));
		else if (locale.startsWith("es"))
			language.setSummary(getString(R.string.spanish));
		else if (locale.startsWith("sv"))
			language.setSummary(getString(R.string.swedish));
		else if (locale.startsWith("pl"))
			language.setSummary(getString(R.string.polish));
		else if (locale.startsWith("pt"))
			language.setSummary(getString(R.string.portuguese));
		else if (locale.startsWith("it"))
			language.setSummary(getString(R.string.italian));
		else if (locale.startsWith("ru"))
			language.setSummary(getString(R.string.russian));
		else {
			Log.d(TAG, "language error, new language wanted to be: " + locale);
			language.setSummary(getString(R.string.english));
			locale = "en";
		}

		// Every accepted locale has at least two characters, so the two-letter prefix becomes the
		// list entry's value.
		language.setValue(locale.substring(0, 2));

		String currentLocale = preferences.getString("locale", null);
		Log.d(TAG, "current language: " + currentLocale);
		Log.d(TAG, "new language: " + locale);
		// A change is committed synchronously, broadcast to other components, and the activity
		// restarts so its layout uses the new language; an equal value does nothing, which stops
		// the restart from looping.
		if (!locale.equals(currentLocale)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("locale", locale);
			editor.commit();

			Intent broadCastIntent = new Intent(
					"talvevex.talvevexNotes.BROADCAST_LANGUAGE_UPDATE");
			broadCastIntent.putExtra("language", locale);
			sendBroadcast(broadCastIntent);

			updateLayoutLanguage(openSetMasterPasswordIfRestart);
			willRestart = true;
		}

		return willRestart;
	}

	/**
	 * Relaunches this screen and finishes the current one, passing the password-dialog extra on
	 * when asked.
	 */
	private void updateLayoutLanguage(
			boolean openSetMasterPasswordIfRestart) {
		Intent refresh = new Intent(this, PreferencesActivity.class);
		if (openSetMasterPasswordIfRestart)
			refresh.putExtra(MAP_OPEN_SET_MASTER_PASSWORD, true);
		startActivity(refresh);
		finish();
	}
}
