/*
 * Shows a dialog that lists every folder name from the database and marks the current one with a
 * radio-on icon. Tapping the current folder only closes the dialog. Tapping another folder stores
 * its name in pickedFolder and sets changedFolders, so the caller can read them once the dialog is
 * gone. When updateMoveToDb is set, the tap also rewrites the folder link for listPosition and
 * updates that list's last-edited time. When showToast is set, it shows a confirmation toast.
 */
package talvevex.talvevexNotesADC.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.database.DBoperations;

public class ChooseFolderDialog extends AlertDialog{

	public boolean changedFolders = false;
	public String pickedFolder;
	ListView listview;
	private static final String TAG = "ChooseFolderDialog";

	public ChooseFolderDialog(final Context context, final String currentFolder,
								final long listPosition, String title, final boolean updateMoveToDb,
								final boolean showToast){
		super(context);
		
		listview = new ListView(context);
		
		final DBoperations db = DBoperations.getInstance(context);
		// Copies column 0 of each folder row into items, which is sized to the cursor's row count;
		// the cursor is closed once the loop ends.
		Cursor cursor = db.getFolders();
		final String[] items = new String[cursor.getCount()];
		for(int i = 0; i < items.length; i++)
		{
			cursor.moveToNext();
			items[i] = cursor.getString(0);
		}
		cursor.close();
		
		// The adapter gets currentFolder so that getView can pick the row's radio icon.
		ChooseFolderAdapter adapter = new ChooseFolderAdapter(context,
																R.layout.choose_folder_list_item,
																items,
																currentFolder);

		listview.setCacheColorHint(Color.WHITE);
		listview.setBackgroundColor(Color.WHITE);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String newFolder = items[position];
				// Choosing the folder the note is already in writes nothing and leaves
				// changedFolders false.
				if (newFolder.equals(currentFolder))
				{
					ChooseFolderDialog.this.dismiss();
				}
				else
				{
					// With updateMoveToDb false, only pickedFolder and changedFolders are set, and
					// the caller decides what to store.
					if (updateMoveToDb)
					{
						// DELETE existing folderlistitems with this droppedListId
						if (currentFolder != null)
						{
							// A null currentFolder means there is no old link to delete, so only
							// the new link is added.
							db.deleteFolderListRelation(listPosition);
						}
						
						int folderId = db.getFolderId(newFolder, true);
						
						// create NEW folderListitem with this folderId and
						// droppedListId
						db.addFolderListRelation(folderId, listPosition);
						
						// Update the list.lastedited field to current time
						db.updateListLastEdited(listPosition, System.currentTimeMillis());
					}
					
					pickedFolder = newFolder;
					
					// Dismiss this dialog when the folder has successfully been
					// changed.
					ChooseFolderDialog.this.dismiss();
					// changedFolders is set only on this path, so it stays false after Cancel or
					// after re-picking the same folder.
					changedFolders = true;
					if (showToast)
					{
						Toast.makeText(
										context,
										context.getString(R.string.note_moved_to) + " " + newFolder,
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		setTitle(title);
		setView(listview);
		setIcon(R.drawable.ic_dialog_movenote);
		// The listener is empty because an AlertDialog closes itself when one of its buttons is
		// pressed.
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{

							}
						});
		
	}
	
	/**
	 * Uses the default title and turns on both the database update and the toast.
	 */
	public ChooseFolderDialog(final Context context, final String currentFolder,
			    				final long listPosition) {
		this(context, currentFolder, listPosition, context.getString(R.string.select_new_folder), true, true);
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ViewGroup parent;
		// The list's parent exists only once the dialog content is attached, which is why this
		// runs in onStart. A failed cast or a null parent is caught and printed, so the dialog
		// still opens.
		try
		{
			// remove the bottom padding of the list's parent
			parent = (ViewGroup) listview.getParent();
			parent.setPadding(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    private class ChooseFolderAdapter extends ArrayAdapter<String>
	{
    	String currentFolder;
    	
    	public ChooseFolderAdapter( Context context, int resource, String[] objects, String currentFolder )
    	{
			super(context, resource, objects);
			this.currentFolder = currentFolder;
		}
    	
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The icon is set again on every call because convertView may be a recycled row that
            // still shows another row's icon.
            TextView tv = (TextView) super.getView(position, convertView, parent);

            if (tv.getText().equals(currentFolder))
            {
            	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_radio_on, 0);
			} else
			{
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_radio_off, 0);
			}
            return tv;
        }               
    }
}
