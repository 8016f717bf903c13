/*
 * Displays stored server messages one after another as dialogs. showMessages reads every row from
 * the database cursor into Message objects, linkifying their text, and closes the cursor once all
 * rows are copied. show builds an AlertDialog for the current index. When that dialog is
 * dismissed, DismissListener deletes the row and starts a fresh ShowMessages over the same list at
 * the next index, so one dialog is open at a time until the list runs out.
 */
package talvevex.talvevexNotesADC.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.serversync.GetMessage;

public class ShowMessages {
	protected static final String TAG = "ShowMessages";
	ArrayList<Message> messageList;
	int currentMessageIndex;
	Activity activity;
	DBoperations dbOperations;
	boolean webviewError = false;
	
	/**
	 * Reads the columns by position: 0 timestamp, 1 type, 2 text, 3 url. currentMessageIndex
	 * starts at zero.
	 */
	private ShowMessages(Activity activity, DBoperations dbOperations, Cursor messageCursor) {
		this.dbOperations = dbOperations;
		
		ArrayList<Message> messageList = new ArrayList<Message>();
		
		while(messageCursor.moveToNext()) {
			CharSequence message = messageCursor.getString(2);
			
			if(message != null) {
				//Linkify (make URLs clickable) 
				SpannableString s = new SpannableString(message);
			    
			    // Turns web addresses, phone numbers and email addresses in the text into
			    // clickable spans; the leading 0 only starts the OR of the flags.
			    Linkify.addLinks(s, 
			    		0 
			    		| Linkify.WEB_URLS 
			    		| Linkify.PHONE_NUMBERS
			    		| Linkify.EMAIL_ADDRESSES);
			    
			    message = s;
			}
			
			Message m = new Message(
					messageCursor.getLong(0), 
					messageCursor.getInt(1),
					message,
					messageCursor.getString(3)
				);
			
			messageList.add(m);
		}
		
		this.activity = activity;
		this.messageList = messageList;
	}
	
	/**
	 * Used for each later dialog in the chain, sharing the list that was already built.
	 */
	private ShowMessages(Activity activity, DBoperations dbOperations, 
			ArrayList<Message> messageList, int currentMessageIndex) 
	{
		this.dbOperations = dbOperations;
		this.activity = activity;
		this.messageList = messageList;
		this.currentMessageIndex = currentMessageIndex;
	}

	private void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String title = activity.getString(R.string.message);
		// Example: the first of three messages gets the title text followed by " 1(3):", while a
		// single message gets just a colon.
		if(messageList.size() > 1) {
			String counter = (currentMessageIndex+1) 
					+ "(" + messageList.size() + ")";
			
			title = title + " " + counter + ":";
		} else
			title = title + ":";
				
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		
		int type = messageList.get(currentMessageIndex).type;
		CharSequence message = messageList.get(currentMessageIndex).message;
		String url = messageList.get(currentMessageIndex).url;
		
		// Types 1 and 4 show text and type 3 shows a web page. Any other row is deleted without a
		// dialog, and the chain goes on with the next message.
		if((type == GetMessage.MESSAGE_TYPE_DIALOG || type == GetMessage.MESSAGE_TYPE_UPDATE) && message != null) {
			builder.setMessage(message);
		} else if(type == GetMessage.MESSAGE_TYPE_WEB_VIEW && url != null) {
			builder.setView(createWebView(messageList.get(currentMessageIndex).url));
		} else {
			Log.e(TAG, "message invalid!");
			// Runs the dismiss step directly with a null dialog, which the listener never reads,
			// so the invalid row is removed and the chain moves on.
			new DismissListener().onDismiss(null);
			return;
		}
		
		builder.setPositiveButton(R.string.ok, null);
		
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DismissListener());
		alert.show();
	}
	
	/**
	 * If the page fails to load, the text view shows the error string and webviewError is set,
	 * which keeps the row in the database.
	 */
	private View createWebView(String url) {
		
	    final View view = activity.getLayoutInflater().inflate(R.layout.message_webview, null);
	    final TextView textView = view.findViewById(R.id.textview);
	    WebView webView = view.findViewById(R.id.webview);
	    webView.loadUrl(url);
	    
	    webView.setWebViewClient(new WebViewClient(){
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            textView.setText(R.string.error);
	            webviewError = true;
	        }
	    });

	    return view;
	}
	
	private class DismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// A row whose page failed to load stays stored. The flag belongs to this instance, and
			// each next message gets a new instance with the flag false.
			if(!webviewError)
				dbOperations.deleteMessage(messageList.get(currentMessageIndex).timestamp);
			
			currentMessageIndex++;
			
			if(messageList.size() > currentMessageIndex)
				new ShowMessages(activity, dbOperations, messageList, currentMessageIndex).show();
		}
	}
	
	/**
	 * Show any stored messages (if there are any)
	 * @param activity
	 * @param dbOperations
	 * @return true if messages are displayed, false if there are no messages
	 */
	public static boolean showMessages(final Activity activity, final DBoperations dbOperations) {
		// Returns true whenever the cursor has rows, even if every row is invalid and no dialog
		// opens. The cursor can close as soon as the constructor returns, since every row is
		// copied first.
		Cursor messageCursor = null;
		
		try {
			messageCursor = dbOperations.getMessages();
			
			if(messageCursor.getCount() <= 0)
				return false;
			
			new ShowMessages(activity, dbOperations, messageCursor).show();
		} finally {
			if(messageCursor != null)
				messageCursor.close();
		}
		
		return true;
	}
	
	private class Message {
		final long timestamp;
		final int type;
		final CharSequence message;
		final String url;
		
		
		public Message(long timestamp, int type, CharSequence message, String url) {
			super();
			this.timestamp = timestamp;
			this.type = type;
			this.message = message;
			this.url = url;
		}
	}

}
