package talvevex.talvevexNotesADC.note;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import talvevex.talvevexNotesADC.DataListItem;

/**
 * The natural order puts unchecked items before checked ones. Items with the same state compare as
 * 0, so a stable sort keeps their relative order.
 */
public class CheckListItem implements Comparable<CheckListItem>, DataListItem {
	public String note = "";
	public Boolean isChecked = false;
	public int indentation = 0;
	protected EditText edittext;
	public CheckBox checkbox;
	public int prevPos;
	public int newPos;
	public int prevHeight;
	protected ViewGroup viewgroup;
	
	
	public CheckListItem() {
	}
	
	public CheckListItem(String note, boolean isChecked, int indentation) {
		this.note = note;
		this.isChecked = isChecked;
		this.indentation = indentation;
	}
	
	/**
	 * CheckListItemArrayList's view lookups and move() read the edittext, checkbox and viewgroup
	 * fields, so rows used there need this constructor.
	 */
	public CheckListItem(String note, boolean isChecked, EditText edittext, CheckBox checkbox, ViewGroup viewgroup, int indentation) {
		this.note = note;
		this.isChecked = isChecked;
		this.edittext = edittext;
		this.checkbox = checkbox;
		this.viewgroup = viewgroup;
		this.indentation = indentation;
	}
	
	/**
	 * 
	 * @param second the second element
	 * @return An integer result of the comparison:
	 * 			-1 if this item is unchecked and the second is checked.
	 * 			0 if both checklist items are equal.
	 * 			1 if this item is checked and the second is unchecked.
	 */
	@Override
	public int compareTo(CheckListItem second) {
		if (isChecked == second.isChecked) {
			return 0;
		}
		if (isChecked) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	public String getTitle() {
		return note;
	}
	
}
