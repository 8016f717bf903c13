/*
 * Wraps one Facebook SDK session for the purchase screen, keeping the token and its expiry in the
 * app's default shared preferences. The constructor restores any stored token to set the logged-in
 * flag. login either keeps a valid session or opens the authorize dialog, and the dialog only
 * finishes once the activity forwards its result through onActivityResult. On success the token
 * and expiry are written back to preferences. Feed posts and the id and name lookups all go
 * through the same Facebook object, and logout clears the token, expiry and cached name.
 */
package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import talvevex.talvevexNotesADC.purchase.PurchaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String TAG = "FacebookHelper";
	/**
	 * Preference keys; EXPIRES_IN holds the absolute expiry time in milliseconds taken from
	 * getAccessExpires, which is why it is compared with System.currentTimeMillis.
	 */
	private static final String TOKEN = "token";
	private static final String NAME = "name";
	private static final String EXPIRES_IN = "expiresin";
	
	final PurchaseActivity parent;
	final Facebook facebook = new Facebook(FACEBOOK_APP_ID);
	
	final Context applicationContext;
	
	final SharedPreferences sharedPreferences;
	
	/**
	 * Set only by checkForStoredLogin and logout, so isLoggedIn reflects the state at construction
	 * or after logout, not a later login.
	 */
	boolean loggedIn = false;
	
	String accessToken;
	String expiresIn;
	
	
	public FacebookHelper(PurchaseActivity parent) {
		this.parent = parent;
		applicationContext = parent.getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		checkForStoredLogin();
	}
	
	/**
	 * Only the token is handed to the SDK here; the stored expiry is checked by hand, e.g. stored
	 * 1000 and now 2000 gives false, otherwise the SDK's own session check decides.
	 */
	private void checkForStoredLogin() {
		accessToken = sharedPreferences.getString(TOKEN, null);        
		
        if(accessToken != null) {
        	Log.d(TAG, "might already be logged in!");
        	
            expiresIn = sharedPreferences.getString(EXPIRES_IN, null);
            
    		facebook.setAccessToken(accessToken);
        	if (Long.valueOf(expiresIn) < System.currentTimeMillis()) {
        		loggedIn = false;
        	}
        	else {
        		loggedIn = facebook.isSessionValid();        
        	}
        }
	}
	
	/**
	 * Must be called from the host activity's onActivityResult, or the authorize dialog never
	 * reaches onComplete and nothing is saved.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Starts the Facebook authorization unless a valid session exists and
	 * overridePreviousLogin is false. Returns true if the existing session was kept.
	 */
	public boolean login(Activity activity, boolean overridePreviousLogin) {
		// Stays true unless the authorize dialog is started below.
		boolean alreadyLoggedIn = true;
		
		SharedPreferences sharedPreferences =
    		    PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Reloaded on every call so a token saved by an earlier onComplete is used even though
        // this helper was built before it.
        accessToken = sharedPreferences.getString(TOKEN, null);        
        expiresIn = sharedPreferences.getString(EXPIRES_IN, null);
        
        Log.d(TAG, "expiresIn: " + expiresIn);
        Log.d(TAG, "accessToken set: " + (accessToken != null));
        
		facebook.setAccessToken(accessToken);
		// A missing expiry is passed as 0.
		facebook.setAccessExpires(expiresIn == null ? 0 : Long.valueOf(expiresIn));
				
		boolean sessionValid = facebook.isSessionValid();
	
		Log.d(TAG, "sessionValid: " + sessionValid);
		
		// overridePreviousLogin forces a fresh dialog even when the stored session is still valid.
		if (!sessionValid || overridePreviousLogin) {
			facebook.authorize(activity, new String[]{"publish_stream"}, new Facebook.DialogListener() {
				
		        @Override
		        public void onComplete(Bundle values) {
		        	// These locals shadow the fields, so only preferences are updated; the
		        	// bundle's expires_in is logged, while the stored value is the SDK's absolute
		        	// expiry.
		        	String expiresIn = values.getString("expires_in");
		        	String accessToken = values.getString("access_token");
		        	long accessExpires = facebook.getAccessExpires();
		        	Log.d(TAG, "expiresIn 1: " + expiresIn);
		        	Log.d(TAG, "expiresIn 2: " + accessExpires);
		        	Log.d(TAG, "expiresIn 3: " + (accessExpires - System.currentTimeMillis()));
		        	Log.d(TAG, "accessToken set: " + (accessToken != null));
		        	
		        	SharedPreferences.Editor sharedPref = sharedPreferences.edit();
		        	sharedPref.putString(TOKEN, accessToken);
		        	sharedPref.putString(EXPIRES_IN, String.valueOf(accessExpires));
		        	// commit writes synchronously, so the next login call reads the new token.
		        	sharedPref.commit();
		        }
		
		        @Override
		        public void onFacebookError(FacebookError error) {
		            Log.d(TAG, "onFacebookError: " + error.getMessage());
		        }
		
		        @Override
		        public void onError(DialogError e) {
		            Log.d(TAG, "onError");
		        }
		
		        @Override
		        public void onCancel() {            
		        }
			});
			alreadyLoggedIn = false;
		}
		else {		
			Log.e(TAG, "wtf already logged in");
		}
		
		return alreadyLoggedIn;
	}
	
	/**
	 * Posts only when the session is valid, otherwise does nothing; every failure is logged, not
	 * thrown, and success means the response JSON has a non-null "id".
	 */
	public void fbImageSubmit(String imageurl, String caption,
            String description, String name, String linkurl) {
    	
		if(facebook != null) {
			if(facebook.isSessionValid()) {
				
				Bundle params = new Bundle();
				params.putString("picture", imageurl);
				params.putString("caption", caption);
				params.putString("description", description);
				params.putString("name", name);
				params.putString("link", linkurl);
				try {
					String strRet = facebook.request("me/feed", params, "POST");
					
					try {
						if(!Util.parseJson(strRet).isNull("id")) {
							Log.i("Facebook", "Image link submitted.");
						}
						else { Log.e("Facebook", "Error: " + strRet); }
					} catch (FacebookError e) { Log.e("Facebook", "Error: " + e.getMessage()); }
					
				} catch (Exception e) { Log.e("Facebook", "Error: " + e.getMessage()); }
				
			}
		}
    }
	
	/**
	 * Throws JSONException when the "me" response has no numeric "id", e.g. an error reply.
	 */
	public long getFacebookId() throws JSONException, MalformedURLException, IOException {
		String request = facebook.request("me");		
		Log.d(TAG, "request: " + request);
		JSONObject jsonObject = new JSONObject(request);
		return jsonObject.getLong("id");
	}
	
	/**
	 * The cached name is removed too, so getName fetches it again for the next account.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
			facebook.logout(context);
			loggedIn = false;
			accessToken = null;
			SharedPreferences.Editor sharedPref = sharedPreferences.edit();
        	sharedPref.remove(TOKEN);
        	sharedPref.remove(EXPIRES_IN);
        	sharedPref.remove(NAME);
        	sharedPref.commit();
	}
	
	/**
	 * Serves the name from preferences, and on a miss requests /me and caches the "name" field;
	 * any of the three exceptions yields null and leaves the cache empty.
	 */
	public String getName() {
		String name;
		try {
			name = sharedPreferences.getString(NAME, null);
			if (name == null) {
				JSONObject jsonObject = new JSONObject(facebook.request("/me"));
				SharedPreferences.Editor sharedPref = sharedPreferences.edit();
		    	sharedPref.putString(NAME, jsonObject.getString("name"));
		    	sharedPref.commit();
		    	name = jsonObject.getString("name");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}	    	    
    	
    	return name;
	}
	
	
}
