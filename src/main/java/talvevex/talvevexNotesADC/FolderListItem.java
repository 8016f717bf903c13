package talvevex.talvevexNotesADC;

/**
 * A folder, or the trash, as a list row with its note count.
 */
public class FolderListItem implements DataListItem {
	public long id;
	private String title;
	public int listCount;
	public boolean isTrash;

	public FolderListItem(long id, String title, int listCount, boolean isTrash) {
		this.id = id;
		this.title = title;
		this.listCount = listCount;
		this.isTrash = isTrash;
	}

	@Override
	public String getTitle() {
		return this.title;
	}
}
