/*
 * Logs the user out of the sync server and then clears the local sync session, all in one
 * background task. doInBackground calls logoutFromServer, prints any network or login error, and
 * always continues with logoutLocal. That step wipes the stored account and cookie, resets sync
 * state in the database and collects the lists left unsynced. onPostExecute then broadcasts those
 * list ids from the UI thread.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import talvevex.talvevexNotesADC.database.DBoperations;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class LogoutAsynctask extends AsyncTask<Void, Void, Void> {

   protected static final String TAG = "LogoutAsynctask";
   
   final Context applicationContext;
   /**
    * Filled in logoutLocal on the background thread and read in onPostExecute, which AsyncTask
    * runs after doInBackground has finished.
    */
   List<Long> changedLists;

   public LogoutAsynctask(Context appContext){
      // Only the application context is kept, so the task holds no reference to the calling
      // activity while it runs.
      this.applicationContext = appContext.getApplicationContext();
   }

   @Override
   protected void onPreExecute() {

   }

   @Override
   protected Void doInBackground(Void... params) {
      try {
         logoutFromServer();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (LoginException e) {
         e.printStackTrace();
      }
      // Local logout runs even when the server request failed, so the device is signed out locally
      // in every case.
      logoutLocal();
      return null;
   }

   @Override
   protected void onPostExecute(Void result) {
      // Notify that the lists have changed after logging out.
      Intent i = new Intent("talvevex.talvevexNotes.BROADCAST_LIST_UPDATE");
      i.putExtra("listPosition", GetDiffThread.convertLongList(changedLists));
      applicationContext.sendBroadcast(i);
   }

   private void logoutFromServer() throws IOException, LoginException{
      HttpResponse response = SendHttp.getInstance(applicationContext).sendPostParametersBodyWithLogin("https://api.notes.example/api2/logout", null, null);

      HttpEntity responseEntity = response.getEntity();
      if (responseEntity != null) {
         responseEntity.consumeContent();
      } else {
         Log.e(TAG, "LogoutAsynctask entity was null");
      }
   }

   private void logoutLocal() {
      SharedPreferences mSharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(applicationContext);
      SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences
            .edit();

      TalvevexServerAPI.lastFullSyncTime = 0;
      TalvevexServerAPI.lastSingleNoteSynced = 0;
      TalvevexServerAPI.lastSingleNoteSyncTime = 0;
      // The account is read before its key is removed below, because updateShareSetAsPaused needs
      // it afterwards.
      String talvevexAccount = mSharedPreferences
            .getString("talvevexAccount", null);
      mSharedPreferencesEditor.remove("talvevexAccount");
      mSharedPreferencesEditor.remove("talvevexCookieDomain");
      mSharedPreferencesEditor.remove("talvevexCookieExpiryDate");
      mSharedPreferencesEditor.remove("talvevexCookieRefreshDate");
      mSharedPreferencesEditor.remove("talvevexCookiePath");
      mSharedPreferencesEditor.remove("talvevexCookieValue");
      mSharedPreferencesEditor.remove("talvevexCookieVersion");
      mSharedPreferencesEditor.commit();

      SendHttp.getInstance(applicationContext).logout();
      DBoperations dBoperations = DBoperations.getInstance(applicationContext);
      dBoperations.deleteListsCollaboratedNotOwning();
      dBoperations.updateShareSetAsPaused(talvevexAccount);
      dBoperations.updateAllListSynced(false);
      // Called after every list has been marked unsynced, so this query sees the state left by the
      // steps above.
      changedLists = dBoperations.getListsNotSynced();
   }
}
