package org.vallavik.talairach;

/**
 * The five atlas levels at a point, from hemisphere down to Brodmann area, with the hits and
 * range of the search that found it.
 */
public class TDLabel {
	/** One name a level; "*" where a level is empty. */
	public String[] Labels;
	int hits;
	int range;

	public TDLabel(String[] labels) {
		Labels = labels;
	}

	public String getString(String sep) {
		return String.join(sep, Labels);
	}

	public int getHits() { return hits; }
	public int getRange() { return range; }

	public void print() {
		System.out.println(getString(".") +" hits="+ hits +" range="+ range);
	}
}
