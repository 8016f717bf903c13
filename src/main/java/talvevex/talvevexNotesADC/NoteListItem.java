package talvevex.talvevexNotesADC;

/**
 * A note as a list row: its title (the first line), id, last edit and flags.
 */
public class NoteListItem implements DataListItem {
	public String title;
	public long listPosition;
	public long lastEdited;
	public boolean alarm;
	public boolean lock;
	public boolean collaborated;
	public boolean shared;

	public NoteListItem(String title, long listPosition, long lastEdited, boolean alarm, boolean lock,
			boolean collaborated, boolean shared) {
		this.title = title;
		this.listPosition = listPosition;
		this.lastEdited = lastEdited;
		this.alarm = alarm;
		this.lock = lock;
		this.collaborated = collaborated;
		this.shared = shared;
	}

	@Override
	public String getTitle() {
		return this.title;
	}
}
