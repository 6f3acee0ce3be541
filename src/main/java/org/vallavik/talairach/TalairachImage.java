package org.vallavik.talairach;

import java.io.BufferedReader;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.vallavik.image.ImageHeader;
import org.vallavik.image.NiftiHeader;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.FileIO;
import org.vallavik.util.StringUtilities;
import org.vallavik.util.XyzCoordinates;

/**
 * Utilities for building, tallying and comparing Talairach atlas label images.
 */
public class TalairachImage {

	public static void main(String[] args) {
		TalairachImage ti = new TalairachImage();
		ti.printLevels();
	}

	/**
	 * Prints the nearest gray matter labels that have no
	 * label at the top level.
	 */
	public void testNearestGrayTies() {
		Database d = new Database();
		d.load("talairach.nii");
		XyzCoordinates min = d.getMin(), max = d.getMax();
		int x, y, z;
		String s; TDLabel label;
		for (x = (int) min.x; x <= max.x; x++) {
			System.out.println("x = "+ x);
			for (y = (int) min.y; y <= max.y; y++) {
				for (z = (int) min.z; z <= max.z; z++) {
					label = d.nearestGray(x, y, z, 5);
					if (label != null) {
						s = label.getString(".");
						// A leading "*" means the top level of the nearest gray label is empty.
						if (s.startsWith("*")) {
							System.out.println(s);
						}
					}
				}
			}
		}
	}

	/** Counts the voxels per label and writes the labels sorted by frequency. */
	public void createSortedImage() {

		int i,j,x,y,z, length=0, nLabels = 1920;
		String[] labels = new String[nLabels];  // the labels
		int[] count = new int[nLabels];         // how often a label appears
		int biggest, // how frequent the label with the highest count is
			index;
		long start, diff;
		TDLabel lab;
		XyzCoordinates min, max, size;
		Database db;
		String sep = ".", label, s;
		String[] array = new String[5];
		boolean found, unusedLabels;

		int perSlice = 5;
		start = System.currentTimeMillis();
		System.out.print("loading the TD database...");
		db = new Database();
		db.load("talairach.nii");
		if (!db.loaded) {
			System.out.println("\nDatabase did not load - "+ db.Error);
			return;
		}
		diff = System.currentTimeMillis() - start;
		System.out.println(" loaded ("+ (diff/1000) +" sec)\n");

		// load in the existing labels, which we'll want to sort
		System.out.print("loading in labels...");
		try {
			int nLines = StringUtilities.CountLinesInFile("talairach.txt");
			BufferedReader reader = FileIO.openReader(this.getClass(), "talairach.txt");
			// With no reader, no lines are read and every label comes from the scan.
			if (reader == null) nLines = 0;
			for (i=0; i<nLines; i++) {
				s = reader.readLine();
				// Empty lines are skipped, so the loaded labels stay packed from index 0.
				if (s != null && s.length() > 0) {
					labels[length++] = s;
				}
			}
			if (reader != null) reader.close();
		} catch (Throwable t) { t.printStackTrace(); }
		System.out.println("found "+ length +" labels\n");

		// default information we'll fill in specific data into
		min = db.getMin();
		max = db.getMax();
		size = db.getSize();
		lab = null;

		// count how often each label is in the Talairach database
		start = System.currentTimeMillis();
		System.out.println("count how often each label is used");
		System.out.print("slice ");
		for (z=(int) min.z; z<=max.z; z++) {
			if (z % perSlice == 0)  { System.out.print(z+"..."); }
			for (y=(int) min.y; y<=max.y; y++) {
                                        for (x=(int) min.x; x<=max.x; x++) {
					lab = db.findLabel(x,y,z);
					// get out all labels
					for (j=0; j<5; j++) {
						if (lab == null) {
							array[j] = "*";   // placeholder for 0 database (e.g., upper left corner)
						} else {
							array[j] = lab.Labels[j];
						}
					}
					// This is applied before the label is assembled, so those voxels are counted
					// under the gray matter label.
					if (array[0].indexOf("Cerebellum")>=0 && array[3].equals("*")) {
						array[3] = "Gray Matter";
					}
					// assemble, separate labels with delimiters
					label = "";
					for (j=0; j<5; j++) {
						label += array[j];
						if (j != 4) { label += sep; }
					}
					// find the label; if it's already there, increase its count
					found = false;
					// Labels loaded from the file start with a count of 0. A label first seen in
					// the scan is appended with a count of 1. All of them must fit within nLabels
					// = 1920.
					for (j=0; j<length; j++) {
						if (labels[j].equals(label)) {
							count[j]++;
							found = true;
							break;
						}
					}
					// didn't find the label - add it to the array
					if (!found) {
						labels[length] = label;
						count[length]++;
						length++;
					}
                                        }  /* x = */
			}  /* y = */
		}  /* z = */
		diff = System.currentTimeMillis() - start;
		System.out.println("\ntook "+ (diff/1000) +" seconds\n");

		// sort
		start = System.currentTimeMillis();
		System.out.print("sorting labels...");
		unusedLabels = false;
		int[] tally = new int[nLabels];
		String[] sorted = new String[nLabels];
		// Selection sort: each pass takes the largest remaining count and marks it -1 so it is not
		// picked again. Because the test is strict, ties go to the lower index.
		for (i=0; i<length; i++) {
			biggest = -1;  index = -1;
			// get label with highest count
			for (j=0; j<length; j++) {
				if (count[j] > biggest) {
					index = j;
					biggest = count[j];
				}
			}
			// A negative maximum means every label has already been placed.
			if (biggest < 0) {
				System.out.println("\nWarning: stopping at i="+ i);
				length = i;
				break;
			} else if (biggest == 0) {
				unusedLabels = true;
				length = i;
				break;
			} else {
				// add things to the sorted array
				tally[i] = biggest;
				sorted[i] = labels[index];
				count[index] = -1;
			}
		}
		// report unused labels
		if (unusedLabels) {
			System.out.println("\nfound unused labels:");
			for (i=0; i<nLabels; i++) {
				if (count[i] == 0 && labels[i] != null) {
					System.out.println("  "+ labels[i]);
				}
			}
		}

		// Slot 0 holds the header row, so row i+1 describes sorted label i.
		labels = new String[length+1];
		labels[0] = "index  #voxels  label";
		for (i=0; i<length; i++) {
			// The index is right-aligned to four digits after a leading space, and the tally to
			// seven digits. For example, i = 7 gives "    7" and a tally of 523 gives "    523".
			s = " ";
			if (i < 10) { s += " "; }
			if (i < 100) { s += " "; }
			if (i < 1000) { s += " "; }
			s = s + i +"  ";
			if (tally[i] < 10) { s += " "; }
			if (tally[i] < 100) { s += " "; }
			if (tally[i] < 1000) { s += " "; }
			if (tally[i] < 10000) { s += " "; }
			if (tally[i] < 100000) { s += " "; }
			if (tally[i] < 1000000) { s += " "; }
			s = s + tally[i] +"  ";
			s += sorted[i];
			labels[i+1] = s;
		}

		StringUtilities.writeStrings("talairach_sorted.txt", java.util.Arrays.copyOf(sorted, length));
		StringUtilities.writeStrings("talairach_tally.txt", labels);

		diff = System.currentTimeMillis() - start;
		System.out.println("done ("+ (diff/1000) +" sec)\n");
	}

	/** create a Talairach image according to 128.nii */
	@SneakyThrows
	public void createShortImage() {
		boolean cerebellarGray = true;
		String filename = "tal_new";

		int i,j,x,y,z, nLabels = 0, nLines;
		int maxLabels = 1280;
		String[] labels = new String[maxLabels];  // the labels
		long start, diff;
		TDLabel lab;
		XyzCoordinates min, max, size;
		Database db;
		String sep = ".", s, netString;
		String[] blank = { "*", "*", "*", "*", "*" }, array;
		TalairachUtility tal;


		start = System.currentTimeMillis();
		System.out.print("loading the TD database...");
		tal = new TalairachUtility();
		db = new Database();
		db.load("128.nii");
		if (!db.loaded) {
			System.out.println("\nDatabase did not load - "+ db.Error);
		}
		diff = System.currentTimeMillis() - start;
		System.out.println(" loaded ("+ (diff/1000) +" sec)\n");

		// load in the existing labels
		System.out.print("loading in labels...");
		try {
			String labelPath = "talairach.txt-sdlkfj";
			nLines = StringUtilities.CountLinesInFile(labelPath);
			BufferedReader reader = FileIO.openReader(this.getClass(), labelPath);
			for (i=0; i<nLines; i++) {
				s = reader.readLine();
				// Lines shorter than five characters are skipped. Any exception here is ignored,
				// so an unreadable file leaves nLabels at 0 and every label comes from the scan.
				if (s != null && s.length() >= 5) {
					labels[nLabels++] = s;
				}
			}
		} catch (Throwable t) { }
		System.out.println("found "+ nLabels +"\n");

		// default information we'll fill in specific data into
		min = db.getMin();
		max = db.getMax();
		size = db.getSize();

		// create a new coordinates space for our image
		min = new XyzCoordinates();  min.x = -70;  min.y = -102;  min.z = -42;
		max = new XyzCoordinates();  max.x = 70;  max.y = 69;  max.z = 67;
		size = new XyzCoordinates();
		size.x = (max.x - min.x) + 1;
		size.y = (max.y - min.y) + 1;
		size.z = (max.z - min.z) + 1;

		System.out.println("creating image "+ min.toString() +" to "+ max.toString());
		// 141 * 172 * 110 = 2,667,720 voxels, one short each.
		int newSize = (int)(size.x * size.y * size.z);
		short[] img = new short[newSize];

		lab = null;  array = null;
		int perSlice = 1;
		start = System.currentTimeMillis();

		// create a new image that matches 128.nii
		for (i=0; i<img.length; i++) {
			// figure out where we are in the new image
                        x = i % (int) size.x;
                        // Voxels are laid out with x fastest, then y, then z. With size.x = 141, i
                        // = 141 gives x = 0, y = 1, z = 0. The next step flips x so that column 0
                        // maps to x = 70 and column 140 to x = -70.
                        y = (i / (int) size.x) % (int) size.y;
                        z = i / (int) (size.x * size.y);

			// figure out where we are in Database space
			x = (int) (max.x) - x;  // flip left-right
			y = y + (int) min.y;
			z = z + (int) min.z;

                        // After the flip, the first voxel of each slice has x == max.x and y ==
                        // min.y. With perSlice = 1, every slice is reported.
                        if (z % perSlice == 0 && x == max.x && y == min.y)  {
                                System.out.println("slice: "+ (z));
                        }

			// get the labels for this voxel from the database
			img[i] = 0;
			lab = null;
			// Cloned so that filling in one voxel's levels never alters the blank template used
			// for the next voxel.
			array = blank.clone();
			if (db.loaded) {
				try {
					// If no label is found, reading Labels throws and the catch prints nothing
					// because lab is null. The voxel keeps all five "*" parts and gets whatever
					// index that label has.
					lab = db.findLabel(x,y,z);
					for (j=0; j<5; j++) {
						array[j] = lab.Labels[j];
					}
				} catch (Throwable t) {
					if (lab != null) {
						if (lab.Labels == null || lab.Labels.length != 5) {
							System.out.println("non-standard label at "+ x +","+ y +","+ z);
							t.printStackTrace();
						} else {
							t.printStackTrace();
						}
					}
				}
			} else {
				netString = tal.run(x,y,z);
				int tries=1;
				// if netString has a connection error, wait a bit and try again
				while (netString.startsWith("Could not connect")) {
					try { Thread.sleep(2000); } catch (Throwable t) { }
					netString = tal.run(x,y,z);
					tries++;
				}
				StringTokenizer st = new StringTokenizer(netString, ",");
				j=0;
				// Tokens fill the levels in order. With fewer than five tokens, the rest stay "*".
				while (st.hasMoreTokens()) {
					array[j] = st.nextToken();
					j++;
				}
			}

			// cerebellar voxels without a tissue type count as gray matter
			if (cerebellarGray && array[0].indexOf("Cerebellum")>0 && array[3].equals("*")) {
				array[3] = "Gray Matter";
			}

			// set this voxel in the image to the index of the corresponding label
			s = array[0] +sep+ array[1] +sep+ array[2] +sep+ array[3] +sep+ array[4];
			boolean found = false;
			for (j=0; j<nLabels; j++) {
				if (s.equals(labels[j])) {
					// A voxel value is the label's index: labels read from the file come first in
					// file order, then new ones in the order the scan first meets them. At most
					// 1280 labels fit in the array.
					img[i] = (short) j;
					found = true;
					break;
				}
			}

			// didn't find the label - add it to the array
			if (!found) {
				System.out.println("adding "+ s);
				labels[nLabels] = s;
				img[i] = (short) (nLabels);
				nLabels++;
			}
		}
		diff = System.currentTimeMillis() - start;
		System.out.println("\ncreated in "+ (diff/1000) +" seconds\n");

		// save the image
		System.out.println("saving image: "+ filename +".img");
		ImageHeader.writeImage(filename +".img", img);

		// save the label descriptions that go along with that image
		System.out.println("saving labels: "+ filename +".txt");
		// The first line of the text file holds the label count, then min and max. For example: "N
		// -70 -102 -42 70 69 67".
		s = nLabels +" ";  // number of labels
		s += ((int) min.x) +" "+ ((int) min.y) +" "+ ((int) min.z) +" ";  // min x,y,z
		s += ((int) max.x) +" "+ ((int) max.y) +" "+ ((int) max.z);  // max x,y,z
		String[] sarray = new String[nLabels+1];
		sarray[0] = s;
		for (j=1; j<=nLabels; j++) {
			sarray[j] = labels[j-1];
		}
		StringUtilities.writeStrings(filename +".txt", sarray);

		// build the header, then read the header file back in
		System.out.println("saving header: "+ filename +".hdr");
		NiftiHeader head = new NiftiHeader();
		short[] dim = new short[4];
		dim[0] = 4;
		dim[1] = (short) size.x;
		dim[2] = (short) size.y;
		dim[3] = (short) size.z;
		head.setDimensions(dim);
		head.setMax(nLabels);
		head.setMin(0);
		head.setType(NiftiHeader.DT_SHORT);
		head.setDescription("");
		head.writeHeader(filename +".hdr");
		NiftiHeader.readHeaderBytes(filename +".hdr");
	}

	/**
	 * Compare two versions of the Talairach image, and optionally
	 * the labels from the Talairach daemon, printing every voxel
	 * where the labels differ.
	 */
	public void compareDatabases() {

		boolean image  = true;
		boolean image2 = true;
		boolean daemon = false;

		int i,x,y,z;
		XyzCoordinates min, max;
		Database d1, d2;
		TalairachUtility tu = null;

		d1 = new Database();
		d2 = new Database();
		if (image)  { d1.load("bounds.nii"); }
		if (image2) { d2.load("talairach.nii"); }
		if (daemon) { tu = new TalairachUtility(); }

		// Only the first image's bounds are scanned. The second image is queried at the same
		// coordinates.
		min = d1.getMin();
		max = d1.getMax();

		TDLabel lab1 = null, lab2 = null;
		String sep = ".", label1="", label2="", label3="", label4="";
		String[] array1 = new String[5], array2 = new String[5], array3 = new String[5];
		String netString = null;
		StringTokenizer st;

		System.out.print("slice ");
		for (z=(int) min.z; z<=max.z; z++) {
			if (z % 5 == 0) { System.out.print(z+"..."); }
			for (y=(int) min.y; y<=max.y; y++) {
                                        for (x=(int) min.x; x<=max.x; x++) {
					if (image)  { lab1 = d1.findLabel(x,y,z); }
					if (image2) { lab2 = d2.findLabel(x,y,z); }
					// get values from the daemon
					if (daemon) {
						array3 = new String[]{ "*","*","*","*","*" };
						int tries=0;
						// Always queries at least once and pauses after every query. It repeats
						// while the reply reports a connection error.
						do {
							netString = tu.run(x,y,z);
							// if necessary, try again
							try { Thread.sleep(500); } catch (Throwable t) { }
							tries++;
						} while (netString.startsWith("Could not connect"));
						if (tries > 4) { System.out.println(tries +" tries"); }
						st = new StringTokenizer(netString, ",");
						// At most five tokens are used. Missing levels stay "*".
						for (i=0; st.hasMoreTokens() && i<5; i++) {
							array3[i] = st.nextToken();
						}
					}
					// get out labels
					for (i=0; i<5; i++) {
						if (image) {
							if (lab1 == null) {
								array1[i] = "*";   // placeholder for 0 database (e.g., upper left corner)
							} else {
								array1[i] = lab1.Labels[i];
							}
						}
						if (image2) {
							if (lab2 == null) {
								array2[i] = "*";   // placeholder for 0 database (e.g., upper left corner)
							} else {
								array2[i] = lab2.Labels[i];
							}
						}
					}
					// assemble, separate labels with delimiters
					if (image) { label1 = array1[0] +sep+ array1[1] +sep+ array1[2] +sep+ array1[3] +sep+ array1[4]; }
					if (image2) { label2 = array2[0] +sep+ array2[1] +sep+ array2[2] +sep+ array2[3] +sep+ array2[4]; }
					if (daemon) { label3 = array3[0] +sep+ array3[1] +sep+ array3[2] +sep+ array3[3] +sep+ array3[4]; }

					// compare labels, ignoring cerebellar voxels where only one image has gray matter as tissue type
					if (!label1.equals(label2)
							&& !(array2[3].equals("*") && array1[3].equals("Gray Matter") && array2[0].indexOf("Cerebellum")>0)
							&& !(array1[3].equals("*") && array2[3].equals("Gray Matter") && array2[0].indexOf("Cerebellum")>0)) {
						// The cerebellar exemptions test "Cerebellum" in the second image's top
						// level only.
						System.out.println();
						System.out.println("Found a difference at "+ x +","+ y +","+ z +":");
						if (image) { System.out.println("image:  "+ label1); }
						if (image2) { System.out.println("image:  "+ label2); }
						if (daemon) { System.out.println("daemon: "+ label3); }
						System.out.println();
					}
                                        }  /* x = */
			}  /* y = */
		}  /* z = */

		System.out.println("\ndone");
	}

	public void printLevels() {
		Database db = new Database();
		db.load("talairach.nii");
		for (int i=0; i<5; i++) {
			System.out.println("level "+ (i+1));
			db.printLevel(System.out, i);
			System.out.println();
		}
	}

	public void printLabelTally(String name) {
		NiftiImage nii = NiftiImage.readNiftiImage(name);
		String s = nii.getExtensionString();
		// One label per line; a voxel value is the index of its line.
		String[] lines = s.split("\n");
		int i,nLabels = lines.length;
		int[] tally = new int[nLabels];
		for (i=0; i<nLabels; i++) {
			tally[i] = 0;
		}
		System.out.println(name +": "+ nLabels +" labels");
		short[] image = nii.getShortImage();
		short val;
		for (i=0; i<image.length; i++) {
			val = image[i];
			// Negative values and values at or beyond the line count are printed with their
			// position instead of being counted.
			if (0 <= val && val < nLabels) {
				tally[val]++;
			} else {
				System.out.println("value @ "+ i +" is "+ val);
			}
		}

		for (i=0; i<nLabels; i++) {
			System.out.println(lines[i] +"\t"+ tally[i]);
		}
	}

	/** create a tally on the number of voxels per label */
	public void tallyImage() {
		boolean prependTally = false;
		int i,j,x,y,z;
		XyzCoordinates min, max;
		Database db = new Database();
		db.load("networkTDImage.nii");

		min = db.getMin();
		max = db.getMax();

		int length = 0, maxSize = 1280;
		String[] labels = new String[maxSize];  // the labels
		int[] count = new int[maxSize];         // how often a label appears
		String s;

		// load in the existing labels, which we'll want to sort
		System.out.print("loading in labels...");
		try {
			int nLines = StringUtilities.CountLinesInFile("talairach_sorted.txt");
			BufferedReader reader = FileIO.openReader(this.getClass(), "talairach_sorted.txt");
			for (i=0; i<nLines; i++) {
				s = reader.readLine();
				// Lines are kept as they are, blank ones included, so each index matches its line
				// in the file.
				labels[i] = s;
				length = i+1;
			}
			if (reader != null) reader.close();
		} catch (Throwable t) { t.printStackTrace(); }
		System.out.println("found "+ length +"\n");

		TDLabel lab = null;
		String sep = ".";
		String[] array = new String[5];
		String label;

		System.out.print("slice ");
		for (z=(int) min.z; z<=max.z; z++) {
			if (z % 5 == 0) { System.out.print(z+"..."); }
			for (y=(int) min.y; y<=max.y; y++) {
                                        for (x=(int) min.x; x<=max.x; x++) {
					lab = db.findLabel(x,y,z);
					// get out labels
					for (i=0; i<5; i++) {
						if (lab == null) {
							array[i] = "*";   // placeholder for 0 database (e.g., upper left corner)
						} else {
							array[i] = lab.Labels[i];
						}
					}
					// assemble, separate labels with delimiters
					label = "";
					for (i=0; i<5; i++) {
						label += array[i];
						if (i != 4) { label += sep; }
					}
					// find the label; if it's already there, increase its count
					boolean found = false;
					for (i=0; i<length; i++) {
						if (labels[i].equals(label)) {
							count[i]++;
							found = true;
							break;
						}
					}
					// didn't find the label - add it to the array
					if (!found) {
						labels[length] = label;
						count[length]++;
						length++;
					}
                                        }  /* x = */
			}  /* y = */
		}  /* z = */

		System.out.println("\n");

		// sort
                int biggest, // how frequent the label with the highest count is
                        index;
		System.out.println("sorting labels");
		// The arrays are sized to the number of labels found, both loaded and newly seen.
		int[] tally = new int[length];
		String[] sorted = new String[length];
		for (i=0; i<length; i++) {
			biggest = -1;  index = -1;
			// get label with highest count
			for (j=0; j<length; j++) {
				if (count[j] > biggest) {
					index = j;
					biggest = count[j];
				}
			}
			// Stops at the first zero count; only the labels placed so far are written and printed.
			if (biggest <= 0) {  // no more labels left
				System.out.println("stopping at i="+ i);
				length = i;
				break;
			}
			// add things to the sorted array
			tally[i] = biggest;
			if (prependTally) {
				sorted[i] = biggest +"\t"+ labels[index];
			} else {
				sorted[i] = labels[index];
			}
			count[index] = -1;
		}
		StringUtilities.writeStrings("network_sorted.txt", java.util.Arrays.copyOf(sorted, length));
		for (i=0; i<length; i++) {
			System.out.println(tally[i] +"\t"+ sorted[i]);
		}
	}

}
