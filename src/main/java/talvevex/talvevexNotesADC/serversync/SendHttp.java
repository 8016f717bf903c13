/*
 * Keeps one process-wide HTTP client for talking to the sync server and carries its session across
 * restarts. saveLoginCookie copies the server's user_credentials cookie into preferences after a
 * login or registration, and login rebuilds that cookie in the client's store from those
 * preferences. The send methods rewrite every URL onto the configured server, add headers, and put
 * parameters in a UTF-8 form body (POST) or the query string (GET). The WithLogin variants first
 * make sure the cookie is loaded and throw LoginException otherwise. Every variant rebuilds the
 * client and retries once after a NullPointerException.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.List;

import talvevex.talvevexNotesADC.BuildConfig;
import talvevex.talvevexNotesADC.NotesActivity;
import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.common.StringPair;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SendHttp {
	protected static final String TAG = "SendHttp";
	/**
	 * Shared by every caller and replaced whole by initHttpClient on a reset, which also throws
	 * away its cookie store.
	 */
	private DefaultHttpClient httpClient;
	private Context context;
	private static SendHttp instance;
	public static final String COOKIE_NAME = "user_credentials";
	/**
	 * True once a user_credentials cookie has been placed into the current store by login or found
	 * there by saveLoginCookie; the WithLogin methods call login only while it is false.
	 */
	private boolean loggedIn = false;
	/**
	 * Both values are in milliseconds: 15 s to connect and 15 s of socket silence while reading.
	 */
	private static final int SOCKET_TIMEOUT = 15000; 
	private static final int CONNECTION_TIMEOUT = 15000;
    
    private SendHttp(Context context){
    	this.context = context;
    	initHttpClient();
    }

	/**
	 * Synchronized so that concurrent first calls build only one client; only the application
	 * context is kept, so the static instance holds no activity.
	 */
	public synchronized static SendHttp getInstance(Context context) {
		if(instance == null){
			instance = new SendHttp(context.getApplicationContext());
		} else if(instance.context==null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}
	
	private void resetConnection(boolean login) {
		// A fresh client starts with an empty cookie store, so login copies the saved session
		// cookie back into it.
		initHttpClient();
		login();
	}
	
	private void initHttpClient(){
		BasicHttpParams params = new BasicHttpParams();

		// The user agent is the app name, a slash and the version name.
		params.setParameter("http.useragent", 
				context.getString(R.string.talvevex_notes) 
				+"/"+NotesActivity.getVersionName(context, SendHttp.class));

		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		// Create and initialize scheme registry   
		SchemeRegistry schemeRegistry = new SchemeRegistry(); 
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}
	
    /**
     * Restores the session from the preferences that saveLoginCookie wrote, without contacting the
     * server; it returns false only when no cookie value was saved.
     */
    public boolean login(){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String cookieValue = preferences.getString("talvevexCookieValue", null);
    	if(cookieValue==null){
    		Log.w(TAG, "login FAILED, cookieValue was null!");
    		return false;
    	}
    	int cookieVersion = preferences.getInt("talvevexCookieVersion", 0);
    	String cookieDomain = preferences.getString("talvevexCookieDomain", null);
    	String cookiePath = preferences.getString("talvevexCookiePath", null);
    	String cookieExpiryDateString = preferences.getString("talvevexCookieExpiryDate", null);

        CookieStore cookieStore = httpClient.getCookieStore();
        if(cookieStore==null){
        	cookieStore = new BasicCookieStore();
        	httpClient.setCookieStore(cookieStore);
        }
        BasicClientCookie clientCookie = new BasicClientCookie(COOKIE_NAME, cookieValue);
        clientCookie.setVersion(cookieVersion);
        clientCookie.setDomain(cookieDomain);
        try {
			// The saved text comes from Date.toGMTString and is parsed back by the deprecated
			// Date(String) constructor; if that throws, the cookie gets no expiry date.
			clientCookie.setExpiryDate(new Date(cookieExpiryDateString));
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse cookie expiration date. Please review manually!");
			clientCookie.setExpiryDate(null);
		}
        clientCookie.setPath(cookiePath);
        cookieStore.addCookie(clientCookie);
        loggedIn = true;
        return true;
    }
    
    /**
     * Clears only the in-memory cookies while the saved preferences stay, so the next WithLogin
     * call sees loggedIn false and login loads the same cookie again.
     */
    public void logout(){
    	CookieStore cookieStore = httpClient.getCookieStore();
    	cookieStore.clear();
    	loggedIn = false;
    }
    
    /**
     * Persists the first cookie named COOKIE_NAME from the current store into preferences, field
     * by field, and sets loggedIn to match the result.
     */
    public boolean saveLoginCookie(){
    	if(httpClient==null){
    		Log.w(TAG, "saveLoginCookie failed, httpClient was null!");
    		loggedIn = false;
    		return false;
    	}
    	CookieStore cookieStore = httpClient.getCookieStore();
    	if(cookieStore==null){
    		Log.w(TAG, "saveLoginCookie failed, cookieStore was null!");
    		loggedIn = false;
    		return false;
    	}
    	List<Cookie> cookies = cookieStore.getCookies();
    	for(Cookie cookie : cookies){
    		if(SendHttp.COOKIE_NAME.equals(cookie.getName())){
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    			editor.putString("talvevexCookieValue", cookie.getValue());
    			editor.putInt("talvevexCookieVersion", cookie.getVersion());
    			editor.putString("talvevexCookieDomain", cookie.getDomain());
    			editor.putString("talvevexCookiePath", cookie.getPath());
    			// A cookie without an expiry is saved with a null date string.
    			editor.putString("talvevexCookieExpiryDate", cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().toGMTString());
    			editor.commit();
    			loggedIn = true;
    			return true;
    		}
    	}
    	Log.e(TAG, "saveLoginCookie failed, cookie not found!");
    	loggedIn = false;
    	return false;
    }
    
    public HttpResponse sendPostParametersBodyWithLogin(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException, LoginException {
    	// login is attempted only when no session is loaded; LoginException is thrown before
    	// sending only when no cookie value was saved.
    	if(!loggedIn && !login()){
    		Log.e(TAG, "NOT LOGGED IN! RETURNING NULL!");
    		throw new LoginException();
    	}
    	try {
    		return sendPost(url, headers, params);
    	} catch (NullPointerException e){
    		// After a NullPointerException the client is rebuilt, the cookie restored and the
    		// request sent once more; a second failure propagates to the caller.
    		Log.e(TAG, "sendPostParametersBodyWithLogin gave nullpointer, rebooting connection!");
    		e.printStackTrace();
    		resetConnection(true);
    		Log.e(TAG, "Connection reset completed");
    		return sendPost(url, headers, params);
    	}
    }
    
    /**
     * Has no login check, yet its retry path also reloads any saved cookie through
     * resetConnection.
     */
    public HttpResponse sendPostParametersBody(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException {
    	try {
    		return sendPost(url, headers, params);
    	} catch (NullPointerException e){
    		Log.e(TAG, "sendPostParametersBody gave nullpointer, rebooting connection!");
    		e.printStackTrace();
    		resetConnection(false);
    		return sendPost(url, headers, params);
    	}
    }
    
    /**
     * Headers are added in list order; null params send no body, otherwise they are form-encoded
     * as UTF-8.
     */
    private HttpResponse sendPost(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException{
    	url = rebase(context, url);
    	HttpPost httpPost = new HttpPost(url);
		if(headers!=null){
			for(int i=0; i<headers.size(); i++){
				StringPair header = headers.get(i);
				httpPost.addHeader(header.getKey(), header.getValue());
			}
		}
		if(params!=null){
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		
        // The caller must consume the response entity to free the pooled connection.
        return httpClient.execute(httpPost);
    }
    
    /**
     * Same login check and single retry as the POST variant, but the parameters go into the query
     * string.
     */
    public HttpResponse sendGetParametersBodyWithLogin(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException, LoginException {
    	if(!loggedIn && !login()){
    		Log.e(TAG, "NOT LOGGED IN! RETURNING NULL!");
    		throw new LoginException();
    	}
    	try {
    		return sendGet(url, headers, params);
    	} catch(NullPointerException e){
    		Log.e(TAG, "sendGetParametersBodyWithLogin gave nullpointer, rebooting connection!");
    		e.printStackTrace();
    		resetConnection(true);
    		return sendGet(url, headers, params);
    	}
    }
    
    public HttpResponse sendGetParametersBody(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException {
    	try {
    		return sendGet(url, headers, params);
    	} catch(NullPointerException e){
    		Log.e(TAG, "sendGetParametersBody gave nullpointer, rebooting connection!");
    		e.printStackTrace();
    		resetConnection(true);
    		return sendGet(url, headers, params);
    	}
    }
    
    private HttpResponse sendGet(String url, List<StringPair> headers, List<BasicNameValuePair> params) throws IOException {
		url = rebase(context, url);
		if(params!=null){
			// Adds '?' unless the URL already ends with one, then appends the encoded pairs: path
			// /a with params x=1 and y=2 becomes /a?x=1&y=2.
			url = url.endsWith("?")? url : url+"?";
			url = url+URLEncodedUtils.format(params, "UTF-8");
		}
    	HttpGet httpGet = new HttpGet(url);
		if(headers!=null){
			for(int i=0; i<headers.size(); i++){
				StringPair header = headers.get(i);
				httpGet.addHeader(header.getKey(), header.getValue());
			}
		}
        return httpClient.execute(httpGet);
    }
    
    /**
     * The url's path and query on the server the setting "serverUrl" names, else on BuildConfig.SERVER_URL.
     */
    public static String rebase(Context context, String url) {
    	URI uri = URI.create(url);
    	String base = PreferenceManager.getDefaultSharedPreferences(context).getString("serverUrl", BuildConfig.SERVER_URL);
    	// Example: an input whose path is /a/b and whose query is c=1 becomes base + "/a/b?c=1";
    	// the input's scheme, host and port are dropped, and base is joined as is, with no slash
    	// added or removed.
    	return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
    
    /**
     * Logs the response body at error level and consumes it; it returns the body text, or null
     * when the entity is null or reading it fails.
     */
    public static String printEntity(HttpEntity entity, int statusCode){
    	if(entity==null){
    		Log.e(TAG, "HttpEntity was null! Aborting!");
    		return null;
    	}
    	try {
			String responseString = EntityUtils.toString(entity, "UTF-8");
			Log.e(TAG, "response: "+responseString);
			entity.consumeContent();
			return responseString;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }

}
