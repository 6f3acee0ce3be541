/*
 * Holds one image as a 348-byte header (kept by NiftiHeader), a raw extension block and voxel
 * values in whichever typed array matches the header's data type. Reading goes header, then
 * extension sized from the header offset, then voxel bytes decoded one by one through
 * setVoxelBytes into the array initImage allocates. Writing runs the same order in reverse:
 * checkOffset first makes the offset equal 348 plus the extension length, then the header,
 * extension and each voxel's bytes from getVoxelBytes go out. The setImage methods keep a single
 * array live and reset the cached non-zero count. Static helpers resample, flip, threshold, dilate
 * and compare masks, and rewrite header fields.
 */
package org.vallavik.image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.FileIO;
import org.vallavik.util.Foci;

public class NiftiImage extends NiftiHeader {

	/*	extension (if any)	*/
	private byte[] extension;

	/*	image types:		*/
	private boolean[] imageBoolean;// binary images
	private byte[] imageByte; // byte images
	private short[] imageShort;	// short images
	private int[] imageInt;// integer values
	private float[] imageFloat;// floating point values
	private double[] imageDouble;	// double precision values

	/**
	 * Source file of the image; set by the readers or setFile and used only by getPath and
	 * getName.
	 */
	private File path;

	/**
	 * Cached count of voxels with any non-zero byte; -1 means not yet counted, and each setImage
	 * resets it.
	 */
	private int nonZeroVoxels = -1;

	public NiftiImage() {
		super();
		// Starts with four zero bytes, so an image with no extension still writes its data at
		// offset 352.
		extension = new byte[] { 0, 0, 0, 0 };
		imageByte = null;
		imageShort = null;
		imageFloat = null;
		imageInt = null;
		imageDouble = null;
	}

	public NiftiImage(NiftiHeader hdr) {
		this();
		// Copies only the header; no voxel array is allocated, so getVoxelCount stays -1 until
		// setImage or initImage.
		setBytes(hdr.getBytes());
	}

	public NiftiImage(NiftiImage nii) {
		this();
		copy(nii, this);
	}

	/**
	 * Deep-copies the header, extension and every non-null voxel array, so the two images share no
	 * arrays afterwards.
	 */
	public static void copy(NiftiImage nii, NiftiImage copy) {
		copy.setBytes(nii.getBytes());
		if (nii.extension != null) {
			int length = nii.extension.length;
			copy.extension = new byte[length];
			System.arraycopy(nii.extension, 0, copy.extension, 0, length);
		}

		if (nii.imageBoolean != null) {
			int length = nii.imageBoolean.length;
			copy.imageBoolean = new boolean[length];
			System.arraycopy(nii.imageBoolean, 0, copy.imageBoolean, 0, length);
		}

		if (nii.imageByte != null) {
			int length = nii.imageByte.length;
			copy.imageByte = new byte[length];
			System.arraycopy(nii.imageByte, 0, copy.imageByte, 0, length);
		}

		if (nii.imageDouble != null) {
			int length = nii.imageDouble.length;
			copy.imageDouble = new double[length];
			System.arraycopy(nii.imageDouble, 0, copy.imageDouble, 0, length);
		}

		if (nii.imageFloat != null) {
			int length = nii.imageFloat.length;
			copy.imageFloat = new float[length];
			System.arraycopy(nii.imageFloat, 0, copy.imageFloat, 0, length);
		}

		if (nii.imageInt != null) {
			int length = nii.imageInt.length;
			copy.imageInt = new int[length];
			System.arraycopy(nii.imageInt, 0, copy.imageInt, 0, length);
		}

		if (nii.imageShort != null) {
			int length = nii.imageShort.length;
			copy.imageShort = new short[length];
			System.arraycopy(nii.imageShort, 0, copy.imageShort, 0, length);
		}

		// A null source path throws here and is swallowed, leaving copy.path as it was.
		try {
			copy.path = nii.path.getAbsoluteFile();
		} catch (Exception e) {
		}
	}

	public void setFile(File f) {
		path = f;
	}

	public String getPath() {
		if (path == null) {
			return null;
		}
		return path.getPath();
	}

	public String getName() {
		if (path == null) {
			return null;
		}
		return path.getName();
	}

	public void out(PrintStream out) {
		super.out(out);
		if (extension == null) {
			out.println("extension bytes: null");
		} else {
			out.println("extension bytes: " + extension.length);
		}
		/*	display image types:		*/
		
		if (imageBoolean != null) {
			out.println("image (binary): " + imageBoolean.length);
		}
		if (imageByte != null) {
			out.println("image (byte): " + imageByte.length);
		}
		if (imageShort != null) {
			out.println("image (short): " + imageShort.length);
		}
		if (imageInt != null) {
			out.println("image (int): " + imageInt.length);
		}
		if (imageFloat != null) {
			out.println("image (float): " + imageFloat.length);
		}
		if (imageDouble != null) {
			out.println("image (double): " + imageDouble.length);
		}
		out.println();
	}

	/**
	 * A voxel counts as set when any of its encoded bytes is non-zero; returns null when there is
	 * no data array for the current type.
	 */
	public boolean[] getMask() {
		int nVoxels = getVoxelCount();
		if (nVoxels < 0) {
			return null;
		}

		boolean[] mask = new boolean[nVoxels];
		for (int i = 0; i < nVoxels; i++) {
			mask[i] = false;
			byte[] voxel = getVoxelBytes(i);
			for (int j = 0; j < voxel.length; j++) {
				if (voxel[j] != (byte) 0) {
					mask[i] = true;
				}
			}
		}
		return mask;
	}

	/**
	 * Replaces the data with 0/1 bytes: 1 wherever any byte of the voxel was non-zero.
	 */
	public void setMaskByteImage() {
		int nVoxels = getVoxelCount();
		if (nVoxels < 0) {
			return;
		}

		byte[] mask = new byte[nVoxels];
		for (int i = 0; i < nVoxels; i++) {
			mask[i] = (byte) 0;
			byte[] voxel = getVoxelBytes(i);
			for (int j = 0; j < voxel.length; j++) {
				if (voxel[j] != (byte) 0) {
					mask[i] = (byte) 1;
				}
			}
		}
		// The type must change before setImage, which refuses a byte array unless the header
		// already says byte.
		setDataType(DT_BYTE);
		setImage(mask);
	}

	public int getNonZeroVoxels() {
		if (nonZeroVoxels == -1) {
			countNonZeroVoxels();
		}
		return nonZeroVoxels;
	}

	/**
	 * Stops at the first non-zero byte so a voxel is counted once; with no data, getVoxelCount is
	 * -1 and the tally stays 0.
	 */
	private void countNonZeroVoxels() {
		int tally = 0;
		int voxels = getVoxelCount();
		for (int i = 0; i < voxels; i++) {
			byte[] bytes = getVoxelBytes(i);
			for (int b = 0; b < bytes.length; b++) {
				if (bytes[b] != 0) {
					tally++;
					break;
				}
			}
		}
		nonZeroVoxels = tally;
	}

	/**
	 * The getters return the live arrays; writing into them changes the image without resetting
	 * the non-zero cache.
	 */
	public boolean[] getBinaryImage() {
		return imageBoolean;
	}

	public byte[] getByteImage() {
		return imageByte;
	}

	public short[] getShortImage() {
		return imageShort;
	}

	public int[] getIntegerImage() {
		return imageInt;
	}

	public float[] getFloatImage() {
		return imageFloat;
	}

	public double[] getDoubleImage() {
		return imageDouble;
	}

	/**
	 * Product of dims 1 to 3 only; dim[0] and any fourth dimension are ignored.
	 */
	private int calcVoxels() {
		short[] dim = getDimensions();
		return dim[1] * dim[2] * dim[3];
	}

	/**
	 * Keeps at most one array non-null, which getVoxelBytes needs since it picks the short, int,
	 * float or double array by null check alone.
	 */
	private void clearImage() {
		imageBoolean = null;
		imageByte = null;
		imageShort = null;
		imageInt = null;
		imageFloat = null;
		imageDouble = null;
	}

	public void setImage(boolean[] b) {
		// The header data type must already match; on a mismatch nothing changes. A wrong length
		// is only logged: the array is stored as given, not copied.
		if (getDataType() != DT_BINARY) {
			System.out.println("NiftiImage.setImage(boolean[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(boolean[]) - bad dimensions");
		}

		imageBoolean = b;
		nonZeroVoxels = -1;
	}

	public void setImage(byte[] b) {
		if (getDataType() != DT_BYTE) {
			System.out.println("NiftiImage.setImage(byte[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(byte[]) - bad dimensions");
		}

		imageByte = b;
		nonZeroVoxels = -1;
	}

	public void setImage(short[] b) {
		if (getDataType() != DT_SHORT) {
			System.out.println("NiftiImage.setImage(short[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(short[]) - bad dimensions");
		}

		imageShort = b;
		nonZeroVoxels = -1;
	}

	public void setImage(int[] b) {
		if (getDataType() != DT_INT) {
			System.out.println("NiftiImage.setImage(int[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(int[]) - bad dimensions");
		}

		imageInt = b;
		nonZeroVoxels = -1;
	}

	public void setImage(float[] b) {
		if (getDataType() != DT_FLOAT) {
			System.out.println("NiftiImage.setImage(float[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(float[]) - bad dimensions");
		}

		imageFloat = b;
		nonZeroVoxels = -1;
	}

	public void setImage(double[] b) {
		if (getDataType() != DT_DOUBLE) {
			System.out.println("NiftiImage.setImage(double[]) - bad data type");
			return;
		}
		clearImage();

		if (b == null || b.length != calcVoxels()) {
			System.out.println("NiftiImage.setImage(double[]) - bad dimensions");
		}

		imageDouble = b;
		nonZeroVoxels = -1;
	}

	/**
	 * Runs setQTalairach on each command-line path.
	 */
	public static void main(String[] args) {
		setQTalairach(args);
	}

	public static void testUnderlay(String name) {
		NiftiImage nii = readNiftiImage(name);
		if (nii == null) {
			System.out.println(name + " doesn't exist");
			return;
		}

		nii = fixHeaderInfo(nii);
		// The prefix goes on the whole string, so "dir/a.nii" is saved as "head_dir/a.nii".
		nii.save("head_" + name);
	}

	/**
	 * Rebuilds the image on a grid whose offsets are the source's minimum world coordinates,
	 * moving each voxel to the index at its same world position; the extension array is shared,
	 * not copied.
	 */
	private static NiftiImage flip(NiftiImage orig) {
		NiftiImage copy = new NiftiImage();
		copy.setBytes(orig.getBytes());
		copy.extension = orig.extension;

		float[] min = orig.getMinXYZ();
		copy.setRotationalOffset(min[0], min[1], min[2]);
		copy.setAffineOffset(min[0], min[1], min[2]);
		copy.initImage();

		int max = orig.getVoxelCount();
		for (int i = 0; i < max; i++) {
			float[] xyz = orig.getXYZ(i);
			byte[] bytes = orig.getVoxelBytes(i);
			int index = copy.getIndex(xyz[0], xyz[1], xyz[2]);
			copy.setVoxelBytes(index, bytes);
		}

		return copy;
	}

	/**
	 * Geometry comes from head; data type and values come from image, sampled at each new voxel's
	 * world coordinate. New voxels outside the image's volume are logged and left 0.
	 */
	public static NiftiImage convertHeader(NiftiHeader head, NiftiImage image) {
		// Starts from image's header so the data type and bits carry over, then overwrites
		// geometry from head.
		NiftiImage nii = new NiftiImage();
		nii.setBytes(image.getBytes());
		short[] dim = head.getDimensions();
		float[] vox = head.getVoxelSizes();
		nii.setDimensions(dim);
		nii.setVoxelSizes(vox);

		float[] quat = head.getQuaterns();		
		float[] qoff = head.getQOffsets();
		short qcode = head.getQCode();
		nii.setRotationalOrientation(qcode, vox[0], quat, qoff);

		short scode = head.getSCode();
		float[] srowx = head.getSFormX();
		float[] srowy = head.getSFormY();
		float[] srowz = head.getSFormZ();
		nii.setAffineOrientation(scode, srowx, srowy, srowz);

		nii.extension = image.extension;
		nii.initImage();

		int nVox = nii.getVoxelCount();
		for (int i = 0; i < nVox; i++) {
			float[] xyz = nii.getXYZ(i);
			int index = image.getIndex(xyz);
			if (index < 0 || index >= image.getVoxelCount()) {
				// Logs world coordinate, new index and source index; the skipped voxel keeps the
				// zero initImage gave it.
				System.out.println(xyz[0] + "," + xyz[1] + "," + xyz[2] + "\t" + i + "\t" + index);
				continue;
			}
			byte[] b = image.getVoxelBytes(index);
			nii.setVoxelBytes(i, b);
		}

		return nii;
	}

	/**
	 * Sets each file's q-form code to 3 and saves over the input; files already at 3 are left
	 * untouched, unreadable ones are reported and skipped.
	 */
	public static void setQTalairach(String[] args) {
		for (int i = 0; i < args.length; i++) {
			NiftiImage nii = readNiftiImage(args[i]);
			if (nii == null) {
				System.out.println(args[i] + " didn't work");
				continue;
			}

			short code = nii.getQCode();
			if (code == 3) {
				System.out.println(args[i] + " already good");
			} else {
				nii.setQCode((short) 3);
				System.out.println(args[i] + " " + code + " to " + nii.getQCode());
				nii.save(args[i]);
			}
		}
	}

	/**
	 * Expects a short-typed image; getShortImage returning null would fail at the loop below.
	 */
	public static NiftiImage fixHeaderInfo(NiftiImage nii) {
		boolean flipped = false;
		boolean noNegatives = true;// force no values < 0
		boolean setMinMax = true;
		float[] quat = nii.getQuaterns();
		for (int i = 0; i < quat.length; i++) {
			// Any non-zero quaternion component makes the image be rebuilt by flip before
			// orientation is reset.
			if (quat[i] != 0) {
				flipped = true;
			}
		}

		if (flipped) {
			nii = flip(nii);
		}

		nii.setAffineOrientation();

		short[] image = nii.getShortImage();
		short min = Short.MAX_VALUE;
		short max = Short.MIN_VALUE;
		// Both flags are true here, so the loop visits every voxel.
		for (int i = 0; i < image.length && (setMinMax || noNegatives); i++) {
			ByteConverter.swapShort(image[i]);
			if (image[i] < 0 && noNegatives) {
				image[i] = 0;
			}

			// Values above the header's max are logged with their world coordinate and zeroed, so
			// min and max below are taken after clamping.
			if (image[i] > nii.getMax()) {
				float[] xyz = nii.getXYZ(i);
				System.out.println("(" + xyz[0] + "," + xyz[1] + "," + xyz[2] + ") = " + image[i] + " > " + nii.getMax());
				image[i] = 0;
			}

			if (image[i] < min) {
				min = image[i];
			}
			if (image[i] > max) {
				max = image[i];
			}
		}

		if (setMinMax) {
			nii.setMinMax(min, max);
		}

		float vox = nii.getVoxelSize();
		short[] dim = nii.getDimensions();
		// Rewrites dims from dims 1 to 3 with one voxel size for all axes.
		nii.setDimensions(dim[1], dim[2], dim[3], vox);
		nii.setUnits((byte) 2);
		nii.setDescription("Colin brain normalized to Talairach space");
		nii.setIntent((short) 0, "");
		nii.setAuxiliaryFile("");
		return nii;
	}

	/**
	 * Builds two masks from a short image: values at or above thresh become 1 and are saved as
	 * mask_smaller.nii, then dilated by one voxel and saved as mask_bigger.nii in the working
	 * directory.
	 */
	public static void createMasks(String name, int thresh) {
		System.out.println("loading " + name);
		NiftiImage under = readNiftiImage(name);
		if (under == null) {
			System.out.println("unable to read " + name);
			return;
		}
		NiftiImage nii = new NiftiImage();
		nii.setBytes(under.getBytes());
		nii.setDescription("Mask based on Talairach aligned Colin brain");
		// Shares under's short array, so thresholding rewrites it too; this needs the copied
		// header to say short.
		nii.setImage(under.getShortImage());
		nii.setAffineOrientation();
		maskThreshold(nii, thresh);
		nii.setMaskByteImage();
		nii.save("mask_smaller.nii");
		maskPlusPlus(nii, 1, 1);
		nii.save("mask_bigger.nii");
	}

	/**
	 * Rewrites the short array in place: with threshold 100, 99 becomes 0 and 100 becomes 1.
	 */
	public static void maskThreshold(NiftiImage nii, int threshold) {
		System.out.println("thresholding mask to " + threshold + "...");
		short[] image = nii.getShortImage();
		int sum = 0;

		for (int i = 0; i < image.length; i++) {
			if (image[i] >= threshold) {
				image[i] = 1;
			} else {
				image[i] = 0;
			}
			if (image[i] > 0) {
				sum++;
			}

		}
		nii.setImage(image);
		// Set after setImage, because setImage resets the cache to -1.
		nii.nonZeroVoxels = sum;
		nii.setMinMax(0.0f, 1.0f);

		System.out.println("mask has " + sum + " of " + image.length + " voxels");
	}

	/**
	 * Dilates a byte mask: a voxel becomes 1 when at least nHits of the (2r+1)^3 neighbours,
	 * itself included, are set; radius 1 gives 27 cells.
	 */
	public static void maskPlusPlus(NiftiImage nii, int radius, int nHits) {
		System.out.print("expanding mask by " + radius);
		int total = (2 * radius + 1) * (2 * radius + 1) * (2 * radius + 1);
		System.out.println(" (" + nHits + "/" + total + ")...");

		byte[] small = nii.getByteImage();
		// Truncated to int, so a 1.5 voxel size steps neighbours by 1 world unit.
		int vox = (int) nii.getVoxelSize();

		byte[] big = new byte[small.length];
		float[] near = new float[3];

		int sum = 0;
		for (int i = 0; i < big.length; i++) {
			float[] xyz = nii.getXYZ(i);

			// Logs progress once per slice, at the voxel whose x and y world coordinates are 0 and
			// whose z is whole.
			if (xyz[0] == 0 && xyz[1] == 0 && (xyz[2] % 1.0f) == 0) {
				System.out.println("slice " + xyz[2]);
			}

			boolean found = false;
			int tally = 0;
			for (int x = -1 * radius; x <= radius; x++) {
				for (int y = -1 * radius; y <= radius; y++) {
					for (int z = -1 * radius; z <= radius; z++) {
						near[0] = (xyz[0] + x * vox);
						near[1] = (xyz[1] + y * vox);
						near[2] = (xyz[2] + z * vox);
						try {
							// Neighbours are found by world coordinate; ones outside the volume
							// throw and are skipped.
							if (small[nii.getIndex(near)] > 0) {
								tally++;
							}
						} catch (Exception e) {
						}
						// Stops scanning once enough hits are found; the two checks below carry
						// the break out of the outer loops.
						if (tally >= nHits) {
							break;
						}
					}
					if (tally >= nHits) {
						break;
					}
				}
				if (tally >= nHits) {
					break;
				}
			}
			if (tally >= nHits) {
				big[i] = 1;
				sum++;
			} else {
				big[i] = 0;
			}
		}

		System.out.println("increased to " + sum + " voxels");
		nii.setImage(big);
	}

	/**
	 * Loads two masks as class resources and writes their difference: 1 where only the first is
	 * set, -1 where only the second is.
	 */
	public void compareMasks(String one, String two) {
		NiftiImage ni1 = readNiftiImage(getClass(), one + ".nii");
		if (ni1 == null) {
			System.out.println("unable to read " + one + ".nii from jar");
			return;
		}

		NiftiImage ni2 = readNiftiImage(getClass(), two + ".nii");
		if (ni2 == null) {
			System.out.println("unable to read " + two + ".nii from jar");
			return;
		}

		boolean[] m1 = ni1.getMask();
		boolean[] m2 = ni2.getMask();

		if (m1.length != m2.length) {
			System.out.println("different shaped masks");
			return;
		}

		int nLess = 0;
		int nMore = 0;
		byte[] diff = new byte[m1.length];

		for (int i = 0; i < m1.length; i++) {
			if (m1[i] == m2[i]) {
				diff[i] = 0;
			} else if (m1[i]) {
				diff[i] = 1;
				nMore++;
			} else {
				diff[i] = -1;
				nLess++;
			}
		}

		if (nLess + nMore == 0) {
			System.out.println(one + " = " + two);
			return;
		}

		System.out.println(one + " has " + nMore + " " + two + " has " + nLess + " unique voxels");

		int min = 0;
		int max = 0;

		if (nLess > 0) {
			min = -1;
		}
		if (nMore > 0) {
			max = 1;
		}

		// Uses ni1's header for the output; setImage(diff) only takes effect if ni1 already has
		// the byte data type.
		ni1.setMinMax(min, max);
		ni1.setImage(diff);

		ni1.save(one + "^" + two + ".nii");
	}

	public void setExtensionBytes(byte[] b) {
		extension = b;
		// Moves the data offset so voxels start just after the new extension.
		setOffset(348 + extension.length);
	}

	public void setExtensionBytes(String s) {
		setExtensionBytes(getExtensionBytes(s));
	}

	/**
	 * Joins each row's labels with "." and ends each row with a newline; every row needs at least
	 * one label, since substring cuts the last character.
	 */
	public void setTalairachExtension(String[][] labels) {
		String total = "";
		for (int i = 0; i < labels.length; i++) {
			String line = "";
			for (int j = 0; j < labels[i].length; j++) {
				line = line + labels[i][j] + ".";
			}
			line = line.substring(0, line.length() - 1) + "\n";
			total = total + line;
		}
		setExtensionBytes(total);
	}

	public String getExtensionString() {
		return getExtensionString(extension);
	}

	/**
	 * Skips the first 12 bytes (the 4-byte lead plus size and code fields) and trims up to 15
	 * trailing zero bytes; any failure, such as a short or null array, gives null.
	 */
	private static String getExtensionString(byte[] ext) {
		try {
			int start = 12;
			int size = ext.length - start;
			for (int i = 1; i < 16; i++) {
				if (ext[ext.length - i] != 0) {
					break;
				}
				size--;
			}
			return new String(ext, start, size);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a 4-byte lead of 0, then a size field, a code field of 4 and the text. For "abc", 3 +
	 * 8 = 11 rounds up to 16, giving a 20-byte array with the text at bytes 12 to 14. Each char
	 * keeps only its low 8 bits.
	 */
	public static byte[] getExtensionBytes(String ext) {
		int length = ext.length() + 8;// extension size and code fields
		
		// round up to a multiple of 16 bytes
		int size = length / 16;
		if (length % 16 != 0) {
			size++;
		}
		size *= 16;
		byte[] extensions = new byte[size + 4];
		
		byte[] num = ByteConverter.getBytes(0);
		for (int i = 0; i < 4; i++) {
			extensions[i] = num[i];
		}
		num = ByteConverter.getBytes(size);
		for (int i = 0; i < 4; i++) {
			extensions[i + 4] = num[i];
		}
		num = ByteConverter.getBytes(4);
		for (int i = 0; i < 4; i++) {
			extensions[i + 8] = num[i];
		}
		for (int i = 0; i < ext.length(); i++) {
			extensions[i + 12] = (byte) ext.charAt(i);
		}
		return extensions;
	}

	/**
	 * Allocates a zeroed array for the header's data type; other arrays are not cleared here.
	 */
	private void initImage() {
		short[] dim = getDimensions();
		int nVoxels = dim[1] * dim[2] * dim[3];

		if (isBinaryImage()) {
			imageBoolean = new boolean[nVoxels];
		}

		if (isByteImage()) {
			imageByte = new byte[nVoxels];
		}

		if (isShortImage()) {
			imageShort = new short[nVoxels];
		}

		if (isIntegerImage()) {
			imageInt = new int[nVoxels];
		}

		if (isFloatImage()) {
			imageFloat = new float[nVoxels];
		}

		if (isDoubleImage()) {
			imageDouble = new double[nVoxels];
		}
	}

	/**
	 * Length of the array that matches the data type, or -1 when that array is null or the type is
	 * none of the six.
	 */
	public int getVoxelCount() {
		int nVoxels = -1;

		if (imageBoolean != null && isBinaryImage()) {
			nVoxels = imageBoolean.length;
		}

		if (imageByte != null && isByteImage()) {
			nVoxels = imageByte.length;
		}

		if (imageShort != null && isShortImage()) {
			nVoxels = imageShort.length;
		}

		if (imageInt != null && isIntegerImage()) {
			nVoxels = imageInt.length;
		}

		if (imageFloat != null && isFloatImage()) {
			nVoxels = imageFloat.length;
		}

		if (imageDouble != null && isDoubleImage()) {
			nVoxels = imageDouble.length;
		}

		return nVoxels;
	}

	public Foci getVoxel(int index) {
		// Coordinates come from the header; only the value is filled here.
		Foci f = super.getVoxel(index);

		try {
			if (isBinaryImage()) {
				if (imageBoolean[index]) {
					f.value = 1.0f;
				} else {
					f.value = 0.0f;
				}
			}

			if (isByteImage()) {
				f.value = imageByte[index];
			}

			if (isShortImage()) {
				f.value = imageShort[index];
			}

			if (isIntegerImage()) {
				f.value = imageInt[index];
			}

			if (isFloatImage()) {
				f.value = imageFloat[index];
			}

			if (isDoubleImage()) {
				// Double values are narrowed to float.
				f.value = (float) imageDouble[index];
			}
		} catch (Exception e) {
			// Any failure, such as an index out of range or no array, gives NaN rather than
			// throwing.
			f.value = Float.NaN;
		}
		return f;
	}

	/**
	 * Binary and byte voxels give one byte (booleans as 0 or 1); the wider types are encoded by
	 * ByteConverter; null when no array is set.
	 */
	private byte[] getVoxelBytes(int i) {
		if (isBinaryImage()) {
			if (imageBoolean[i]) {
				return new byte[] { (byte) 1 };
			} else {
				return new byte[] { (byte) 0 };
			}
		}

		if (isByteImage()) {
			return new byte[] { imageByte[i] };
		}

		if (imageShort != null) {
			return ByteConverter.getBytes(imageShort[i]);
		}

		if (imageInt != null) {
			return ByteConverter.getBytes(imageInt[i]);
		}

		if (imageFloat != null) {
			return ByteConverter.getBytes(imageFloat[i]);
		}

		if (imageDouble != null) {
			return ByteConverter.getBytes(imageDouble[i]);
		}

		return null;
	}

	private void setVoxelBytes(int i, byte[] b) {
		// Rejects empty input and input shorter than the header's bits per voxel divided by 8;
		// extra bytes are ignored.
		if (b == null || b.length < 1) {
			System.out.println("NiftiImage.setVoxelBytes: byte[] null or empty");
			return;
		}

		int nBits = getBits();
		if (b.length < nBits / 8) {
			System.out.println("NiftiImage.setVoxelBytes: byte[" + b.length + "] < " + nBits + " bits");
			return;
		}

		if (isBinaryImage()) {
			// A boolean is true only when the first byte is exactly 1.
			imageBoolean[i] = b[0] == 1;
		}

		if (isByteImage()) {
			imageByte[i] = b[0];
		}

		if (isShortImage()) {
			imageShort[i] = ByteConverter.getShort(b, 0);
		}

		if (isIntegerImage()) {
			imageInt[i] = ByteConverter.getInt(b, 0);
		}

		if (isFloatImage()) {
			imageFloat[i] = ByteConverter.getFloat(b, 0);
		}

		if (isDoubleImage()) {
			imageDouble[i] = ByteConverter.getDouble(b, 0);
		}
	}

	private void checkOffset() {
		int offset = getOffset();

		// The offset must equal 348 plus the extension length or readers would look for data in
		// the wrong place.
		if (offset != (348 + extension.length)) {
			offset = 348 + extension.length;
			setOffset(offset);
			System.out.println("changed offset to " + offset);
		}
	}

	private void writeNiftiBytes(OutputStream out) throws Exception {
		// Runs before getBytes so the header written out carries the corrected offset.
		checkOffset();

		out.write(getBytes());
		out.write(extension);

		int length = getVoxelCount();

		for (int i = 0; i < length; i++) {
			out.write(getVoxelBytes(i));
		}
	}

	public byte[] getNiftiBytes() {
		checkOffset();
		// Only a starting capacity; the stream grows as needed.
		int nBytes = getOffset() + getVoxelCount() * getBits() / 8;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(nBytes);

		try {
			writeNiftiBytes(baos);
			baos.flush();
			baos.close();
		} catch (Exception e) {
			System.out.println("NiftiImage.getNiftiBytes(): ");
			System.out.println(e.getMessage());
			return null;
		}

		return baos.toByteArray();
	}

	/**
	 * Returns 0 on success and -1 after logging any failure.
	 */
	public int save(File f) {
		return save(f.getAbsolutePath());
	}

	public int save(String s) {
		try (FileOutputStream fout = new FileOutputStream(s)) {
			BufferedOutputStream bos = new BufferedOutputStream(fout);

			writeNiftiBytes(bos);

			bos.flush();
			// Closing the buffer also closes fout; the resource block closes it again.
			bos.close();
		} catch (Exception e) {
			System.out.println("NiftiImage.save(String): ");
			System.out.println(e.getMessage());
			return -1;
		}

		return 0;
	}

	public static NiftiImage readNiftiImage(String name) {
		return readNiftiImage(new File(name));
	}

	public static NiftiImage readNiftiImage(File f) {
		// Returns null for a missing file, and any failure, including a null result from the
		// stream reader, is caught and turned into null.
		if (!f.exists()) {
			return null;
		}
		try (FileInputStream fis = new FileInputStream(f)) {
			NiftiImage nii = readNiftiImage(new BufferedInputStream(fis));
			nii.setFile(f);
			return nii;
		} catch (Throwable t) {
			System.out.println("readNiftiImage: can't read file " + f.getAbsolutePath());
			return null;
		}
	}

	public static NiftiImage readNiftiImage(Class c, String name) {
		BufferedInputStream bin;

		try {
			// Any failure to open the resource gives null.
			bin = FileIO.openStream(c, name);
		} catch (Exception e) {
			return null;
		}

		NiftiImage nii = null;
		// Closes the stream; an IOException on close is ignored and a read image is still
		// returned.
		try (bin) {
			nii = readNiftiImage(bin);
		} catch (IOException e) {
		}
		if (nii != null) {
			nii.setFile(new File(name));
		}
		return nii;
	}

	public static NiftiImage readNiftiImage(BufferedInputStream bin) {
		if (bin == null) {
			return null;
		}

		NiftiImage nifti = new NiftiImage();
		int nBytes;

		try {
			byte[] b = new byte[348];
			// readNBytes keeps reading until 348 bytes or end of stream, so a short count means
			// the stream ended.
			nBytes = bin.readNBytes(b, 0, 348);// read header
			if (nBytes < 348) {
				throw new EOFException("header ends after " + nBytes + " bytes");
			}
			nifti.setBytes(b);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		int offset = nifti.getOffset();
		// Offset 352 gives 4 extension bytes; offset 348 gives 0, which is raised to 4.
		int size = offset - 348;
		if (size < 4) {
			size = 4;// at least 4 bytes
		}

		try {
			byte[] ext = readBytes(bin, size);
			// Pads with zeros to at least 4 bytes when the stream ended early.
			nifti.extension = Arrays.copyOf(ext, Math.max(ext.length, 4));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		short[] dim = nifti.getDimensions();
		// Computed as long so large sizes such as 2000 cubed, which exceed an int, are caught by
		// the check below rather than wrapping.
		long expectedVoxels = (long) dim[1] * dim[2] * dim[3];
		int bytes = nifti.getBits() / 8;
		byte[] data;
		try {
			long length = expectedVoxels * bytes;
			// Negative counts and sizes too big for one byte array are rejected before any data is
			// read.
			if (expectedVoxels < 0 || expectedVoxels > Integer.MAX_VALUE || bytes < 0
					|| length > Integer.MAX_VALUE - 8) {
				throw new IOException("invalid image dimensions");
			}
			data = readBytes(bin, length);
			if (data.length < length) {
				throw new EOFException("image data ends after " + data.length + " of " + length + " bytes");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		nifti.initImage();

		int nVoxels = nifti.getVoxelCount();
		try {
			// initImage allocates nothing for unsupported types, leaving the count at -1.
			if (nVoxels < 0) {
				throw new IOException("data type " + nifti.getDataType() + " not supported");
			}
			byte[] b = new byte[bytes];

			for (int i = 0; i < nVoxels; i++) {
				// One buffer is reused for every voxel since setVoxelBytes decodes it at once into
				// the typed array.
				System.arraycopy(data, i * bytes, b, 0, bytes);
				nifti.setVoxelBytes(i, b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return nifti;
	}

	/**
	 * Reads up to length bytes in 8 KB chunks and stops early at end of stream, so the result can
	 * be shorter; callers check the length.
	 */
	private static byte[] readBytes(BufferedInputStream bin, long length) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			int n = bin.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n < 0) {
				break;
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
}
