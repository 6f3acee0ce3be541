package org.vallavik.talairach;

import org.vallavik.util.ExtensionFilter;

/** 
 *
 * <p>
 * This class is used to store a file description, extension, and the
 * row, column and append settings for each file type that the
 * TalairachClient supports. 
 * </p>
 */

class TDCExtensionFilter extends ExtensionFilter {
	/**
	 * First row and column where coordinate data begins, counted from 1 as typed in the preference
	 * fields.
	 */
	private int row, col;//first row and column to use
	private boolean append;
	
	/**
	 * Holds exactly one extension. The description is the name shown in the preferences list, and
	 * TDCPrefDialog also uses it to remove an entry from the preferences.
	 */
	public TDCExtensionFilter(int row, int col, String ext, String desc, boolean append) {
		super();
		
		setDescription(desc);
		addExtension(ext);
		
		this.row = row;
		this.col = col;
		this.append = append;
	}
	
	public int getRow() { return row; }
	public int getCol() { return col; }
	public boolean getAppend() { return append; }
}
