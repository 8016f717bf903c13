/*
 * Fetches the number of invites from the server with a logged-in POST and wraps the HTTP status
 * code and body in a Response. Only a 200 reply with a body carries text; other codes are logged
 * and return a null body, and an IOException yields the sentinel STATUS_NETWORK_ERROR.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetInvitesDone {
	protected static final String TAG = "GetInvitesDone";
	
	/**
	 * Sentinel far outside the range of HTTP status codes, so callers can tell a failed connection
	 * apart from any server reply.
	 */
	public static final int STATUS_NETWORK_ERROR = 1213313;
	
	public GetInvitesDone() {
		
	}
	
	public Response getInvitesNumber(Context context) throws LoginException {
		try {
			final HttpResponse httpResponse = SendHttp.getInstance(context).sendPostParametersBodyWithLogin("https://api.notes-sync.example/api2/notes/getinvitesnumber", null, null);
			
			final int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
			
			final HttpEntity entity = httpResponse.getEntity();

			switch (responseStatusCode) {
			case HttpStatus.SC_OK:
				if(entity == null) {
					Log.e(TAG, "HttpEntity was null! Aborting!");
					return new Response(responseStatusCode, null);
				} else {
					final String responseString = EntityUtils.toString(entity, HTTP.UTF_8);
					// The body is read into a UTF-8 string before consumeContent releases the
					// stream.
					entity.consumeContent();
					
					return new Response(responseStatusCode, responseString);
				}

			case HttpStatus.SC_UNAUTHORIZED:
				Log.e(TAG, "SC_UNAUTHORIZED");

				SendHttp.printEntity(entity, responseStatusCode);
				return new Response(responseStatusCode, null);

			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				Log.e(TAG, "SC_INTERNAL_SERVER_ERROR");

				SendHttp.printEntity(entity, responseStatusCode);
				return new Response(responseStatusCode, null);

			default:
				Log.e(TAG, "Unexpected statuscode: " + responseStatusCode);
				SendHttp.printEntity(entity, responseStatusCode);
				
				return new Response(responseStatusCode, null);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new Response(STATUS_NETWORK_ERROR, null);
	}

	/**
	 * Inner non-static class, so a Response can only be created through a GetInvitesDone instance.
	 */
	public class Response {
		public final int statuscode;
		public final String response;
		
		public Response(int statuscode, String response) {
			this.statuscode = statuscode;
			this.response = response;
		}
		
	}
}
