/*
 * Exercises NiftiImage from end to end: images built in code, saved as single-file NIfTI, read
 * back, and compared byte for byte through getNiftiBytes and getBytes, so any change in layout
 * shows up here. It also tests the voxel-to-world mapping in both directions and the static mask
 * and resampling tools. Most files go to a JUnit temporary folder. createMasks and compareMasks
 * write fixed names into the working directory, so those tests delete the files in finally blocks.
 */
package org.vallavik.image;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NiftiImageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Voxel size is 1. In this file type 1 is paired with boolean arrays, 2 with byte, 4 with
	 * short, 8 with int, 16 with float and 64 with double.
	 */
	private static NiftiImage image(int type, int nx, int ny, int nz) {
		NiftiImage nii = new NiftiImage();
		nii.setDataType((short) type);
		nii.setDimensions((short) nx, (short) ny, (short) nz, 1f);
		return nii;
	}

	/**
	 * Value i*7 - 20, so 0 gives -20 and 59 gives 393: the data holds both negatives and values
	 * wider than a byte.
	 */
	private static short[] shorts(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			s[i] = (short) (i * 7 - 20);
		}
		return s;
	}

	/**
	 * Swaps System.out for an in-memory stream while r runs and restores it in finally, even if r
	 * throws, then returns what was printed.
	 */
	private static String capture(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** A short image built in code is saved and read back with its header, voxels and labels. */
	@Test
	public void savedImageReadsBackTheSame() throws Exception {
		// 3×4×5 = 60 short voxels of 2 bytes each, so the saved file must be getOffset() + 120
		// bytes long.
		NiftiImage nii = image(4, 3, 4, 5);
		nii.setVoxelSizes(new float[] { 1, 2, 2, 2, 1, 1, 1, 1 });
		nii.setAffineOrientation((short) 3, new float[] { -2, 0, 0, 10 }, new float[] { 0, 2, 0, -20 },
				new float[] { 0, 0, 2, -8 });
		nii.setRotationalOrientation((short) 3, 1, new float[] { 0, 0, 0 }, new float[] { 10, -20, -8 });
		nii.setMinMax(-20, 400);
		nii.setImage(shorts(60));
		// Each row of this table reads back as one line, its cells joined by dots and ending in a
		// newline.
		nii.setTalairachExtension(new String[][] { { "*", "*", "*", "*", "*" }, { "Left", "Lobe", "Gyrus", "Gray Matter", "*" } });
		File f = tmp.newFile("t.nii");
		assertEquals(0, nii.save(f));

		byte[] file = Files.readAllBytes(f.toPath());
		// The file must equal the in-memory serialization. Bytes 0–3, read big-endian, hold the
		// header size 348, and bytes 344–346 hold the magic "n+1".
		assertArrayEquals(file, nii.getNiftiBytes());
		assertEquals(348, java.nio.ByteBuffer.wrap(file).getInt(0));
		assertEquals("n+1", new String(file, 344, 3, "US-ASCII"));
		assertEquals(nii.getOffset() + 60 * 2, file.length);

		NiftiImage back = NiftiImage.readNiftiImage(f.getPath());
		assertArrayEquals(nii.getBytes(), back.getBytes());
		assertArrayEquals(shorts(60), back.getShortImage());
		assertEquals("*.*.*.*.*\nLeft.Lobe.Gyrus.Gray Matter.*\n", back.getExtensionString());
		assertArrayEquals(file, back.getNiftiBytes());
	}

	/** Each voxel type is written and read back with its own width, and getVoxel gives its values. */
	@Test
	public void everyDataTypeRoundTrips() throws Exception {
		// Every image is 2×2×1 = 4 voxels, so each file must be 352 + 4 × getBits() / 8 bytes,
		// using integer division.
		NiftiImage[] images = { image(1, 2, 2, 1), image(2, 2, 2, 1), image(8, 2, 2, 1), image(16, 2, 2, 1), image(64, 2, 2, 1) };
		images[0].setImage(new boolean[] { true, false, false, true });
		images[1].setImage(new byte[] { 1, -1, 0, 127 });
		images[2].setImage(new int[] { 1, -1, 0, Integer.MAX_VALUE });
		images[3].setImage(new float[] { 1.5f, -1e-7f, 0, Float.MAX_VALUE });
		images[4].setImage(new double[] { 1.5, -1e-300, 0, Math.PI });
		// The expected value of voxel 3, as a float. true reads as 1, and Integer.MAX_VALUE and
		// Math.PI are narrowed to float. The comparison uses delta 0, so the value must survive
		// the round trip exactly.
		float[] last = { 1, 127, Integer.MAX_VALUE, Float.MAX_VALUE, (float) Math.PI };
		for (int i = 0; i < images.length; i++) {
			NiftiImage nii = images[i];
			File f = tmp.newFile();
			nii.save(f);
			assertEquals(352 + 4 * nii.getBits() / 8, f.length());
			NiftiImage back = NiftiImage.readNiftiImage(f);
			assertArrayEquals(nii.getNiftiBytes(), back.getNiftiBytes());
			assertTrue(ImageHeader.checkImageFile(back, f.getPath(), back.getOffset()));
			assertEquals(last[i], back.getVoxel(3).value, 0);
		}
	}

	/** out writes the header, the extension size and the image size to the given stream only. */
	@Test
	public void outWritesToGivenStream() {
		// capture proves nothing reaches System.out. The given stream must end with the extension
		// size line (4) and the image size line (4 bytes).
		NiftiImage nii = image(2, 2, 2, 1);
		nii.setImage(new byte[4]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertEquals("", capture(() -> nii.out(new PrintStream(bytes, true))));
		assertTrue(bytes.toString().endsWith("\nextension bytes: 4\nimage (byte): 4\n\n"));
	}

	/** getXYZ and getIndex are inverses under the sform, under a rotated qform, and without either. */
	@Test
	public void voxelIndexAndWorldCoordinatesRoundTrip() {
		// Both forms are set with code 1, and the expected values follow the sform. Voxel 43 = 1 +
		// 3*(2 + 4*3) is i=1, j=2, k=3, giving x = -2*1 + 10 = 8, y = 2*2 - 20 = -16 and z = 2*3 -
		// 8 = -2.
		NiftiHeader s = image(4, 3, 4, 5);
		s.setAffineOrientation((short) 1, new float[] { -2, 0, 0, 10 }, new float[] { 0, 2, 0, -20 },
				new float[] { 0, 0, 2, -8 });
		s.setRotationalOrientation((short) 1, 1, new float[] { 0, 0, 0.70710677f }, new float[] { 0, 0, 0 });
		assertArrayEquals(new float[] { 8, -16, -2 }, s.getXYZ(1 + 3 * (2 + 4 * 3)), 1e-4f);
		// getIndex rounds to the nearest voxel. i = (8.9 - 10) / -2 = 0.55 → 1, j = (-15.2 + 20) /
		// 2 = 2.4 → 2, k = (-1.2 + 8) / 2 = 3.4 → 3, which gives index 43.
		assertEquals(1 + 3 * (2 + 4 * 3), s.getIndex(8.9f, -15.2f, -1.2f));

		// With the qform only, voxel (1,2,3) scales by sizes 2, 3, 4 to (2,6,12). qfac -1 flips z
		// to -12. The quaternion's 90° turn about z maps (x,y) to (-y,x) = (-6,2). Adding the
		// offset (10,20,30) gives (4,22,18).
		NiftiHeader q = image(4, 3, 4, 5);
		q.setVoxelSizes(new float[] { -1, 2, 3, 4 });
		q.setRotationalOrientation((short) 1, -1, new float[] { 0, 0, 0.70710677f }, new float[] { 10, 20, 30 });
		assertArrayEquals(new float[] { 4, 22, 18 }, q.getXYZ(1 + 3 * (2 + 4 * 3)), 1e-4f);

		// With neither form set, coordinates are index × voxel size: (1×2, 2×3, 3×4) = (2,6,12).
		NiftiHeader none = image(4, 3, 4, 5);
		none.setVoxelSizes(new float[] { 1, 2, 3, 4 });
		assertArrayEquals(new float[] { 2, 6, 12 }, none.getXYZ(1 + 3 * (2 + 4 * 3)), 1e-4f);

		// For each mapping, all 60 voxel centres must map back to their own index, and a point far
		// outside the volume must give -1.
		for (NiftiHeader h : new NiftiHeader[] { s, q, none }) {
			for (int i = 0; i < 60; i++) {
				assertEquals(i, h.getIndex(h.getXYZ(i)));
			}
			assertEquals(-1, h.getIndex(500, 500, 500));
		}
	}

	/** main sets qform code 3 where it is missing, leaves code 3 alone and reports files it can't read. */
	@Test
	public void mainSetsQformCodeToTalairach() throws Exception {
		// File a keeps the default qform code, which main reports as 0, while b already has 3. b's
		// bytes must stay unchanged, a's voxels must survive the rewrite, and main must not create
		// the missing file.
		NiftiImage nii = image(4, 2, 2, 2);
		nii.setImage(shorts(8));
		File a = tmp.newFile("a.nii"), b = tmp.newFile("b.nii");
		nii.save(a);
		nii.setQCode((short) 3);
		nii.save(b);
		byte[] bBytes = Files.readAllBytes(b.toPath());
		String missing = new File(tmp.getRoot(), "missing.nii").getPath();

		String out = capture(() -> NiftiImage.main(new String[] { a.getPath(), b.getPath(), missing }));

		assertTrue(out, out.contains(a.getPath() + " 0 to 3"));
		assertTrue(out, out.contains(b.getPath() + " already good"));
		assertTrue(out, out.contains(missing + " didn't work"));
		NiftiImage back = NiftiImage.readNiftiImage(a);
		assertEquals(3, back.getQCode());
		assertArrayEquals(shorts(8), back.getShortImage());
		assertArrayEquals(bBytes, Files.readAllBytes(b.toPath()));
		assertFalse(new File(missing).exists());
	}

	/** createMasks thresholds an image into mask_smaller.nii and grows it by one voxel into mask_bigger.nii. */
	@Test
	public void createMasksThresholdsThenGrows() throws Exception {
		// Index 62 = 2 + 5*2 + 25*2 is the centre (2,2,2). Threshold 50 keeps only that voxel, and
		// growing it by one voxel along each axis gives the 3×3×3 block of 27.
		NiftiImage nii = image(4, 5, 5, 5);
		short[] v = new short[125];
		java.util.Arrays.fill(v, (short) 10);
		v[62] = 100;
		nii.setImage(v);
		File f = tmp.newFile("head.nii");
		nii.save(f);
		// Relative paths, because createMasks writes these names into the working directory.
		File small = new File("mask_smaller.nii"), big = new File("mask_bigger.nii");
		try {
			NiftiImage.createMasks(f.getPath(), 50);
			NiftiImage s = NiftiImage.readNiftiImage(small);
			NiftiImage b = NiftiImage.readNiftiImage(big);
			assertTrue(s.isByteImage());
			assertEquals(1, s.getNonZeroVoxels());
			assertEquals(1, s.getByteImage()[62]);
			assertEquals(0f, s.getMin(), 0);
			assertEquals(1f, s.getMax(), 0);
			assertEquals(27, b.getNonZeroVoxels());
			for (int i = 0; i < 125; i++) {
				// x = i%5, y = i/5%5 and z = i/25 must each lie within 1 of the centre 2.
				boolean near = Math.abs(i % 5 - 2) <= 1 && Math.abs(i / 5 % 5 - 2) <= 1 && Math.abs(i / 25 - 2) <= 1;
				assertEquals("voxel " + i, near ? 1 : 0, b.getByteImage()[i]);
			}
		} finally {
			small.delete();
			big.delete();
		}
	}

	/** Mask tools: any non-zero value is set, a count is redone after setImage, edges and nHits limit growth. */
	@Test
	public void maskRules() {
		// getMask counts any non-zero value, so -0.5 counts. The second setImage must redo the
		// count to 3. setMaskByteImage replaces the float data with a 0/1 byte image, leaving no
		// float image.
		NiftiImage f = image(16, 2, 2, 1);
		f.setImage(new float[] { 0, -0.5f, 3, 0 });
		assertArrayEquals(new boolean[] { false, true, true, false }, f.getMask());
		assertEquals(2, f.getNonZeroVoxels());
		f.setImage(new float[] { 1, 1, 1, 0 });
		assertEquals(3, f.getNonZeroVoxels());
		f.setMaskByteImage();
		assertArrayEquals(new byte[] { 1, 1, 1, 0 }, f.getByteImage());
		assertNull(f.getFloatImage());

		// A single seed at corner index 0. With 1 as the last argument it grows into the 2×2×2
		// corner block of 8, because growth stops at the volume's edges. With 2 the result is
		// empty, the seed itself included.
		NiftiImage corner = image(2, 4, 4, 4);
		byte[] one = new byte[64];
		one[0] = 1;
		corner.setImage(one.clone());
		NiftiImage.maskPlusPlus(corner, 1, 1);
		assertEquals(8, corner.getNonZeroVoxels());
		corner.setImage(one.clone());
		NiftiImage.maskPlusPlus(corner, 1, 2);
		assertEquals(0, corner.getNonZeroVoxels());

		// Values at or above 5 become 1 and the rest become 0, written into the short image
		// itself: 4→0, 5→1, 9→1.
		NiftiImage t = image(4, 3, 1, 1);
		t.setImage(new short[] { 4, 5, 9 });
		NiftiImage.maskThreshold(t, 5);
		assertArrayEquals(new short[] { 0, 1, 1 }, t.getShortImage());
		assertEquals(2, t.getNonZeroVoxels());
	}

	/** compareMasks writes one^two.nii: 1 where only the first mask is set, -1 where only the second. */
	@Test
	public void compareMasksWritesDifference() throws Exception {
		// compareMasks takes names without ".nii", works in the working directory, and writes
		// nothing when the masks are identical.
		File one = new File("one.nii"), two = new File("two.nii"), diff = new File("one^two.nii");
		try {
			NiftiImage m = image(2, 2, 2, 1);
			m.setImage(new byte[] { 1, 1, 0, 0 });
			m.save(one);
			m.save(two);
			new NiftiImage().compareMasks("one", "two");
			assertFalse(diff.exists());

			// Voxel 0 is set in both masks → 0. Voxel 1 is set only in the first → 1. Voxel 2
			// holds 5, counted as set only in the second → -1.
			m.setImage(new byte[] { 1, 0, 5, 0 });
			m.save(two);
			new NiftiImage().compareMasks("one", "two");
			NiftiImage d = NiftiImage.readNiftiImage(diff);
			assertArrayEquals(new byte[] { 0, 1, -1, 0 }, d.getByteImage());
			assertEquals(-1f, d.getMin(), 0);
			assertEquals(1f, d.getMax(), 0);
		} finally {
			one.delete();
			two.delete();
			diff.delete();
		}
	}

	/** fixHeaderInfo zeroes values below 0 and above the maximum and recomputes min and max. */
	@Test
	public void fixHeaderInfoClampsValues() {
		// The maximum is set before the data. 150 is above 100 and -5 is below 0, so both become
		// 0, leaving min 0 and max 50. The description is replaced with fixed text as well.
		NiftiImage nii = image(4, 2, 2, 1);
		nii.setMax(100);
		nii.setImage(new short[] { 150, -5, 50, 7 });
		NiftiImage fixed = NiftiImage.fixHeaderInfo(nii);
		assertArrayEquals(new short[] { 0, 0, 50, 7 }, fixed.getShortImage());
		assertEquals(0f, fixed.getMin(), 0);
		assertEquals(50f, fixed.getMax(), 0);
		assertEquals("Colin brain normalized to Talairach space", fixed.getDescription());
	}

	/** convertHeader samples an image's values at another header's voxels; those outside the image stay 0. */
	@Test
	public void convertHeaderResamples() {
		// The source uses an identity sform and value = index = x + 4y + 16z. The target sform
		// maps voxel (i,j,k) to (2i+1, 2j+1, 2k+1), so target 0 samples (1,1,1) → 21 and target 1
		// samples (3,1,1) → 23.
		NiftiImage src = image(4, 4, 4, 4);
		src.setAffineOrientation((short) 1, new float[] { 1, 0, 0, 0 }, new float[] { 0, 1, 0, 0 },
				new float[] { 0, 0, 1, 0 });
		short[] v = new short[64];
		for (int i = 0; i < 64; i++) {
			v[i] = (short) i;
		}
		src.setImage(v);
		src.setTalairachExtension(new String[][] { { "x" } });
		NiftiHeader head = new NiftiHeader();
		head.setDimensions((short) 2, (short) 2, (short) 2, 2f);
		head.setAffineOrientation((short) 2, new float[] { 2, 0, 0, 1 }, new float[] { 0, 2, 0, 1 },
				new float[] { 0, 0, 2, 1 });

		// The result takes its dimensions and sform code from head, and its data type and
		// extension from src.
		NiftiImage out = NiftiImage.convertHeader(head, src);

		assertArrayEquals(head.getDimensions(), out.getDimensions());
		assertEquals(2, out.getSCode());
		assertTrue(out.isShortImage());
		assertEquals("x\n", out.getExtensionString());
		assertArrayEquals(new short[] { 21, 23, 29, 31, 53, 55, 61, 63 }, out.getShortImage());
		// With offset 3, even i samples x = 3 and odd i samples x = 5, which lies outside the
		// 4-wide source, so those voxels stay 0.
		head.setAffineOffset(3, 1, 1);
		assertArrayEquals(new short[] { 23, 0, 31, 0, 55, 0, 63, 0 }, NiftiImage.convertHeader(head, src).getShortImage());
	}

	/** A truncated file reads as null; setImage of the wrong type keeps nothing new. */
	@Test
	public void badInputKeepsNothing() throws Exception {
		// An array whose type differs from the header's type is ignored: the same short array
		// stays in place and no float image appears. On an image holding no data, it leaves
		// nothing set and getVoxelCount reports -1.
		NiftiImage nii = image(4, 2, 2, 2);
		short[] data = shorts(8);
		nii.setImage(data);
		nii.setImage(new float[8]);
		assertSame(data, nii.getShortImage());
		assertNull(nii.getFloatImage());
		NiftiImage empty = image(4, 2, 2, 2);
		empty.setImage(new byte[8]);
		assertNull(empty.getByteImage());
		assertEquals(-1, empty.getVoxelCount());

		File f = tmp.newFile("cut.nii");
		nii.save(f);
		// Cutting one byte from the end makes readNiftiImage return null, as it also does for a
		// file that does not exist.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(f.length() - 1);
		}
		assertNull(NiftiImage.readNiftiImage(f));
		assertNull(NiftiImage.readNiftiImage(new File(tmp.getRoot(), "none.nii")));
	}
}
