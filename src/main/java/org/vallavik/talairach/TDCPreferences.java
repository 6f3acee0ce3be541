/*
 * Wraps java.util.prefs so the client gets window geometry, search mode, output format and file
 * types, with defaults when a key is missing. Each setter flushes its change to the backing store.
 * Simple settings are single keys. The file-type list is rebuilt as a whole on every change, and
 * getFilters and putFilters are the only paths between that tree and TDCExtensionFilter objects.
 */
package org.vallavik.talairach;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The client's settings, kept across runs in the user preferences node of this package. Every
 * setter writes through at once. File types are stored as child nodes of "filters" named 0, 1,
 * 2 and so on, in list order, with their count under "filterCount".
 */
public class TDCPreferences {
	/**
	 * Preferences returns the same node for the same package path, so separate instances see each
	 * other's writes.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(TDCPreferences.class);

	public Dimension getWindowSize() {
		// Defaults apply key by key, so a stored width with no stored height gives that width and
		// a height of 500.
		return new Dimension(prefs.getInt("windowWidth", 600), prefs.getInt("windowHeight", 500));
	}
	public void setWindowSize(Dimension d) {
		prefs.putInt("windowWidth", d.width);
		prefs.putInt("windowHeight", d.height);
		flush();
	}
	public Point getWindowLocation() {
		return new Point(prefs.getInt("windowX", 100), prefs.getInt("windowY", 100));
	}
	public void setWindowLocation(Point p) {
		prefs.putInt("windowX", p.x);
		prefs.putInt("windowY", p.y);
		flush();
	}
	public boolean getCheckForUpdates() { return prefs.getBoolean("checkForUpdates", true); }
	public void setCheckForUpdates(boolean b) { prefs.putBoolean("checkForUpdates", b); flush(); }
	/** 1 single point, 2 nearest gray matter, 3 cube range. */
	public int getSelectedSearch() { return prefs.getInt("selectedSearch", 1); }
	public void setSelectedSearch(int i) { prefs.putInt("selectedSearch", i); flush(); }
	/** Kept within 1 to 5, since the client maps it straight to a combo box index. */
	public int getCubeRange() { return Math.max(1, Math.min(5, prefs.getInt("cubeRange", 1))); }
	public void setCubeRange(int i) { prefs.putInt("cubeRange", i); flush(); }
	public File getCurrentDir() {
		// Falls back to the user's home directory. The stored path is not checked for existence.
		return new File(prefs.get("currentDir", System.getProperty("user.home")));
	}
	public void setCurrentDir(File f) { prefs.put("currentDir", f.getAbsolutePath()); flush(); }
	public String getSelectedFilter() { return prefs.get("selectedFilter", "All Files"); }
	public void setSelectedFilter(String s) { prefs.put("selectedFilter", s); flush(); }
	public boolean getAppendData() { return prefs.getBoolean("appendData", true); }
	public void setAppendData(boolean b) { prefs.putBoolean("appendData", b); flush(); }
	public String getSeparator() { return prefs.get("separator", "\t"); }
	public void setSeparator(String s) { prefs.put("separator", s); flush(); }
	public boolean getShowRecordNumber() { return prefs.getBoolean("showRecordNumber", false); }
	public void setShowRecordNumber(boolean b) { prefs.putBoolean("showRecordNumber", b); flush(); }
	public boolean getGrayCompromise() { return prefs.getBoolean("grayCompromise", false); }
	public void setGrayCompromise(boolean b) { prefs.putBoolean("grayCompromise", b); flush(); }

	/** Replaces the filter with the same description in place, or else adds it at the end. */
	public void setFileFilter(TDCExtensionFilter f) {
		// Reads, edits and rewrites the whole list. The description acts as the key, so no two
		// stored filters share one.
		ArrayList filters = getFilters();
		int i = indexOf(filters, f.getDescription());
		if (i < 0) filters.add(f);
		else filters.set(i, f);
		putFilters(filters);
	}
	public void removeFileFilter(String description) {
		ArrayList filters = getFilters();
		int i = indexOf(filters, description);
		// An unknown description changes nothing and skips the rewrite and flush.
		if (i < 0) return;
		filters.remove(i);
		putFilters(filters);
	}
	public void removeFilter(TDCExtensionFilter f) {
		removeFileFilter(f.getDescription());
	}
	/** New filter objects each call, so changing them leaves the preferences alone. */
	public ArrayList getFilters() {
		int n = prefs.getInt("filterCount", 0);
		ArrayList filters = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			Preferences p = prefs.node("filters/" + i);
			// Missing keys fall back to row 1, col 1, empty strings and append true.
			filters.add(new TDCExtensionFilter(p.getInt("row", 1), p.getInt("col", 1),
				p.get("extensions", ""), p.get("description", ""), p.getBoolean("append", true)));
		}
		return filters;
	}
	public String[] getFilterNames() {
		ArrayList filters = getFilters();
		String[] names = new String[filters.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TDCExtensionFilter) filters.get(i)).getDescription();
		return names;
	}

	/**
	 * Exact, case-sensitive match on the description; the first match wins.
	 */
	private static int indexOf(ArrayList filters, String description) {
		for (int i = 0; i < filters.size(); i++)
			if (((TDCExtensionFilter) filters.get(i)).getDescription().equals(description))
				return i;
		return -1;
	}
	private void putFilters(ArrayList filters) {
		try {
			// The whole subtree is removed first so that no stale nodes remain when the list
			// shrinks. For example, going from three filters to two drops node 2.
			prefs.node("filters").removeNode();
			for (int i = 0; i < filters.size(); i++) {
				TDCExtensionFilter f = (TDCExtensionFilter) filters.get(i);
				Preferences p = prefs.node("filters/" + i);
				p.put("description", f.getDescription());
				p.put("extensions", f.getExtensions());
				p.putInt("row", f.getRow());
				p.putInt("col", f.getCol());
				p.putBoolean("append", f.getAppend());
			}
			// The count is written after the nodes, and getFilters reads exactly that many nodes.
			prefs.putInt("filterCount", filters.size());
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		flush();
	}
	/**
	 * Store failures are only printed, and the setters return normally either way.
	 */
	private void flush() {
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
