/*
 * Checks the server in the background for messages and account state, through getMessages, at most
 * once per 24 hours unless forced. Each run first stores the server clock offset, then checks the
 * login pulse to refresh the cookie refresh date, optionally fetches a missing backup time, and
 * finally requests messages newer than the saved timestamp. Dialog, update and web-view messages
 * are stored in the database, while notification messages are shown at once. SharedPreferences
 * carries the state between runs: messagesLocalTimestamp for the throttle, messagesTimestamp as
 * the server cursor, plus the cookie and backup values.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import talvevex.talvevexNotesADC.FolderActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.ASyncTaskHelper;
import talvevex.talvevexNotesADC.database.DBoperations;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessage extends AsyncTask<Void, Void, Void> {
	protected static final String TAG = "GetMessage";
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, the minimum gap between non-forced checks, measured from
	 * messagesLocalTimestamp.
	 */
	private static final long CHECK_FREQUENCY = 24*3600*1000; //24h
	/**
	 * Values of a message's "type" field: 1, 3 and 4 are stored, 2 becomes a system notification,
	 * and any other value is dropped.
	 */
	public static final long MESSAGE_TYPE_DIALOG = 1;
	public static final long MESSAGE_TYPE_NOTIFICATION = 2;
	public static final long MESSAGE_TYPE_WEB_VIEW = 3;
	public static final long MESSAGE_TYPE_UPDATE = 4;
	public static final String OS_ANDROID = "1";

	final Context context;
	final SharedPreferences preferences;

	public static void getMessages(Context context, boolean forceGetMessage) {
		Log.d(TAG, "");

		// Converted to the application context, which is what the task and DBoperations receive,
		// so the background work holds no caller context.
		context = context.getApplicationContext();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);


		if(forceGetMessage) {
			ASyncTaskHelper.executeInParallell(new GetMessage(context, preferences));
		} else {
			long messagesLocalTimestamp = preferences.getLong("messagesLocalTimestamp", 0);
			// The earliest time of the next check. With the default 0,
			// meaning never fetched, a check always runs.
			long nextCheck = messagesLocalTimestamp + CHECK_FREQUENCY;

			// Example: a last check at 1,000,000 ms gives nextCheck 87,400,000, so a call at
			// 50,000,000 does nothing and one at 90,000,000 starts a task.
			if(nextCheck < System.currentTimeMillis()) {
				ASyncTaskHelper.executeInParallell(new GetMessage(context, preferences));
			}
		}
	}

	private GetMessage(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
	}

	@Override
	protected Void doInBackground(Void... params) {
		getNewMessages();
		return null;
	}

	private synchronized void getNewMessages() {
		SendHttp sendHttp = SendHttp.getInstance(context);
		
		// The clock offset is fetched first on every run, and a failure there does not stop the
		// remaining steps.
		syncClockWithServer(context, sendHttp);
		
		try {
			final HttpResponse httpResponse = sendHttp.sendGetParametersBodyWithLogin("https://api.notes-sync.example/api2/notes/checksyncserverpulse", null, null);

			final HttpEntity entity = httpResponse.getEntity();

			if(entity != null) {

				int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
				switch(responseStatusCode) {
				case HttpStatus.SC_OK:		
					// The pulse reply body is a plain number; a non-numeric body throws
					// NumberFormatException, caught below, and leaves the preferences untouched.
					long newCookieRefreshDate = Long.valueOf(EntityUtils.toString(entity, HTTP.UTF_8));
					Editor editor = preferences.edit();
					long oldCookieRefreshDate = preferences.getLong("talvevexCookieRefreshDate", 0);

					// A new refresh date clears both premium warning flags so those warnings can
					// appear again; an unchanged date writes nothing.
					if(oldCookieRefreshDate != newCookieRefreshDate) {
						editor.putLong("talvevexCookieRefreshDate", newCookieRefreshDate);
						editor.remove("warnedPremiumWillExpire");
						editor.remove("warnedPremiumExpired");
						editor.commit();
					}
					break;
				}
				//Fail silently, we'll just try again later

				entity.consumeContent();				

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LoginException e) {
			//not logged in: reset the cookie refresh date
			Editor editor = preferences.edit();
			editor.putLong("talvevexCookieRefreshDate", 0);
			editor.commit();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// The stored lastModification value is sent as the order_id. The lookup runs only while no
		// lastBackuptime is saved, so it stops once getData stores a nonzero timestamp.
		final String lastModification = preferences.getString("lastModification", null);
		boolean lastModificationTimestampNotUpdated = preferences.getString("lastBackuptime", null) == null;

		if((lastModification != null) && lastModificationTimestampNotUpdated) {
			//If we have local data but have not updated last modified, fetch that timestamp
			getData(sendHttp, lastModification);
		}
		
		
		try {
			
			final String version = getVersionName(context);
			// The server cursor defaults to 0 on the first run, asking for all messages.
			long messagesTimestamp = preferences.getLong("messagesTimestamp", 0);

			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(3);
			params.add(new BasicNameValuePair("timestamp", String.valueOf(messagesTimestamp)));
			params.add(new BasicNameValuePair("os", OS_ANDROID));
			params.add(new BasicNameValuePair("app_version", version));

			final HttpResponse httpResponse = sendHttp.sendGetParametersBody("https://api.notes-sync.example/api2/notes/getmessages", null, params);
			final int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			final HttpEntity entity = httpResponse.getEntity();				

			switch (responseStatusCode) {
			case HttpStatus.SC_OK:
				if(entity == null) {
					Log.e(TAG, "HttpEntity was null! Aborting!");
					return;
				}
				String result = EntityUtils.toString(entity, HTTP.UTF_8);
				entity.consumeContent();

				Editor editor = preferences.edit();
				// The throttle timestamp is written as soon as a 200 body arrives, before parsing,
				// so a malformed reply still counts as a completed check.
				editor.putLong("messagesLocalTimestamp", System.currentTimeMillis());
				editor.commit();				

				// An empty body means there is nothing to process.
				if(result != null && !result.equals("")) {
					final JSONObject messageJson;
					try {
						messageJson = new JSONObject(result);

						if(!messageJson.isNull("messages")) {
							final JSONArray messages = messageJson.getJSONArray("messages");

							final DBoperations db = DBoperations.getInstance(context);

							// Each message needs "created" and "type", while "message" and "url"
							// may be null. A missing required field throws JSONException and ends
							// the loop, with earlier messages already handled.
							for(int i = 0, size = messages.length(); i < size; i++) {
								final JSONObject message = messages.getJSONObject(i);

								final long created = message.getLong("created");
								final int type = message.getInt("type");

								String messageText = null;
								if(!message.isNull("message")) {
									messageText = message.getString("message");
								}
								String urlString = null;
								if(!message.isNull("url")) {
									urlString = message.getString("url");
								}

								if(type==MESSAGE_TYPE_DIALOG
										||type==MESSAGE_TYPE_UPDATE
										||type==MESSAGE_TYPE_WEB_VIEW) {
									db.addMessage(created, type, messageText, urlString);
								} else if(type==MESSAGE_TYPE_NOTIFICATION) {
									showMessageNotification(context, messageText);
								}
							}
						}
						
						// The cursor advances only after every message was processed, so a failure
						// partway makes the next request ask from the old timestamp again.
						if(!messageJson.isNull("timestamp")) {
							final long timestamp = messageJson.getLong("timestamp");
							editor.putLong("messagesTimestamp", timestamp);	
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(TAG, "Failed to interpret message response as json: " + result);
					}						
				}
				break;
			case HttpStatus.SC_BAD_REQUEST:
				Log.e(TAG, "SC_BAD_REQUEST");
				SendHttp.printEntity(entity, responseStatusCode);
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
				SendHttp.printEntity(entity, responseStatusCode);	
				break;
			default:
				Log.e(TAG, "Unexpected statuscode: " + responseStatusCode);
				SendHttp.printEntity(entity, responseStatusCode);
				break;
			}

		} catch (IOException e) {
			Log.e(TAG, "IOException");
			e.printStackTrace();
			// Removing the throttle timestamp makes it read as 0, so the next non-forced
			// getMessages call retries at once instead of waiting a day.
			Editor editor = preferences.edit();
			editor.remove("messagesLocalTimestamp");
			editor.commit();

		} catch (NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores server time minus local time in the preferences and the database; a server reporting
	 * 1,000,500 ms at local time 1,000,000 gives +500. Non-200 replies and unparseable bodies
	 * leave the previous offset in place.
	 */
	private void syncClockWithServer(Context context, SendHttp sendHttp) {
		try {
			final HttpResponse httpResponse = sendHttp.sendGetParametersBody("https://api.notes-sync.example/time", null, null);

			final HttpEntity entity = httpResponse.getEntity();

			if(entity != null) {

				int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
				switch(responseStatusCode) {
				case HttpStatus.SC_OK:		
					long serverTime = Long.valueOf(EntityUtils.toString(entity, HTTP.UTF_8));
					long timeDiff = serverTime - System.currentTimeMillis();
					Editor editor = preferences.edit();
					editor.putLong("server_time_diff", timeDiff);
					editor.commit();
					
					DBoperations db = DBoperations.getInstance(context);
					db.setServerTimeDiff(timeDiff);
					break;
				}
				//Fail silently, we'll just try again later

				entity.consumeContent();				

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for the backup time of the given order. A reply of "0" means none, so
	 * lastBackuptime stays unset and the lookup repeats on later runs.
	 */
	private void getData(SendHttp sendHttp, String orderId) {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
		params.add(new BasicNameValuePair("order_id", orderId));

		try {
			final HttpResponse httpResponse = sendHttp.sendGetParametersBody("https://api.notes-sync.example/api2/notes/order", null, params);
			final int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			final HttpEntity entity = httpResponse.getEntity();

			switch (responseStatusCode) {
			case HttpStatus.SC_OK:
				if(entity == null) {
					Log.e(TAG, "HttpEntity was null! Aborting!");
					return;
				} else {		
					final String timestamp = EntityUtils.toString(entity, HTTP.UTF_8);
					entity.consumeContent();					

					if(!"0".equals(timestamp)) { //don't override if server has no new timestamp
						final Editor editor = preferences.edit();
						editor.putString("lastBackuptime", timestamp);
						editor.commit();
					}
				}

				return;
			default:
				Log.e(TAG, "Unexpected statuscode: " + responseStatusCode);
				SendHttp.printEntity(entity, responseStatusCode);
				return;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Version name of this app's own package, sent with the message request; a
	 * NameNotFoundException skips that request.
	 */
	private String getVersionName(Context context) throws NameNotFoundException {		
		final ComponentName comp = new ComponentName(context, GetMessage.class);
		final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		return packageInfo.versionName;
	}

	private void showMessageNotification(Context context, String message) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent notificationIntent = new Intent(context, FolderActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A random request code keeps each PendingIntent distinct, and FLAG_ONE_SHOT lets it fire
		// only once.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		final String title = "MESSAGE PLOX";

		Notification notification = notificationBuilder
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentText(message)
				.build();

		// The fixed id 1 means a newer message notification replaces an earlier one that is still
		// shown.
		notificationManager.notify(1, notification);
	}
}
