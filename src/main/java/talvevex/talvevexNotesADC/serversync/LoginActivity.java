/*
 * Dialog-style login screen that sends the entered account and a SHA-1 hash of the password to the
 * sync server, then finishes and starts synchronization on success. Pressing OK, or any editor
 * action on the password field, calls startLoginThread, which runs a LoginThread AsyncTask whose
 * background step calls login to turn the HTTP response into a STATUS constant. onPostExecute then
 * either shows a warning dialog or records the first sync time, opens a welcome screen, finishes
 * with RESULT_CODE_LOGGED_IN and launches a diff sync and a shared-lists fetch. The loginThread
 * field is used to ignore new requests while the previous task is still running.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.TextActivity;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.common.Security;
import talvevex.talvevexNotesADC.dialogs.DialogActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class LoginActivity extends DialogActivity implements View.OnClickListener{

   /**
    * Result codes set by login and doInBackground and acted on by LoginThread.onPostExecute.
    */
   public static final int STATUS_OK = 0;
   public static final int STATUS_SERVER_ERROR = 1;
   public static final int STATUS_NETWORK_ERROR = 2;
   public static final int STATUS_AUTHENTICATION_FAILED = 3;
   public static final int STATUS_ACCOUNT_NOT_FOUND = 4;
   public static final int STATUS_ACCOUNT_ALREADY_TAKEN = 5;

   private static final String TAG = "LoginActivity";

   /**
    * Compared for exact equality with the body of a 401 response, to tell a wrong password from an
    * unknown account.
    */
   private static String LOGIN_FAILED = "Password did not match the account!";
   private static String ACCOUNT_DOES_NOT_EXIST = "Account does not exist!";

   private EditText username;
   private EditText password;

   private LoginThread loginThread;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only request code 123 is handled: when that child returns RESULT_OK, the same result is
      // passed on to this activity's caller and the screen closes; any other result keeps it open.
      switch (requestCode) {
      case 123:
         if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.login_content);

      username = findViewById(R.id.mail);
      password = findViewById(R.id.password);

      View okButton = findViewById(R.id.ok);
      okButton.setOnClickListener(this);

      // Any editor action on the password field, such as the keyboard's done key, starts the login
      // just like the OK button, and returning true consumes the action.
      password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int actionId,
               KeyEvent event) {
            startLoginThread();
            return true;
         }
      });
   }

   @Override
   protected void onStart(){
      super.onStart();

      NotesTracker.trackView(LoginActivity.this, "Login");
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
      case R.id.ok:
         NotesTracker.trackGeneralEvent(LoginActivity.this, "Login.LoginButton");
         startLoginThread();
         break;
      }
   }

   private void startLoginThread() {
      // isRunning is set in onPreExecute and cleared in onPostExecute or onCancelled, so a second
      // tap while a login is in progress is only logged and ignored.
      if (loginThread != null && loginThread.isRunning) {
         // Threads not null and running?
         Log.w(TAG, "loginTread already running");
         return;
      }
      // The field values are read here on the UI thread and handed to the task, so later edits do
      // not affect a login already started.
      String accountString = username.getText().toString();
      String passwordString = password.getText().toString();
      LoginThread thread = new LoginThread(LoginActivity.this, accountString,
            passwordString);
      ASyncTaskHelper.executeInParallell(thread);
      loginThread = thread;
   }

   /**
    * Runs on the background thread. Returns STATUS_OK only when the server answers 200 and
    * SendHttp reports the login cookie saved; IOException and JSONException propagate to the
    * caller, which maps them to network and server errors.
    */
   private int login(Context applicationContext, String accountString,
         String passwordString) throws IOException, JSONException {
      // hash the passwordString
      String hashedPasswordString = Security.hashSHA1(passwordString);

      List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
      // Add parameters
      parametersList.add(new BasicNameValuePair("username", accountString));
      parametersList.add(new BasicNameValuePair("hashed_password",
            hashedPasswordString));

      SendHttp networkConnect = SendHttp.getInstance(applicationContext);

      HttpResponse response = networkConnect
            .sendPostParametersBody("https://api.notes.example/api2/login", null,
                  parametersList);

      int statusCode = response.getStatusLine().getStatusCode();
      HttpEntity responseEntity = response.getEntity();
      // Example mapping: 200 with the cookie saved gives STATUS_OK, 200 without it gives
      // STATUS_SERVER_ERROR, 500 and any unlisted code give STATUS_SERVER_ERROR, and 401 is
      // resolved from its body text.
      switch (statusCode) {
      case HttpStatus.SC_OK:
         if (responseEntity == null) {
            Log.w(TAG, "HttpEntity was null!");
         } else {
            // The body of a successful response is not used; it is only consumed so the
            // connection's resources are released before the cookie is read.
            responseEntity.consumeContent();
         }
         if (networkConnect.saveLoginCookie()) {
            SharedPreferences preferences = PreferenceManager
                  .getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor editor = preferences
                  .edit();
            // The account name is stored only after the cookie is saved; LogoutAsynctask later
            // reads and removes this same key.
            editor.putString("talvevexAccount",
                  accountString);
            editor.commit();

            // Called from the background thread before the status is returned.
            GetMessage.getMessages(LoginActivity.this, true);
            return STATUS_OK;
         }
         return STATUS_SERVER_ERROR;

      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
         Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
         SendHttp.printEntity(responseEntity, statusCode);
         return STATUS_SERVER_ERROR;
      case HttpStatus.SC_UNAUTHORIZED:
         Log.e(TAG, "SC_UNAUTHORIZED");
         String responseString = EntityUtils.toString(responseEntity, "UTF-8");
         responseEntity.consumeContent();
         // An unrecognized 401 body falls back to STATUS_AUTHENTICATION_FAILED, so only the exact
         // account-missing text yields STATUS_ACCOUNT_NOT_FOUND.
         if (LOGIN_FAILED.equals(responseString)) {
            return STATUS_AUTHENTICATION_FAILED;
         } else if (ACCOUNT_DOES_NOT_EXIST.equals(responseString)) {
            return STATUS_ACCOUNT_NOT_FOUND;
         } else {
            return STATUS_AUTHENTICATION_FAILED;
         }
      default:
         SendHttp.printEntity(responseEntity, statusCode);
         return STATUS_SERVER_ERROR;
      }
   }

   /**
    * Starts a diff sync with the default preferences and a fetch of all shared lists, each as its
    * own parallel task; called only after a successful login.
    */
   private void startTalvevexOnlineSync() {
      GetDiffThread getDiffthread = new GetDiffThread(
            LoginActivity.this,
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()),
            false, true, true, true, null);
      ASyncTaskHelper.executeInParallell(getDiffthread);

      GetAllSharedThread shareThread = new GetAllSharedThread(LoginActivity.this);
      ASyncTaskHelper.executeInParallell(shareThread);
   }

   private void showWarningDialog(String title, String message,
         boolean withRetry) {
      // Test if the activity is still active to avoid a window leak.
      if (isFinishing()) {
         return;
      }
      final AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
      warningDialog.setTitle(title);
      warningDialog.setIcon(R.drawable.ic_dialog_alert);
      warningDialog.setMessage(message);
      // With retry, the positive button skips web sync by closing the screen, while the negative
      // button only dismisses the dialog so the user can press OK again; otherwise a single OK
      // button dismisses it.
      if (withRetry) {
         warningDialog.setPositiveButton(R.string.skip_web_sync,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     finish();
                  }
               });
         warningDialog.setNegativeButton(R.string.try_again, null);
      } else {
         warningDialog.setNeutralButton(getString(R.string.ok), null);
      }
      warningDialog.show();
   }

   private class LoginThread extends AsyncTask<Void, Void, Void> {
      /**
       * Read by startLoginThread and written only in onPreExecute, onPostExecute and onCancelled,
       * all of which run on the UI thread.
       */
      private boolean isRunning = false;
      Activity activity;
      String accountString;
      String passwordString;
      ProgressDialog progressDialog;
      /**
       * Starts as STATUS_OK and is overwritten in doInBackground with the outcome that
       * onPostExecute switches on.
       */
      int status = STATUS_OK;

      public LoginThread(Activity activity, String accountString,
            String passwordString) {
         this.activity = activity;
         this.accountString = accountString;
         this.passwordString = passwordString;
      }

      @Override
      protected void onPreExecute() {
         isRunning = true;
         progressDialog = new ProgressDialog(activity);
         progressDialog.setTitle(R.string.logging_in);
         progressDialog.setMessage(getString(R.string.please_wait_with_dots));
         progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... params) {
         try {
            // Exceptions are turned into a status instead of escaping, so onPostExecute always
            // gets a result: IOException becomes STATUS_NETWORK_ERROR and JSONException becomes
            // STATUS_SERVER_ERROR.
            status = login(getApplicationContext(), accountString, passwordString);
         } catch (IOException e) {
            e.printStackTrace();
            status = STATUS_NETWORK_ERROR;
         } catch (JSONException e) {
            e.printStackTrace();
            status = STATUS_SERVER_ERROR;
         }
         return null;
      }

      @Override
      protected void onCancelled() {
         isRunning = false;
         super.onCancelled();
      }

      @Override
      protected void onPostExecute(Void result) {
         isRunning = false;
         try {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity was recreated during the request.
            progressDialog.dismiss();
         } catch (IllegalArgumentException iae) {
            // Dialog closed, ignore
         }
         // Server and network errors offer a retry, while authentication and missing-account
         // errors show only OK.
         switch (status) {
         case STATUS_AUTHENTICATION_FAILED:
            showWarningDialog(getString(R.string.error_auth_problem),
                  getString(R.string.error_password_or_email), false);
            break;
         case STATUS_SERVER_ERROR:
            showWarningDialog(getString(R.string.server_error),
                  getString(R.string.error_undefined), true);
            break;
         case STATUS_NETWORK_ERROR:
            showWarningDialog(getString(R.string.network_error),
                  getString(R.string.error_undefined), true);
            break;
         case STATUS_ACCOUNT_NOT_FOUND:
            showWarningDialog(getString(R.string.error),
                  getString(R.string.account_does_not_exist), false);
            break;
         case STATUS_OK:
            SharedPreferences preferences = PreferenceManager
                  .getDefaultSharedPreferences(getApplicationContext());
            // A missing value reads as 0, so the first successful login stores the current time
            // and later logins keep that original value.
            long startedUsingSyncMs = preferences.getLong(
                  "started_using_sync_ms", 0);
            if(startedUsingSyncMs == 0) {
               // No start time saved yet, remember when sync was first used
               SharedPreferences.Editor editor = preferences.edit();
               editor.putLong("started_using_sync_ms", System.currentTimeMillis());
               editor.commit();
            }

            Intent i = new Intent(activity, TextActivity.class);
            i.putExtra("layout", R.layout.sync_activated);
            i.putExtra("titleToDisplay", getString(R.string.sync_activated));
            i.putExtra("textToDisplay", getString(R.string.welcome_back));
            LoginActivity.this.startActivity(i);
            // The result is set before finish so the caller receives RESULT_CODE_LOGGED_IN; the
            // sync tasks are started afterwards and still receive this activity as their context.
            activity.setResult(SyncIntroductionActivity.RESULT_CODE_LOGGED_IN);
            activity.finish();

            startTalvevexOnlineSync();
            break;
         default:
            // Any status not listed above is only logged, and the screen stays open with no
            // dialog.
            Log.e(TAG, "unknown status: " + status);
         }
         super.onPostExecute(result);
      }
   }
}
