package talvevex.talvevexNotesADC.serversync;

import android.app.Activity;
import android.content.Intent;

public class ServerCommunicationState {
	static final String TAG="ServerCommunicationState";
	//true by default since the server and connection are 
	//assumed to be fine unless the opposite is proven;
	//a change is broadcast by serverAvailable/serverNotAvailable
	private static boolean serverIsAvailable = true;
	
	public static final String BROADCAST_SERVER_STATUS = "server_status";
	public static final String BROADCAST_SERVER_STATUS_EXTRA_IS_UP = "status";

	private static void setServerAvailable(boolean available) {
		serverIsAvailable = available;
	}
	
	/**
	 * Should be used to check whether server is available, for example to know if 
	 * pinging it makes sense or not. 
	 * @return true whether there is a valid connection to the server, false if not.
	 */
	public static boolean isServerAvailable(){
		return serverIsAvailable;
	}
	
	public static synchronized void serverNotAvailable(Activity activity) {
		if(isServerAvailable()){
			Intent intent = new Intent(BROADCAST_SERVER_STATUS);
			intent.putExtra(BROADCAST_SERVER_STATUS_EXTRA_IS_UP, false);
			activity.sendBroadcast(intent);
		}
		ServerCommunicationState.setServerAvailable(false);
	}
	
	public static synchronized void serverAvailable(Activity activity) {
		if(!isServerAvailable()){
			Intent intent = new Intent(BROADCAST_SERVER_STATUS);
			intent.putExtra(BROADCAST_SERVER_STATUS_EXTRA_IS_UP, true);
			activity.sendBroadcast(intent);
		}
		ServerCommunicationState.setServerAvailable(true);
	}
	
}
