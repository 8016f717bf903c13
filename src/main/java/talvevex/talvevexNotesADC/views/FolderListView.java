/*
 * Folder row in a draggable list. refresh() reads the FolderListItem and switches between a normal
 * look (type icon and item count) and an action-mode look (check icon, drag handle and edit
 * button). A class-wide flag picks a white or a dark theme. The constructor reads that flag for
 * the background and refresh() reads it for colors, so useWhiteBackground must be called before
 * rows are built for the background to match.
 */
package talvevex.talvevexNotesADC.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import talvevex.talvevexNotesADC.FolderListItem;
import talvevex.talvevexNotesADC.R;

public class FolderListView extends DraggableListItemView 
{
	private static final String TAG = FolderListView.class.getSimpleName();
	/**
	 * Shared by every instance. Rows that already exist pick up new colors only on their next
	 * refresh().
	 */
	private static boolean sUseWhiteBackground = false;
	
	private final Context mContext;
	private TextView mCount;
	private ImageView mIcon;
	private ImageView mEditView;
	private ImageView mDragView;
	private TextView mTitle;
	private View.OnClickListener mEditClickListener;	
	
	public FolderListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!isInEditMode())
		{
			inflater.inflate(R.layout.folder_list_content, this, true);
			mIcon = findViewById(R.id.folder_list_icon);
			mTitle = findViewById(R.id.folder_list_title);
			mCount = findViewById(R.id.folder_list_count);
			mEditView = findViewById(R.id.folder_list_edit_view);
			mDragView = findViewById(R.id.folder_list_drag_view);
			// setBackground exists only from Jelly Bean on, so older releases apply the same
			// selectors through setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				if (sUseWhiteBackground)
				{
					setBackgroundDrawable(getResources().getDrawable(R.drawable.notes_list_selector));
				}
				else
				{
					setBackgroundDrawable(getResources().getDrawable(R.drawable.folders_list_selector));
				}
			}
			else
			{
				if (sUseWhiteBackground)
				{
					setBackground(getResources().getDrawable(R.drawable.notes_list_selector));
				}
				else
				{
					setBackground(getResources().getDrawable(R.drawable.folders_list_selector));
				}			
			}
		}
	}
	
	public FolderListItem getFolderListItem()
	{	
		return (FolderListItem)mListItem;
	}
	
	@Override
	public void setSelected(boolean selected)
	{	
		super.setSelected(selected);
		// The icon doubles as a selection mark and is shown only while the row is selected. In
		// action mode, a selected row therefore shows the check icon.
		mIcon.setVisibility(selected ? VISIBLE : INVISIBLE);
	}
	
	public void refresh()
	{
		FolderListItem folderItem = getFolderListItem();
		if (folderItem == null)
		{
			Log.e(TAG, "DataItem cannot be null, aborting");
			return;
		}
		
		// In action mode the check icon is loaded but stays hidden until setSelected(true) reveals
		// it.
		if (mInActionMode)
		{
			setIcon(R.drawable.ic_folder_check);
			mIcon.setVisibility(INVISIBLE);
		}
		else
		{	
			if (folderItem.isTrash)
			{
				setIcon(R.drawable.ic_folder_trash);
			}
			else if (folderItem.getTitle().equals(mContext.getString(R.string.shared)))
			{
				setIcon(R.drawable.ic_shared_folder);
			}
			else
			{
				setIcon(R.drawable.ic_folder);
			}
			mIcon.setVisibility(VISIBLE);
		}
		// In action mode the trash folder row is removed from layout, while all other rows stay
		// visible.
		setVisibility(mInActionMode && folderItem.isTrash ? GONE : VISIBLE);
		mCount.setVisibility(mInActionMode ? GONE : VISIBLE);
		mDragView.setVisibility(mInActionMode ? VISIBLE : GONE);
		mEditView.setVisibility(mInActionMode ? VISIBLE : GONE);
		// The edit listener is attached only in action mode. setEditButtonOnClickListener must
		// therefore be called before the refresh that enters action mode, or it has no effect.
		mEditView.setOnClickListener(mInActionMode ? mEditClickListener : null);				
		setTitle(folderItem.getTitle());
		setCount(folderItem.listCount);
		
		Resources res = mContext.getResources();
	    // The white theme tints the edit and icon images green with MULTIPLY. The dark theme
	    // clears any filter left over from an earlier white-theme refresh.
	    if (sUseWhiteBackground)
		    {
				int editColor = getResources().getColor(R.color.notes_green);
				mEditView.setColorFilter(editColor, PorterDuff.Mode.MULTIPLY);
				mIcon.setColorFilter(editColor, PorterDuff.Mode.MULTIPLY);	    	
		    }					
		    else
			{
				mEditView.setColorFilter(null);
				mIcon.setColorFilter(null);	    					
			}
		
		// Text, separator and drag-handle colors all follow the same flag: dark on the white
		// theme, white on the dark one.
		int textColor = res.getColor(sUseWhiteBackground ? R.color.black : R.color.white);
		int lineColor = sUseWhiteBackground ? res.getColor(R.color.notes_green_30) : res.getColor(R.color.white_20); 
		int dragResId = sUseWhiteBackground ? R.drawable.drag : R.drawable.drag_white;	
		
		mTitle.setTextColor(textColor);
		mCount.setTextColor(textColor);
		findViewById(R.id.folder_bottom_separator).setBackgroundColor(lineColor);
		mDragView.setImageResource(dragResId);
	}
	
	public void setDragOnTouchListener(View.OnTouchListener listener)
	{
		if (mDragView != null)
		{
			mDragView.setOnTouchListener(listener);
		}
	}
	
	public void setEditButtonOnClickListener(View.OnClickListener editClickListener)
	{
		mEditClickListener = editClickListener;
	}
	
	@Override
	public View getDragView()
	{
		return mDragView;
	}
	
	public static void useWhiteBackground(boolean whiteBackground)
	{
		sUseWhiteBackground = whiteBackground;
	}
	
	private void setIcon(int resId)
	{
		mIcon.setImageResource(resId);
	}
	
	private void setTitle(String title)
	{
		mTitle.setText(title);
	}
	
	private void setCount(int count)
	{
		mCount.setText(String.valueOf(count));
	}	
}
