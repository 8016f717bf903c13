package talvevex.talvevexNotesADC;

import talvevex.talvevexNotesADC.dialogs.DialogActivity;

/**
 * Base activity that keeps track of manual sorting state.
 */
public abstract class ScrollWithIgnoreParent extends DialogActivity {

	/**
	 * Whether the note order changed while a note was being edited.
	 */
	public boolean orderChangeDuringEdit = false;
	/**
	 * Only stored here. Subclasses and callers set and read it around manual drag-sorting.
	 */
	private boolean manualSortingInProgress = false;

	public ScrollWithIgnoreParent() {
		super();
	}

	public void setManualSortingInProgress(boolean value) {
		manualSortingInProgress = value;
	}

	public boolean isManualSortingInProgress() {
		return manualSortingInProgress;
	}

}
