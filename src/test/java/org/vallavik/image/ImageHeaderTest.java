/*
 * Checks ImageHeader's static file helpers against a NiftiHeader built in code. It covers header
 * bytes written and read back, raw voxel dumps of each primitive array type, and the size check
 * that compares an image file with the voxel count a header declares. Each test writes into a
 * JUnit temporary folder. Failure paths use a directory that does not exist, so writes fail and
 * return their error codes.
 */
package org.vallavik.image;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageHeaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Declares 2×3×4 = 24 voxels of short data, 2 bytes each, which checkImageFileMatchesSize
	 * depends on.
	 */
	private static NiftiHeader header() {
		NiftiHeader h = new NiftiHeader();
		h.setDataType(ImageHeader.DT_SHORT);
		h.setDimensions((short) 2, (short) 3, (short) 4, 1.5f);
		h.setMinMax(-3, 900);
		h.setDescription("header test");
		h.setRotationalOrientation((short) 3, -1, new float[] { 0.1f, 0.2f, 0.3f }, new float[] { -70, -102, -42 });
		h.setAffineOrientation();
		return h;
	}

	/**
	 * The write must return 0 before the length is measured, because every call reuses one path
	 * and a failed write would otherwise leave the earlier file's length behind.
	 */
	private static long written(int result, String path) {
		assertEquals(0, result);
		return new File(path).length();
	}

	/** writeHeader writes the 348 header bytes that readHeaderBytes gives back. */
	@Test
	public void headerFileRoundTrip() throws Exception {
		NiftiHeader h = header();
		String path = tmp.getRoot() + "/h.hdr";
		assertEquals(0, h.writeHeader(path));
		// Comparing with getBytes checks every field and the byte order at once, not just the
		// 348-byte length.
		byte[] b = ImageHeader.readHeaderBytes(path);
		assertArrayEquals(h.getBytes(), b);
		assertEquals(348, new File(path).length());

		// A missing file reads as null rather than throwing, and a path in a directory that does
		// not exist makes writeHeader return -1.
		assertNull(ImageHeader.readHeaderBytes(tmp.getRoot() + "/none.hdr"));
		assertEquals(-1, h.writeHeader(tmp.getRoot() + "/no/such/dir.hdr"));
	}

	/** Each writeImage overload writes voxel count times bytes per voxel, x fastest for 3-D arrays. */
	@Test
	public void writeImageWritesEveryVoxel() throws Exception {
		String p = tmp.getRoot() + "/i.img";
		// Each write overwrites p, so each length belongs to the latest array only: 6 bytes, 6×2,
		// 6×4, 6×4, 6×8, then 24 floats × 4 = 96 and 24 doubles × 8 = 192.
		assertEquals(6, written(ImageHeader.writeImage(p, new byte[6]), p));
		assertEquals(12, written(ImageHeader.writeImage(p, new short[6]), p));
		assertEquals(24, written(ImageHeader.writeImage(p, new int[6]), p));
		assertEquals(24, written(ImageHeader.writeImage(p, new float[6]), p));
		assertEquals(48, written(ImageHeader.writeImage(p, new double[6]), p));
		assertEquals(96, written(ImageHeader.writeImage(p, new float[2][3][4]), p));
		assertEquals(192, written(ImageHeader.writeImage(p, new double[2][3][4]), p));

		// With x fastest, f[x][y][z] lands at voxel x + 2*(y + 3*z). So f[1][0][0] is voxel 1 at
		// byte 4, f[0][1][0] is voxel 2 at byte 8, and f[0][0][1] is voxel 6 at byte 24. They are
		// read back with ByteBuffer's default big-endian order.
		float[][][] f = new float[2][3][4];
		f[1][0][0] = 1;
		f[0][1][0] = 2;
		f[0][0][1] = 3;
		ImageHeader.writeImage(p, f);
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(new File(p).toPath()));
		assertEquals(1f, bb.getFloat(4 * 1), 0);
		assertEquals(2f, bb.getFloat(4 * 2), 0);
		assertEquals(3f, bb.getFloat(4 * 6), 0);

		// The 1-D overloads report a failed write with -1, while the 3-D float overload returns
		// -10.
		String bad = tmp.getRoot() + "/no/such/dir.img";
		assertEquals(-1, ImageHeader.writeImage(bad, new short[1]));
		assertEquals(-10, ImageHeader.writeImage(bad, f));
	}

	/** checkImageFile accepts a file holding exactly the header's voxels after the offset. */
	@Test
	public void checkImageFileMatchesSize() throws Exception {
		NiftiHeader h = header();
		String p = tmp.getRoot() + "/c.img";
		ImageHeader.writeImage(p, new short[24]);
		// 24 shorts match the header's 24 voxels exactly. One voxel fewer, one more, or a missing
		// file all fail the check.
		assertTrue(ImageHeader.checkImageFile(h, p, 0));
		ImageHeader.writeImage(p, new short[23]);
		assertFalse(ImageHeader.checkImageFile(h, p, 0));
		ImageHeader.writeImage(p, new short[25]);
		assertFalse(ImageHeader.checkImageFile(h, p, 0));
		assertFalse(ImageHeader.checkImageFile(h, tmp.getRoot() + "/none.img", 0));

		// In a single .nii file the voxels follow the header and extensions, so the check is
		// started at getOffset rather than 0.
		NiftiImage nii = new NiftiImage(h);
		nii.setImage(new short[24]);
		File f = tmp.newFile("c.nii");
		nii.save(f);
		assertTrue(ImageHeader.checkImageFile(nii, f.getPath(), nii.getOffset()));
	}
}
