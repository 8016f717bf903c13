package talvevex.talvevexNotesADC.serversync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.result.GetDiffResult;
import talvevex.talvevexNotesADC.serversync.result.GetNewSinceResult;
import talvevex.talvevexNotesADC.serversync.result.SyncResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to perform the following API actions:<br>
 * <ul>
 * <li>getnewsince</li>
 * <li>getdiff</li>
 * <li>getdiffsinglenote</li>
 * <li>uploaddata</li>
 * <li>uploadfolders</li>
 * <li>peeknotelock</li>
 * <li>acquirenotelock</li>
 * </ul>
 */
public class TalvevexServerAPI {
	
	private static final String TAG = "TalvevexServerAPI";
	
	/**
	 * Single shared instance, created lazily in getInstance under the class lock.
	 */
	private static TalvevexServerAPI instance = null;
	private final Context context;
	private final DBoperations dbOperations;

    /**
     * The last full sync time. Used for getnewsince and getdiff.
     */
    public static long lastFullSyncTime = 0;
    /**
     * The last time we performed getdiff single note.
     */
    public static long lastSingleNoteSyncTime = 0;
    /**
     * The last single note we ran getdiff single note on.
     */
    public static long lastSingleNoteSynced = 0;
    /**
     * The minimum time between full syncs. Default is 10 seconds.
     */
    public static long MIN_TIME_BETWEEN_FULL_SYNCS = 10000L;
    /**
     * The minimum time between note updates. Default is 7 seconds.
     */
    public static long MIN_TIME_BETWEEN_LIST_SYNCS = 7000L;
	
	
	/**
	 * The application context is kept, not the caller's, so the singleton never holds an Activity.
	 * Only the context from the first call is used; later arguments are ignored.
	 */
	public synchronized static TalvevexServerAPI getInstance(Context context) {
		if(instance == null) {
			instance = new TalvevexServerAPI(context.getApplicationContext());
		}
		return instance;
	}
	
	private TalvevexServerAPI(Context context) {
		this.context = context;
		this.dbOperations = DBoperations.getInstance(context);
	}
	
	/**
	 * Calls the getnewsince method of the server.
	 * 
	 * @param preferences is passed on to the parsing
	 * @param timeToNewUpdates new updates since this time will be retrieved.
	 * @return the resulting object, with status 0 or 1 on success, 2 on failure and 4 if not authorized
	 * @throws IOException network connection problem
	 * @throws LoginException authentication failure
	 * @throws JSONException corrupted data from the server
	 */
	public synchronized GetNewSinceResult getNewSince(
			SharedPreferences preferences, long timeToNewUpdates) 
					throws IOException, LoginException,JSONException {

		// Stamped before the request. Every non-200 branch below resets it to 0 so the next
		// getDiff is not held back by MIN_TIME_BETWEEN_FULL_SYNCS.
		lastFullSyncTime = System.currentTimeMillis();

		GetNewSinceResult result;

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("timestamp", String.valueOf(timeToNewUpdates)));

		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendPostParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/getnewsince", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// Result status 2 means a server or unexpected error and 4 means unauthorized. Only 200
		// goes on to parsing.
		switch(statuscode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			lastFullSyncTime = 0;
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statuscode);
			result = new GetNewSinceResult(null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;

		case HttpStatus.SC_UNAUTHORIZED:
			lastFullSyncTime = 0;
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statuscode);
			result = new GetNewSinceResult(null,false);
			result.status = SyncResult.STATUS_AUTHENTICATION_FAILED;
			return result;

		case HttpStatus.SC_OK:
			break;

		default:
			lastFullSyncTime = 0;
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			result = new GetNewSinceResult(null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;
		};
		
		// A 200 with no body still counts as a failure (status 2).
		if(entity == null) {
			Log.e(TAG, "entity was null");
			result = new GetNewSinceResult(null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;
		}

		// The body is read as UTF-8 and then consumed so the connection is released before
		// parsing.
		String entityString = EntityUtils.toString(entity,"UTF-8");
		entity.consumeContent();

		result = GetNewSince.parse(preferences, dbOperations, entityString);
		
		// 1 means parsing changed local data, 0 means nothing changed locally.
		if(result.localChangeHappened)
			result.status = SyncResult.STATUS_OK_CHANGE_HAPPENED;
		else
			result.status = SyncResult.STATUS_OK;
		return result;
	}
	
	/**
	 * Synchronize.<br><br>
	 * Use getDiff to do a sync to the server. It will send all diffs during the last sync to the server
	 * and receive all diffs that have happened on the server side since last sync.<br><br>
	 * Will do nothing unless MIN_TIME_BETWEEN_FULL_SYNCS (aka 10s)
	 * has passed before a new sync is allowed
	 * (set "force" to "true" to override the time between sync limit).<br><br>
	 * 
	 * @param force set this to "true" to override the time between sync limit
	 * @return a GetDiffResult if successful or "null" if aborting
	 * @throws IOException network connection problem
     * @throws LoginException authentication failure
	 * @throws JSONException corrupted data from the server
	 */
	public synchronized GetDiffResult getDiff(SharedPreferences preferences, boolean force)
			throws IOException, JSONException, LoginException {
		GetDiffResult result;

		// Throttle example: a sync at t=100000 ms blocks calls until t=110000, so a call at 105000
		// returns null because 100000 + 10000 > 105000. Passing force skips this check.
		if(!force && lastFullSyncTime + MIN_TIME_BETWEEN_FULL_SYNCS > System.currentTimeMillis())
			return null;
		
		lastFullSyncTime = System.currentTimeMillis();
		
		// Local changes are serialized before the request, so the server receives them and sends
		// back its own in one round trip.
		String dataParameter = GetDiff.generateDataParameter(dbOperations);
		
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("data", dataParameter));
		
		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendPostParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/getdiff", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch(statuscode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			lastFullSyncTime = 0;
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statuscode);
			result = new GetDiffResult(null,null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;

		case HttpStatus.SC_UNAUTHORIZED:
			lastFullSyncTime = 0;
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statuscode);
			result = new GetDiffResult(null,null,false);
			result.status = SyncResult.STATUS_AUTHENTICATION_FAILED;
			return result;

		case HttpStatus.SC_OK:
			break;

		default:
			lastFullSyncTime = 0;
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			result = new GetDiffResult(null,null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;
		};
		
		if(entity == null) {
			Log.e(TAG, "entity was null");
			result = new GetDiffResult(null,null,false);
			result.status = SyncResult.STATUS_SERVER_ERROR;
			return result;
		}
				
		String entityString = EntityUtils.toString(entity,"UTF-8");
		entity.consumeContent();
		
		result = GetDiff.parseSyncResponse(dbOperations, entityString);
		
		// getdiff succeeded, so the folder failure flag is cleared.
		// TalvevexSyncThread.registerFolderSyncFail sets it back to true.
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean("folder_upload_failed", false);
		preferenceEditor.commit();
		
		// Lists named in the parse result are uploaded straight away. Any upload status other than
		// 2, 3 or 4 marks every list as synced. A failed upload is only logged, and the getdiff
		// result still reports success.
		List<Long> listCreatedList = result.uploadNotesList;
		if (!listCreatedList.isEmpty()) {
			int uploadStatus = uploadLists(listCreatedList);
			if (uploadStatus == 2
							|| uploadStatus == 3
							|| uploadStatus == 4) {
				Log.e(TAG, "GETDIFF WORKED, BUT UPLOAD FAILED. STATUS: "
								+ uploadStatus);
			} else {
				dbOperations.updateAllListSynced(true);
			}
		}

		//set the result status
		if(result.localChangeHappened)
			result.status = SyncResult.STATUS_OK_CHANGE_HAPPENED;
		else
			result.status = SyncResult.STATUS_OK;
		
		return result;
	}
	
	/**
	 * Inner class returned by syncSingleList. It needs an enclosing TalvevexServerAPI to be
	 * created.
	 */
	public class NoteUpdateResult {
		/**
		 * True if we've downloaded an update from the server.
		 */
		public final boolean updatedList;
		/**
		 * True if the server reports the list as locked.
		 */
		public final boolean listLocked;
		public NoteUpdateResult(boolean updatedList, boolean listLocked) {
			this.updatedList = updatedList;
			this.listLocked = listLocked;
		}
	}
	/**
	 * Synchronizes a single list.<br><br>
	 * If a single list was changed since last sync (since timeLastEdited),
	 * it will download the list.
	 * 
	 * @param created is creation timestamp
	 * @param lastEdited is timestamp for the older list version
	 * @return the update result, or null if the request failed
	 * @throws IOException network connection problem
	 * @throws LoginException authentication failure
	 * @throws JSONException corrupted data from the server
	 */
	public synchronized NoteUpdateResult syncSingleList(
			long created, long lastEdited) throws IOException, LoginException, JSONException {
		// Unlike the full sync, a 401 here throws LoginException. Other failures return null
		// instead of a status.
		lastSingleNoteSyncTime = System.currentTimeMillis();

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("created", String.valueOf(created)));
		params.add(new BasicNameValuePair("last_edited", String.valueOf(lastEdited)));

		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendPostParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/getdiffsinglenote", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch(statuscode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			// Reset so the next single-list sync is not delayed by this failed attempt.
			lastSingleNoteSyncTime = 0;
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statuscode);
			return null;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statuscode);
			throw new LoginException("Not Authorized!");

		case HttpStatus.SC_OK:
			break;

		default:
			lastSingleNoteSyncTime = 0;
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			return null;
		};
		
		if(entity == null) {
			Log.e(TAG, "entity was null");
			return null;
		}
		
		String entityString = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();
		
		JSONObject reply = new JSONObject(entityString);
		boolean updatedList = false;
		boolean listLocked = false;
		
		// A non-null "cr" means the server sent a newer version. The whole response object is
		// stored as one list.
		if (!reply.isNull("cr")) {
			ArrayList<JSONObject> array = new ArrayList<JSONObject>(1);
			array.add(reply);
			dbOperations.addLists(array);
			updatedList = true;
		}
		// A missing or null "lt" means unlocked. Any nonzero value counts as locked.
		if (!reply.isNull("lt")) {
			if(reply.getInt("lt")!= 0) {
				listLocked = true;
			}
		}
		return new NoteUpdateResult(updatedList, listLocked);
	}
	
	/**
	 * Uploads the given lists to the server.
	 * 
	 * @param listOfCreated The creation timestamps of the lists to upload.
	 * @return 0 on success or if there was nothing to upload, 2 on failure, 4 if not authorized
     * @throws IOException network connection problem
     * @throws LoginException authentication failure
	 * @throws JSONException corrupted data from the server
	 */
	public synchronized int uploadLists(List<Long> listOfCreated)
			throws IOException, JSONException, LoginException {

		// If the array is empty (for example, none of the timestamps match a local list), the
		// method returns 0 without sending a request.
		JSONArray array = ListsToJson.listsToJson(context, dbOperations,
				listOfCreated);

		if (array.length() == 0) {
			Log.w(TAG, "aborting upload, no lists to upload!");
			return 0;
		}

		String dataParameter = array.toString();

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("data", dataParameter));

		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendPostParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/uploaddata", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch (statuscode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statuscode);
			return 2;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statuscode);
			return 4;

		case HttpStatus.SC_OK:
			break;

		default:
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			return 2;
		};

		if (entity == null) {
			Log.e(TAG, "entity was null");
			return 2;
		}

		String entityString = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();
		
		// Rejected lists are moved to deletion status 2 before every given list is marked synced,
		// including the rejected ones. If the error body fails to parse, nothing is marked synced.
		trashErrorLists(entityString);

		dbOperations.updateListSynced(listOfCreated);
		
		return 0;
	}

	/**
	 * Moves lists the server rejected (error type 1) to deletion status 2 and logs each error.
	 */
	private void trashErrorLists(String entityString) throws JSONException {
		// The body must be a JSON array, and an empty array means nothing was rejected. Each entry
		// needs "cr", "le", "e" and "desc". A missing key throws JSONException, and the entries
		// handled before it stay applied.
		JSONArray errorArray = new JSONArray(entityString);
		int nrofErrors = errorArray.length();
		for (int i = 0; i < nrofErrors; i++) {
			Log.e(TAG, "error found!");
			JSONObject error = errorArray.getJSONObject(i);
			long cr = error.getLong("cr");
			long le = error.getLong("le");
			int type = error.getInt("e");
			switch (type) {
			// Only type 1 changes the database. Any other type is only logged.
			case 1:
                dbOperations.updateListDeletion(cr, 2, le);
				break;

			default:
				Log.e(TAG,
						"unknown error type: " + type);
				break;
			}
			String desc = error.getString("desc");

			Log.e(TAG, "error created: " + cr);
			Log.e(TAG, "error lastEdited: " + le);
			Log.e(TAG, "error errorType: " + type);
			Log.e(TAG, "error description: " + desc);
		}
	}
	
	/**
	 * Calls the uploadfolders method of the server.
	 * 
	 * @param ids is the list of folder ids which should be uploaded
	 * @return 0 on success, 2 on failure, 4 if not authorized
	 * @throws IOException network connection problem
	 * @throws JSONException corrupted data from the server
	 * @throws LoginException authentication failure
	 */
	public synchronized int uploadFolders(List<Long> ids)
			throws IOException, JSONException, LoginException {
		
		JSONArray folders = FoldersToJson.generateDataParameter(dbOperations, ids);
		String dataParameter = folders.toString();
		
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("data", dataParameter));
		
		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendPostParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/uploadfolders", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch(statuscode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
			SendHttp.printEntity(entity, statuscode);
			return 2;

		case HttpStatus.SC_UNAUTHORIZED:
			Log.e(TAG, "SC_UNAUTHORIZED");
			SendHttp.printEntity(entity, statuscode);
			return 4;

		case HttpStatus.SC_OK:
			break;

		default:
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			return 2;
		};

		// The body is discarded unread. Success depends only on the 200 status.
		entity.consumeContent();
		return 0;
	}
	
	/**
	 * Calls the peeknotelock method of the server.
	 * 
	 * @param listId is the list id used to check whether or not the list is locked
	 * @return true if the list is locked, false if not
	 * @throws IOException network connection problem
	 * @throws LoginException authentication failure
	 */
	public boolean peekLock(long listId) throws IOException, LoginException {

		// Any non-200 status or a missing body is reported as unlocked rather than thrown.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("created", String.valueOf(listId)));
		
		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendGetParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/peeknotelock", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch(statuscode) {
		case HttpStatus.SC_OK:
			break;

		default:
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			return false;
		};

		if(entity == null) {
			Log.e(TAG, "entity was null");
			return false;
		}
		
		String entityString = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();
		// Only the exact body "1" means locked, so a body with surrounding whitespace reads as
		// unlocked.
		if("1".equals(entityString))
			return true;
		return false;
	}
	
	/**
	 * Calls the acquirenotelock method of the server.
	 * 
	 * @param listId is the list id to aquire the lock for
	 * @return true if the lock was successfully acquired, false if not
	 * @throws IOException network connection problem
	 * @throws LoginException authentication failure
	 */
	public boolean acquireLock(long listId) throws IOException, LoginException {

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("created", String.valueOf(listId)));
		
		SendHttp sendHttp = SendHttp.getInstance(context);
		HttpResponse response = sendHttp.sendGetParametersBodyWithLogin(
				"https://api.sync-service.example/api2/notes/acquirenotelock", null, params);

		int statuscode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		switch(statuscode) {
		case HttpStatus.SC_OK:
			break;

		default:
			Log.e(TAG, "Unexpected statuscode: " + statuscode);
			SendHttp.printEntity(entity, statuscode);
			return false;
		};

		if(entity == null) {
			Log.e(TAG, "entity was null");
			return false;
		}
		
		String entityString = EntityUtils.toString(entity, "UTF-8");
		entity.consumeContent();
		// Only the exact body "1" counts as acquired. Every failure, including a non-200 status,
		// reads as not acquired.
		if("1".equals(entityString)) {
			return true;
		}
		return false;
	}
	
}
