/*
 * Fetches the collaborators of one note, identified by its created timestamp, on a background
 * thread and formats them into a display string. The owner is wrapped in <b> tags and the current
 * account is replaced with the localized "you". doInBackground records the fetch time, then maps
 * HTTP and exception outcomes to the status field. onPostExecute stores the text in the share
 * table only on success, then always opens the collaboration dialog.
 */
package talvevex.talvevexNotesADC.serversync;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import talvevex.talvevexNotesADC.NotesTracker;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.note.NoteActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCollaboratorsAsynctask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "GetCollaboratorsAsynctask";
	final NoteActivity parent;
	final long created;
    final String userAccountName;

    String collaboratedText;
	/**
	 * 0 means success, 2 means a server, parse or SSL error, 3 a network error, 4 HTTP 401 and 5 a
	 * LoginException.
	 */
	int status;

	/**
	 * Static, so every instance shares these; each run overwrites them at its start.
	 */
	public static long lastGet; // time of the last fetch
	public static long lastGetNote; // which note was lastGet for?

	/**
	 * In milliseconds (10 seconds). Nothing here reads it or lastGet; any throttling is left to
	 * callers.
	 */
	public static final long MIN_WAIT_BETWEEN_GETS = 10000;

	public GetCollaboratorsAsynctask(NoteActivity parent, long created, String userAccountName) {
		this.parent = parent;
		this.created = created;
        this.userAccountName = userAccountName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Set before the request, so failed fetches also count as the last get.
        lastGet = System.currentTimeMillis();
        lastGetNote = created;

        try {
            collaboratedText = getCollaboratorsString();
        } catch (ParseException e) {
            status = 2;
            e.printStackTrace();
            NotesTracker.trackException(parent, e);
        } catch (SSLPeerUnverifiedException e) {
            status = 2;
            e.printStackTrace();
            NotesTracker.trackException(parent, e);
        } catch (IOException e) {
            status = 3;
            e.printStackTrace();
            NotesTracker.trackException(parent, e);
        } catch (LoginException e) {
            status = 5;
            e.printStackTrace();
            NotesTracker.trackException(parent, e);
        } catch (JSONException e) {
            status = 2;
            e.printStackTrace();
            NotesTracker.trackException(parent, e);
        }

        return null;
    }

    private String getCollaboratorsString() throws ParseException, IOException, LoginException, JSONException {
        List<BasicNameValuePair> postVariables = new ArrayList<BasicNameValuePair>();
        // The server identifies the note by its created timestamp sent as a string.
        postVariables.add(new BasicNameValuePair("created", String.valueOf(created)));

        HttpResponse response = SendHttp.getInstance(
                parent)
                .sendPostParametersBodyWithLogin(
                        "https://api.sync-service.example/api2/notes/getnotecollaborators",
                        null, postVariables);


        int statusCode = response.getStatusLine().getStatusCode();

        HttpEntity entity = response.getEntity();

        // Only HTTP 200 yields text; 401 and every other code log the body and return null with
        // their status.
        switch (statusCode) {
            case HttpStatus.SC_OK:
                if (entity == null) {
                    Log.e(TAG, "HttpEntity was null! Aborting!");
                    status = 2;
                    return null;
                }

                // ensure responseEntity is read fully
                String responseString = EntityUtils.toString(entity, "UTF-8");
                entity.consumeContent();
                // Status is set to 0 before parsing; if parsing throws JSONException,
                // doInBackground resets it to 2.
                status = 0;

                return parseCollaborateString(responseString);
            case HttpStatus.SC_UNAUTHORIZED:

                Log.e(TAG, "SC_UNAUTHORIZED");
                SendHttp.printEntity(entity, statusCode);

                status = 4;
                return null;

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");
                SendHttp.printEntity(entity, statusCode);

                status = 2;
                return null;

            default:
                Log.e(TAG, "Unexpected statuscode: " + statusCode);
                SendHttp.printEntity(entity, statusCode);

                status = 2;
                return null;
        }
    }

    /**
     * Builds the collaborator list; the owner is shown in bold and the
     * current user as "you".
     */
    private String parseCollaborateString(String responseString) throws JSONException {
        StringBuilder collaboratorsString = new StringBuilder();

        JSONArray result = new JSONArray(responseString);



        collaboratorsString.append(parent.getString(R.string.collaborating_with_part1) + " ");

        int len = result.length();

        int i = 0;
        // A one-element array means only the owner is in it, so a waiting message replaces the
        // prefix built above.
        if (len == 1) {
            // only owner
            return parent.getString(R.string.waiting_for_collaborators);
        }

        // For [{u:"userA", el:24}, {u:"userB", el:0}] with userAccountName "USERB", the result is
        // the prefix followed by "<b>userA</b>, you". An empty array skips the loop and returns
        // the prefix alone.
        for (; i < len; i++) {
            JSONObject collaborate = result.getJSONObject(i);
            String username = collaborate.getString(ApiConst.COLLABORATION_USER);
            int editLevel  = collaborate.getInt(ApiConst.COLLABORATION_EDIT_LEVEL);

            // The match ignores case, so account names differing only in case are still shown as
            // "you".
            if (username.equalsIgnoreCase(userAccountName)) {
                // the current user is shown as "you"
                username = parent.getString(R.string.you);
            }

            // owner edit level
            if (editLevel == 24) {
                username = "<b>" + username + "</b>";
            }

            // A separator goes before every entry except the first.
            if (i != 0) {
                collaboratorsString.append(", ");
            }
            collaboratorsString.append(username);
        }

        return collaboratorsString.toString();
    }

    @Override
    protected void onPostExecute(Void result) {

        // Only a successful fetch with text updates the stored share; the dialog below receives
        // null on failure.
        if (status == 0 && collaboratedText != null) {
            DBoperations.getInstance(parent).updateShare(created, null, null, null, collaboratedText);
        }
        // also updates if failed
        parent.showCollaborationDialog(collaboratedText);
    }


}
