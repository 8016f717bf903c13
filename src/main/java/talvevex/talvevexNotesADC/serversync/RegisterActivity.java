/*
 * Collects an email, a password and its repeat, checks them locally, and registers a new sync
 * account on a background task. startRegisterThread validates the input and launches
 * RegisterThread, whose doInBackground calls register; register posts the username and hashed
 * password through the shared SendHttp client and maps the HTTP status to a STATUS_ constant.
 * onPostExecute reads that status on the UI thread. On success it opens a welcome screen, reports
 * RESULT_CODE_REGISTERED to the caller, finishes and starts the first sync; otherwise it shows an
 * error dialog. The isRunning flag on the current task keeps a second registration from starting
 * while one is in flight.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.TextActivity;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.FixBanding;
import talvevex.talvevexNotesADC.common.Security;
import talvevex.talvevexNotesADC.dialogs.DialogActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends DialogActivity implements View.OnClickListener {
	private EditText username;
	private EditText password;
	private EditText passwordRepeat;
	/**
	 * The most recent registration task, kept so that startRegisterThread can see whether it is
	 * still running.
	 */
	private RegisterThread registerThread;
	
	private static final String TAG = "RegisterActivity";
	
	/**
	 * Results stored in RegisterThread.status and switched on in onPostExecute. register itself
	 * returns only OK, SERVER_ERROR or ACCOUNT_ALREADY_TAKEN; NETWORK_ERROR comes from an
	 * IOException caught in doInBackground.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_SERVER_ERROR = 1;
	public static final int STATUS_NETWORK_ERROR = 2;
	public static final int STATUS_AUTHENTICATION_FAILED = 3;
	public static final int STATUS_ACCOUNT_NOT_FOUND = 4;
	public static final int STATUS_ACCOUNT_ALREADY_TAKEN = 5; //409
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_content);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			FixBanding.fixBanding(this);
		}
		
		username = findViewById(R.id.mail);
		password = findViewById(R.id.password);
		passwordRepeat = findViewById(R.id.password_repeat);
		
		findViewById(R.id.ok).setOnClickListener(this);
		
		// Any editor action on the last field, whatever its actionId, submits the form just like
		// the OK button, and returning true marks the action as handled.
		passwordRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {	 
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        startRegisterThread();
		        return true;
		    }
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Acts only on request code 123 with RESULT_OK, passing RESULT_OK on to this activity's
		// own caller before closing.
		if(requestCode == 123 && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		NotesTracker.trackView(this, "Register");
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok){
			NotesTracker.trackGeneralEvent(this, "Register.RegisterButton");
			startRegisterThread();
		}
	}
	
	private void startRegisterThread(){
		// Both the button and the editor action end up here, so this guard drops a repeated submit
		// while the previous task has not yet reached onPostExecute or onCancelled.
		if(registerThread!=null && registerThread.isRunning){
			Log.w(TAG, "registerThread already running");
			return;
		}
		String accountString = username.getText().toString();
    	String passwordString = password.getText().toString();
    	
    	// The checks run in this order and stop at the first failure: repeat mismatch (toast),
    	// then email shape, then a password shorter than 4 characters (dialogs). A task is created
    	// only when all of them pass.
    	if(!passwordString.equals(passwordRepeat.getText().toString())){
    		Toast.makeText(RegisterActivity.this, R.string.error_validation_password_mismatch, Toast.LENGTH_LONG).show();
    		return;
    		
    	} else if(!validateUsername(accountString)){
    		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
    		builder.setTitle(R.string.error);
    		builder.setIcon(R.drawable.ic_dialog_alert);
    		builder.setMessage(R.string.error_email_not_valid);
    		builder.setNeutralButton(R.string.ok, null);
    		builder.show();
    		return;
    		
    	} else if(passwordString.length() < 4){
    		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
    		builder.setTitle(R.string.error);
    		builder.setIcon(R.drawable.ic_dialog_alert);
    		builder.setMessage(R.string.error_validation_password_to_short);
    		builder.setNeutralButton(R.string.ok, null);
    		builder.show();
    		return;
    	}
    	// A fresh task is built for each attempt because an AsyncTask instance can be executed
    	// only once.
    	registerThread = new RegisterThread(this, accountString, passwordString);
    	ASyncTaskHelper.executeInParallell(registerThread);
	}
	
	/**
	 * 
	 * @param accountString
	 *            the email to be checked
	 * @return true if the given email address is valid, false if not
	 */
	private boolean validateUsername(String accountString) {
		if ("".equals(accountString.trim()))
			return false;
		// does the email address contain a '@'?
		int indexOfAt = accountString.indexOf("@");
		// does the email have a '.' after the '@'?
		int lastIndexOfPoint = accountString.lastIndexOf(".");
		if (indexOfAt != -1 && lastIndexOfPoint != -1) {
			if (lastIndexOfPoint < indexOfAt)
				return false;
			// is the address at least 8 characters long?
			if (accountString.length() < 8)
				return false;
			// is there at least 2 signs after the '.'?
			if (accountString.length() < lastIndexOfPoint + 3)
				return false;

			// otherwise everything is ok
			return true;
		}
		return false;
	}
	
	 private class RegisterThread extends AsyncTask<Void, Void, Void>{

		ProgressDialog progressDialog;
		/**
		 * Set in onPreExecute and cleared in onPostExecute or onCancelled; startRegisterThread
		 * reads it to refuse overlapping submits.
		 */
		private boolean isRunning = false;
		Activity activity;
		String accountString;
		String passwordString;
		/**
		 * Starts as STATUS_OK and is overwritten in doInBackground before onPostExecute reads it.
		 */
		int status = STATUS_OK;
		
		public RegisterThread(Activity activity, String accountString, String passwordString){
			this.activity = activity;
			this.accountString = accountString;
			this.passwordString = passwordString;
		}
		
		@Override
		protected void onPreExecute(){
			isRunning = true;
			progressDialog = new ProgressDialog(activity); 
			progressDialog.setTitle(R.string.please_wait_with_dots);
			progressDialog.setMessage(getString(R.string.please_wait_with_dots));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// register blocks on the network here, off the UI thread; on success it also
				// writes preferences and fetches messages. An IOException, such as a 15 s timeout
				// from SendHttp, becomes STATUS_NETWORK_ERROR.
				status = register(getApplicationContext(), accountString, passwordString);
			} catch (IOException e) {
				e.printStackTrace();
				status = STATUS_NETWORK_ERROR;
			}
			
			return null;
		
		}
		
		@Override
		protected void onCancelled(){
			// A cancelled task skips onPostExecute, so the flag must also be cleared here, or
			// every later submit would be refused.
			isRunning = false;
			super.onCancelled();
		}
			
		@Override
		protected void onPostExecute(Void result){
			isRunning = false;
			// The dialog is dismissed in a try so that an IllegalArgumentException from a window
			// that is no longer attached does not crash the callback.
			try{
				progressDialog.dismiss();
			} catch (IllegalArgumentException e){;}
			switch(status){
			case STATUS_OK:
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				long startTime = sharedPreferences.getLong("started_using_sync_ms", 0);
				// A stored 0 means unset, so started_using_sync_ms is written once and keeps the
				// time of the first successful registration.
				if(startTime == 0){
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong("started_using_sync_ms", System.currentTimeMillis());
					editor.commit();
				}
				Intent intent = new Intent(activity, TextActivity.class);
				intent.putExtra("layout", R.layout.sync_activated);
				intent.putExtra("titleToDisplay", getString(R.string.account_created));
				intent.putExtra("textToDisplay", getString(R.string.welcome));
				intent.putExtra("showShare", true);
				startActivity(intent);
				// The result is set before finish so that the caller receives it; the sync tasks
				// start only after that.
				activity.setResult(SyncIntroductionActivity.RESULT_CODE_REGISTERED);
				
				activity.finish();
				startTalvevexOnlineSync();
				break;
			case STATUS_NETWORK_ERROR:
				// Network and server errors offer a retry choice; authentication and taken-account
				// errors offer only OK.
				showWarningDialog(getString(R.string.network_error), getString(R.string.error_undefined), true);
				break;
			case STATUS_SERVER_ERROR:
				showWarningDialog(getString(R.string.server_error), getString(R.string.error_server_connection), true);
				break;
			case STATUS_AUTHENTICATION_FAILED:
				showWarningDialog(getString(R.string.error_auth_problem), getString(R.string.error_password_or_email), false);
				break;
			case STATUS_ACCOUNT_ALREADY_TAKEN:
				showWarningDialog(getString(R.string.error), getString(R.string.account_already_exists), false);
				break;
			default:
				// Any other value, STATUS_ACCOUNT_NOT_FOUND included, is only logged and leaves
				// the form open.
				Log.e(TAG, "Unknown status: "+status);
			}
			
			super.onPostExecute(result);
		}	 
	 }
	
	/**
	 * Sends the username and the hashed password as form fields without a login check, because no
	 * session cookie exists yet; SendHttp rebases the URL onto the configured server.
	 */
	private int register(Context context, String username, String password) throws IOException {
    	String passwordHash = Security.hashSHA1(password);
    	List<BasicNameValuePair> registerParamList = new ArrayList<BasicNameValuePair>();
		registerParamList.add(new BasicNameValuePair("username", username));
		registerParamList.add(new BasicNameValuePair("hashed_password", passwordHash));
		SendHttp sendHttp = SendHttp.getInstance(context);
        HttpResponse httpResponse = sendHttp.sendPostParametersBody("https://api.sync-service.example/api2/registeraccount", null, registerParamList);
		final int statusCode = httpResponse.getStatusLine().getStatusCode();
		final HttpEntity entity = httpResponse.getEntity();
		switch(statusCode){
		case HttpStatus.SC_OK:
			//The server has successfully created the account

			if(entity == null){
				Log.w(TAG, "HttpEntity was null!");
			} else {
				// Consuming the entity releases the pooled connection before the cookie is read.
				entity.consumeContent();
			}

			// The account was created, but this device gets a session only if the response left a
			// user_credentials cookie that saveLoginCookie can persist; without one the result is
			// STATUS_SERVER_ERROR.
			if(sendHttp.saveLoginCookie()){
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("talvevexAccount", username);
				editor.commit();
				// Still runs on RegisterThread's background thread, after the account name has
				// been saved.
				GetMessage.getMessages(this, true);
				return STATUS_OK;
			} else {
				Log.e(TAG, "save cookie failed");
				return STATUS_SERVER_ERROR;
			}
		// Both 403 and 409 are reported to the user as an account that already exists.
		case HttpStatus.SC_FORBIDDEN:
			Log.e(TAG, "SC_FORBIDDEN");
			SendHttp.printEntity(entity, statusCode);
			return STATUS_ACCOUNT_ALREADY_TAKEN;
		case HttpStatus.SC_CONFLICT:
			Log.e(TAG, "SC_CONFLICT");
			SendHttp.printEntity(entity, statusCode);
			return STATUS_ACCOUNT_ALREADY_TAKEN;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statusCode);
			return STATUS_SERVER_ERROR;
		// Every other status, after its body is logged, is treated as a server error.
		default:
			SendHttp.printEntity(entity, statusCode);
			return STATUS_SERVER_ERROR;
		}    	
    }
	
	private void startTalvevexOnlineSync() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The two sync tasks run side by side, so neither one waits for the other.
		ASyncTaskHelper.executeInParallell(new GetDiffThread(this, sharedPreferences, false, true, true, true, null));
		
		ASyncTaskHelper.executeInParallell(new GetAllSharedThread(this));
	}

	private void showWarningDialog(String title, String message, boolean retry){
		// Skips the dialog when the activity is already closing, for example after the success
		// path or the skip button called finish.
		if(isFinishing()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
    	builder.setTitle(title);
    	builder.setIcon(R.drawable.ic_dialog_alert);
    	builder.setMessage(message);
    	// With retry, "skip" closes the registration screen, while "try again" only dismisses the
    	// dialog so the user can submit again.
    	if(retry){
    		builder.setPositiveButton(R.string.skip_web_sync,
        			new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						RegisterActivity.this.finish();
    					}
    				});
        	builder.setNegativeButton(R.string.try_again, null);
    	} else {
    		builder.setNeutralButton(getString(R.string.ok), null);
    	}
    	builder.show();
	}
}
