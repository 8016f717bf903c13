/*
 * Receives a broadcast and calls GetMessage.getMessages with the context and true.
 */
package talvevex.talvevexNotesADC.serversync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncTimeReceiver extends BroadcastReceiver {

	protected static final String TAG = "SyncTimeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GetMessage.getMessages(context, true);
	}

}
