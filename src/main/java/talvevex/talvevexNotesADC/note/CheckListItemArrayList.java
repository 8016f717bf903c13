/*
 * Holds a note's checklist rows in display order and reorders them when a row's checkbox is
 * touched. A touched row moves as one block with the more-indented rows under it: an unchecked row
 * goes down past its unchecked siblings, and a checked row goes up past its checked siblings.
 * findOrder and complexMoveChecked compute one Move per index, naming the old row whose content
 * lands there, and store slide distances in upHeight and downHeight. move then snapshots all rows
 * and rewrites their views in place, starting fade and slide animations.
 */
package talvevex.talvevexNotesADC.note;

import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import talvevex.talvevexNotesADC.R;
import talvevex.talvevexNotesADC.views.TransparentRelativeLayout;

public class CheckListItemArrayList extends ArrayList<CheckListItem> {

	private static final long serialVersionUID = 8689521066376621282L;
	private static final String TAG = "CheckListItemArrayList";
	/**
	 * Once this many rows would move, slide animations are switched off for every row and only the
	 * fades run.
	 */
	private static final int MAX_NUMBER_OF_ANIMATED_VIEWS = 10;
	
	/**
	 * Slide distances in pixels, set by complexMoveChecked. A row that moved down starts upHeight
	 * above its new slot and a row that moved up starts downHeight below it, each being the total
	 * height of the rows it passed.
	 */
	int downHeight;
	int upHeight;

	public CheckListItemArrayList() {
		super();
	}	
	
	/**
	 * Scans from the end and returns the index of the row holding this checkbox, or -1. Each row
	 * needs its views set, because the field is dereferenced.
	 */
	public int lastIndexOf(CheckBox elem) {

		int i = size()-1;

		while (i >= 0) {
			if (get(i).checkbox.equals(elem)) {
				break;
			}
			i--;
		}

		return i;
	}
	
	public int lastIndexOf(EditText elem) {

		int i = size()-1;

		while (i >= 0) {
			if (get(i).edittext.equals(elem)) {
				break;
			}
			i--;
		}

		return i;
	}
	
	public int lastIndexOf(ViewGroup elem) {

		int i = size()-1;

		while (i >= 0) {
			if (get(i).viewgroup.equals(elem)) {
				break;
			}
			i--;
		}

		return i;
	}
	
	public boolean isAnythingIndented() {
		for (int i=size()-1;i>=0;i--) {
			if (get(i).indentation != 0) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * A negative index, such as -1 from a failed lastIndexOf, is ignored. Only the stored text
	 * changes, not the EditText.
	 */
	public void set(int i, String note) {
		if (i >= 0) {
			get(i).note = note;
		}
	}
	
	public void move(SharedPreferences preferences, int pos, float density) {
		
		Move[] order = findOrder(pos);

		int size = size();
		
		// The snapshot is needed because rows are overwritten in index order; reading the list
		// directly would pick up text already replaced earlier in the loop.
		ArrayList<Copy> copy = new ArrayList<Copy>(size);
		
		for(int i=0;i<size;i++) {
			CheckListItem cli = this.get(i);
			copy.add(new Copy(cli.indentation, cli.note, cli.viewgroup.getTop()));
		}
		
		Boolean clickableLinks = preferences.getBoolean("clickableLinks", false);
		
		for(int i=0;i<size;i++) {
			Move move = order[i];
			CheckListItem item = get(i);
			Copy cop = copy.get(move.pos);
			item.indentation = cop.indentation;
			// Rows are 36dp high and indented 12dp per level, so indentation 2 at density 2 gives
			// a 48px left margin.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					(int)(36 * density));
			lp.leftMargin = (int)(12.0f*density*item.indentation);
			item.checkbox.setLayoutParams(lp);
			item.edittext.setText(cop.note);
			
			if (clickableLinks) {
				Linkify.addLinks(item.edittext, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			}
			item.note = cop.note;
			
			if (move.checked) {
				item.checkbox.setButtonDrawable(R.drawable.checkbox_checked);
				item.checkbox.setChecked(true);
				item.isChecked = true;
				
				// alphaAnimate is set only for rows whose checked state changes. Those rows
				// briefly fade between full and 0.2 alpha over 400 ms.
				if (move.alphaAnimate) {
					Animation animation1 = new AlphaAnimation(1.0f, 0.2f);
			        animation1.setDuration(400);
			        item.checkbox.startAnimation(animation1);
			        animation1.setDuration(400);
			        item.edittext.startAnimation(animation1); 
				}
		        ((TransparentRelativeLayout) item.viewgroup).setTransparency(true);
			} else {
				item.checkbox.setButtonDrawable(R.drawable.checkbox);
				item.checkbox.setChecked(false);
				item.isChecked = false;
				
				if (move.alphaAnimate) {
					Animation animation1 = new AlphaAnimation(0.2f, 1.0f);
			        animation1.setDuration(400);
			        item.checkbox.startAnimation(animation1);
			        animation1.setDuration(400);
			        item.edittext.startAnimation(animation1);
				}
				
		        ((TransparentRelativeLayout) item.viewgroup).setTransparency(false);
			}
			int moveAnimationVert = 0;
			// Only rows showing another row's content slide. Comparing the old top with the
			// current top picks the direction, and the slide eases back to zero.
			if (move.translateAnimate && i != move.pos) {
				if (cop.yTop - item.viewgroup.getTop() < 0) {
					moveAnimationVert = -upHeight;
				} else {
					moveAnimationVert = downHeight;
				}
				TranslateAnimation animation = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, moveAnimationVert,
						TranslateAnimation.ABSOLUTE, 0);
				animation.setDuration(400);
				item.viewgroup.startAnimation(animation);
			} 
		}
		
	}
	
	

	
	/**
	 * Each entry starts by keeping its own row and check state with sliding on; complexMoveChecked
	 * then rewrites the entries affected by the touch at pos.
	 */
	private Move[] findOrder(int pos) {

		int size = size();

		Move[] movesArray = new Move[size];
		
		for(int i = 0 ;i < size; i++) {
			CheckListItem cli = this.get(i);
			movesArray[i] = new Move(i, cli.checkbox.isChecked(), false, true);
		}

		return complexMoveChecked(pos, size, movesArray);
	}

	
	/**
	 * An unchecked touched row is moved down and marked checked; a checked one is moved up and
	 * marked unchecked. Rows the block passes shift the other way by childrenBelow+1 slots.
	 */
	private Move[] complexMoveChecked(int touchIndex, int size, Move[] order) {

		int numberOfAnimatedViews = 0;
		int touchIndent = get(touchIndex).indentation;

		if (!order[touchIndex].checked) {

			/*
			 * search below for the nearest checked note at the same indentation level
			 */
			int childrenBelow = 0;
			for (int i = touchIndex+1;i < size;i++) {
				if (get(i).indentation > touchIndent) {
					childrenBelow++;
				} else {
					break;
				}
			}
			numberOfAnimatedViews += childrenBelow;
			
			
			// The scan stops at the first checked sibling or at a shallower row, so the block
			// lands just before it, or at the end of the list.
			int position = touchIndex + childrenBelow + 1;
			while(position < size) {
				/*
				 * if found a checked note at the same level
				 */
				if (touchIndent == get(position).indentation
						&& get(position).checkbox.isChecked()) {
					break;
				}
				/*
				 * if found a note which is not a child of the dragged note
				 */
				if (touchIndent > get(position).indentation) {
					break;
				}
				position++;
			}
			
			int lastIndex = position-1;
			
			//************************************************************
			// move up
			
			// 1. calc upHeight
			// 2. move up
			//************************************************************
			
			downHeight = 0;
			upHeight = 0;
			int counter = 0;
			// For example, take rows 0-4 at one level, with row 2 indented under row 1, none
			// checked, and touch 1. Then childrenBelow is 1 and lastIndex is 4. Rows 1 and 2 take
			// old rows 3 and 4, and rows 3 and 4 take old rows 1 and 2, now checked.
			for(int i = touchIndex;i<lastIndex-childrenBelow;i++) {
				
				upHeight += get(i+1+childrenBelow).viewgroup.getHeight();
			
				order[i].pos = i+1+childrenBelow;
				order[i].checked = get(order[i].pos).checkbox.isChecked();
				counter++;
			}
			
			//************************************************************
			// move down
			//
			// 1. calc downHeight
			// 2. move down
			//************************************************************
			
			for(int i = lastIndex;i>lastIndex-childrenBelow-1;i--) {
				
				downHeight += get(i-lastIndex+touchIndex+childrenBelow).viewgroup.getHeight();

				order[i].pos = i-lastIndex+touchIndex+childrenBelow;
				// Only rows whose source was unchecked fade, so children that were already checked
				// do not flash.
				order[i].alphaAnimate = !get(i-lastIndex+touchIndex+childrenBelow).checkbox.isChecked();
				order[i].checked = true;
				
			}
			
			numberOfAnimatedViews += counter;
			
		} else {

			// # number of children below current position with higher indentation
			int childrenBelow = 0;
			for (int i=touchIndex+1;i<size;i++) {
				if (get(i).indentation > touchIndent) {
					childrenBelow++;
				} else {
					break;
				}
			}

			numberOfAnimatedViews += childrenBelow;

			int position = touchIndex - 1;

			// Scanning upward, the block lands after the nearest unchecked sibling and its
			// children, right after a shallower parent, or at index 0.
			while(position >= 0) {
				/*
				 * if found an unchecked note at the same level
				 */
				if (touchIndent == get(position).indentation
						&& !get(position).checkbox.isChecked()) {

					int touchIndentAux = get(position).indentation;

					/*
					 * descendants..increase position
					 */
					for (int j=position+1;j<size;j++){
						if(get(j).indentation > touchIndentAux) {
							position++;
						} else {
							break;
						}
					}
					// first index after the found note and its descendants
					position++;
					break;
				}
				/*
				 * if found a note which is not a child of the dragged note
				 */
				if (touchIndent > get(position).indentation) {
					position++;
					break;
				}
				position--;
			}

			// nothing found above: move to the top of the list
			if (position < 0) {
				position = 0;
			}

			int firstIndex = position;

			downHeight=0;
			upHeight=0;
			int downCounter = 0;
			// For example, take row 0 unchecked and rows 1 and 2 checked at one level, and touch
			// 2. firstIndex becomes 1, so row 2 takes old row 1, and row 1 takes old row 2, now
			// unchecked.
			for(int i = touchIndex+childrenBelow;i>firstIndex+childrenBelow;i--) {
				downHeight += get(i-1-childrenBelow).viewgroup.getHeight();
				order[i].pos = i-1-childrenBelow;
				order[i].checked = get(order[i].pos).checkbox.isChecked();
				downCounter++;
			}

			for(int i = firstIndex;i<firstIndex+childrenBelow+1;i++) {
				upHeight += get(i+touchIndex-firstIndex).viewgroup.getHeight();
				order[i].pos = i+touchIndex-firstIndex;
				order[i].alphaAnimate = get(order[i].pos).checkbox.isChecked();
				order[i].checked = false;
			}
			numberOfAnimatedViews += downCounter;
		};

		//***********************************
		// max translate animations at once
		//***********************************

		if (numberOfAnimatedViews >= MAX_NUMBER_OF_ANIMATED_VIEWS) {
			for (Move e : order) {
				e.translateAnimate = false;
			}
		}

		return order;
	}
	
	private class Copy {
		public final int yTop;
		public final String note;
		public final int indentation;
		
		public Copy(int indentation, String note, int yTop) {
			this.indentation = indentation;
			this.note = note;
			this.yTop = yTop;
		}
	}
	
	private class Move {
		public int pos;
		public boolean checked;
		public boolean alphaAnimate;
		public boolean translateAnimate;
		
		public Move(int pos, boolean checked, boolean alphaAnimate, boolean translateAnimate) {
			this.pos = pos;
			this.checked = checked;
			this.alphaAnimate = alphaAnimate;
			this.translateAnimate = translateAnimate;
		}
	}

}
