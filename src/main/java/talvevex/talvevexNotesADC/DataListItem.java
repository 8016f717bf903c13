package talvevex.talvevexNotesADC;

/**
 * A row of a draggable list: a note, a folder or a checklist line.
 */
public interface DataListItem {
	String getTitle();
}
