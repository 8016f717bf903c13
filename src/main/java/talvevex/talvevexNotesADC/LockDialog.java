package talvevex.talvevexNotesADC;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import talvevex.talvevexNotesADC.database.DBoperations;

public class LockDialog extends AlertDialog {

	private static final String TAG = "LockDialog";
	boolean allowExit = false; // if allowExit back navigation works
	DBoperations dbOperations;
	Context context; // local copy of context
	SharedPreferences sharedPreferences; // sharedPreferences connected to the
											// dialog
	String masterPassword; // on startup null if not set or the current password
	// UI elements
	View currentPasswordText;
	EditText currentPassword;
	EditText newPasswordEditText;
	EditText newPasswordRepeatEditText;

	public LockDialog(Context context, String masterPassword, DBoperations dbOperations) {
		super(context);

		// load UI
		View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
		setView(view);
		this.dbOperations=dbOperations;
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.masterPassword = masterPassword;
		currentPasswordText = view.findViewById(R.id.current_password_text);
		currentPassword = view.findViewById(R.id.current_password);
		newPasswordEditText = view.findViewById(R.id.new_password);
		newPasswordRepeatEditText = view.findViewById(R.id.new_password_repeat);

		if (masterPassword == null) {
			// first password of app
			currentPasswordText.setVisibility(View.GONE);
			currentPassword.setVisibility(View.GONE);
		}

		// init UI elements
		setTitle(R.string.master_password);
		setIcon(R.drawable.ic_dialog_lock);

		newPasswordRepeatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// -> activateNewPassword
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					activateNewPassword();
					dismiss();
				}
				return true;
			}
		});

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			// -> activateNewPassword
			public void onClick(DialogInterface dialog, int which) {
				activateNewPassword();
			}
		});

		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				allowExit = true;
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Gets the passwords from the text boxes and verifies that the old one is
	 * correct and the new ones are equal. On success dialog will be closed and
	 * new password valid.
	 */
	private void activateNewPassword() {
		if (masterPassword != null) {
			// app has a password -> check if old one is correct
			String currentPass = currentPassword.getText().toString();
			if (!isMasterPassword(currentPass, masterPassword)) {
				Toast.makeText(context, R.string.wrong_password, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// else first password or no verification needed

		String newPassword = newPasswordEditText.getText().toString();
		// password should be at least four characters long
		if (newPassword.length() < 4) {
			// too short
			Toast.makeText(context, R.string.error_validation_password_to_short, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!newPassword.equals(newPasswordRepeatEditText.getText().toString())) {
			// mismatch
			Toast.makeText(context, R.string.error_validation_password_mismatch, Toast.LENGTH_LONG).show();
			return;
		}
		// passed -> everything is correct

		Toast.makeText(context, R.string.password_updated, Toast.LENGTH_LONG).show();
		// store the new password's salted hash in preferences
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("toolSize", hashPassword(newPassword, salt));
		editor.commit();

		allowExit = true; // on exit of dialog nothing will happen
	}

	@Override
	public void onBackPressed() {
		allowExit = true;
		super.onBackPressed();
	}

	@Override
	public void dismiss() {
		if (allowExit) {
			super.dismiss();
		}
	}

	/** The stored form of a master password: its salt and its PBKDF2 hash, in Base64, joined by ':'. */
	static String hashPassword(String password, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] hash = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a typed password is the stored master password; a stored form with no ':' is a plain one. */
	public static boolean isMasterPassword(String password, String stored) {
		int colon = stored.indexOf(':');
		if (colon < 0) {
			return stored.equals(password);
		}
		return stored.equals(hashPassword(password, Base64.decode(stored.substring(0, colon), Base64.NO_WRAP)));
	}
}
