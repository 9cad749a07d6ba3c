/*
 * Holds a list of playlist entries that can be shuffled and later put back in order. shuffle saves
 * the current order in backup, and while backup exists every add and remove is mirrored into it.
 * restore then returns the saved order with those changes included.
 */
package zendenia.tubemate.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist extends ArrayList<PlaylistEntry> {
	public String title, subtitle;
	public int type;
	private ArrayList<PlaylistEntry> backup;
	public boolean shuffled;

	/**
	 * Both add overrides route through the entry methods so backup stays in step.
	 */
	@Override
	public void add(int location, PlaylistEntry object) {
		insertEntry(location, object);
	}

	@Override
	public boolean add(PlaylistEntry object) {
		return addEntry(object);
	}

	public Playlist(String aTitle) {
		title = aTitle;
	}

	public Playlist(String aTitle, int aType) {
		title = aTitle;
		type = aType;
	}

	public Playlist(String aTitle, String aSubtitle, int aType) {
		title = aTitle;
		subtitle = aSubtitle;
		type = aType;
	}

	public Playlist(String aTitle, String aSubtitle, ArrayList<PlaylistEntry> aEntries, int aType) {
		addEntries(aEntries);
		title = aTitle;
		subtitle = aSubtitle;
		type = aType;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean addEntry(PlaylistEntry entry) {
		if(backup != null)
			backup.add(entry);
		return super.add(entry);
	}

	public void insertEntry(int index, PlaylistEntry entry) {
		super.add(index, entry);
		// The backup copy gets the entry at its end, not at index.
		if(backup != null)
			backup.add(entry);
	}

	public void restore() {
		if(backup != null) {
			super.clear();
			super.addAll(backup);
			backup.clear();
			backup = null;
		}
	}

	public void shuffle() {
		// Each call takes a new snapshot of the current order, so after two shuffles restore
		// returns to the first shuffled order, not the one before it.
		if(backup == null)
			backup = new ArrayList<PlaylistEntry>();
		else
			backup.clear();
		backup.addAll(this);
		Collections.shuffle(this);
	}

	@Override
	public boolean equals(Object object) {
		// Playlists are equal by title only; a null title on the other side is never equal.
		return object instanceof Playlist && ((Playlist) object).title != null && ((Playlist) object).title.equals(title);
	}

	@Override
	public void clear()  {
		// Clearing also drops backup, ending any shuffled state.
		super.clear();
		if(backup != null) {
			backup.clear();
			backup = null;
		}
	}

	public void setContents(Playlist aPlaylist) {
		clear();
		super.addAll(aPlaylist);
	}

	public boolean removeEntry(PlaylistEntry entry) {
		if(backup != null)
			backup.remove(entry);
		return super.remove(entry);
	}

	public void addEntries(List<PlaylistEntry> entries) {
		if(backup != null)
			backup.addAll(entries);
		super.addAll(entries);
	}

	public void removeEntries(List<PlaylistEntry> entries) {
		if(backup != null)
			backup.removeAll(entries);
		super.removeAll(entries);
	}
}
