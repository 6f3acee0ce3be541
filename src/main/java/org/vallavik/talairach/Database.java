package org.vallavik.talairach;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;
import org.vallavik.util.XyzCoordinates;

/**
 * The atlas lookup: a short image whose voxel values index the label lines kept in its NIfTI
 * extension, one line a label, its five levels joined by dots. Value 0 is no label.
 */
public class Database {
	public boolean loaded = false;
	public String Error = "";
	private View view;
	private NiftiImage image;
	private short[] values;
	private TDLabel[] labels;

	public void setView(View v) {
		view = v;
	}

	private void report(String s) {
		if (view != null) view.update(s);
	}

	/**
	 * A file of that name in the working directory comes first, else the resource beside this
	 * class. Progress goes to the view as "init-N", then "update-1" to "update-N"; loaded is set
	 * before the last update, and a failure sends "failed - " and the Error.
	 */
	public void load(String name) {
		loaded = false;
		image = NiftiImage.readNiftiImage(Database.class, name);
		String ext = (image == null) ? null : image.getExtensionString();
		if (ext == null || image.getShortImage() == null) {
			image = null;
			Error = "unable to read a labelled short image from "+ name;
			report("failed - "+ Error);
			return;
		}
		values = image.getShortImage();
		String[] lines = ext.split("\n");
		int n = lines.length;
		labels = new TDLabel[n];
		report("init-"+ n);
		for (int i=0; i<n; i++) {
			labels[i] = new TDLabel(lines[i].split("\\."));
			if (i == n-1) loaded = true;
			report("update-"+ (i+1));
		}
	}

	public XyzCoordinates getMin() {
		if (image == null) return new XyzCoordinates();
		float[] min = image.getMinXYZ();
		return new XyzCoordinates(min[0], min[1], min[2]);
	}

	public XyzCoordinates getMax() {
		if (image == null) return new XyzCoordinates();
		float[] max = image.getMaxXYZ();
		return new XyzCoordinates(max[0], max[1], max[2]);
	}

	public XyzCoordinates getSize() {
		if (image == null) return new XyzCoordinates();
		short[] dim = image.getDimensions();
		return new XyzCoordinates(dim[1], dim[2], dim[3]);
	}

	private int value(int x, int y, int z) {
		int index = (image == null) ? -1 : image.getIndex(x, y, z);
		return (index < 0) ? 0 : values[index];
	}

	/** Null where the value is 0 or the point lies outside the volume. */
	public TDLabel findLabel(int x, int y, int z) {
		int v = value(x, y, z);
		return (v > 0) ? labels[v] : null;
	}

	public TDLabel findLabel(Foci f) {
		return findLabel(Math.round(f.x), Math.round(f.y), Math.round(f.z));
	}

	public TDLabel[] searchRange(Foci f, int r) {
		return searchRange(Math.round(f.x), Math.round(f.y), Math.round(f.z), r);
	}

	/** Each label in the cube of +/- r mm around the point, with its hits, most hits first. */
	private TDLabel[] searchRange(int x, int y, int z, int r) {
		int[] hits = new int[labels == null ? 1 : labels.length];
		for (int i=-r; i<=r; i++) {
			for (int j=-r; j<=r; j++) {
				for (int k=-r; k<=r; k++) {
					hits[value(x+i, y+j, z+k)]++;
				}
			}
		}
		int n = 0;
		TDLabel[] found = new TDLabel[hits.length];
		for (int v=1; v<hits.length; v++) {
			if (hits[v] > 0) {
				found[n] = new TDLabel(labels[v].Labels);
				found[n++].hits = hits[v];
			}
		}
		found = Arrays.copyOf(found, n);
		Arrays.sort(found, (a, b) -> b.hits - a.hits);
		return found;
	}

	public TDLabel nearestGray(Foci f) {
		return nearestGray(Math.round(f.x), Math.round(f.y), Math.round(f.z), 5);
	}

	/**
	 * The gray matter label with most hits in the smallest cube of +/- r mm, r from 0 to range,
	 * that holds any; null when none does.
	 */
	public TDLabel nearestGray(int x, int y, int z, int range) {
		for (int r=0; r<=range; r++) {
			TDLabel[] found = searchRange(x, y, z, r);
			for (int i=0; i<found.length; i++) {
				if (found[i].Labels[3].equals("Gray Matter")) {
					found[i].range = r;
					return found[i];
				}
			}
		}
		return null;
	}

	/** The distinct names at level 0 to 4, sorted, one a line, "*" left out. */
	public void printLevel(PrintStream out, int level) {
		TreeSet names = new TreeSet();
		for (int i=1; labels != null && i<labels.length; i++) {
			names.add(labels[i].Labels[level]);
		}
		names.remove("*");
		for (Object name : names) {
			out.println(name);
		}
	}
}
