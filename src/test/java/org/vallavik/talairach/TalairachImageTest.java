/*
 * Tests TalairachImage against the atlas talairach.nii bundled beside Database. Each test copies
 * that resource into the working directory under the names TalairachImage reads, runs one method
 * with standard output captured, and checks the printed report or the files written. Expected
 * values come from the same atlas's label extension and voxel array, so they follow whatever atlas
 * the jar carries. After each test, every name in MADE is deleted, so output from one test can't
 * become input to the next.
 */
package org.vallavik.talairach;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.ImageHeader;
import org.vallavik.image.NiftiHeader;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.ByteConverter;

public class TalairachImageTest {
	/**
	 * The atlas grid is 141 by 172 by 110, or 2,667,720 voxels; tally tests use this as both the
	 * total and the first upper bound.
	 */
	private static final int VOXELS = 141*172*110;
	/**
	 * The full five-level label at (-50,20,10), the point two tests read or copy.
	 */
	private static final String BA9 = "Left Cerebrum.Frontal Lobe.Middle Frontal Gyrus.Gray Matter.Brodmann area 9";
	/**
	 * Every file the tests or TalairachImage write in the working directory; deleteMade removes
	 * each one after every test.
	 */
	private static final String[] MADE = { "128.nii", "bounds.nii", "talairach.nii", "networkTDImage.nii",
			"talairach_sorted.txt", "talairach_tally.txt", "tal_new.img", "tal_new.txt", "tal_new.hdr", "network_sorted.txt",
			"talairach.txt" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void deleteMade() {
		// File.delete just returns false for a name that was never made, so tests that wrote only
		// some of these files still clean up.
		for (String name : MADE) {
			new File(name).delete();
		}
	}

	/**
	 * Each name gets an identical copy of the bundled atlas, replacing any existing file; the
	 * resource is found relative to Database's package.
	 */
	private static void copyAtlas(String... names) throws IOException {
		for (String name : names) {
			try (InputStream in = Database.class.getResourceAsStream("talairach.nii")) {
				Files.copy(in, Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Standard output goes to a buffer and error output is discarded; the finally block restores
	 * both streams even when the runnable throws.
	 */
	private static String[] capture(Runnable r) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			r.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Lines split on any line break with limit -1, so a final newline leaves a trailing empty
		// element: 141 printed lines give an array of 142.
		return bytes.toString().split("\\R", -1);
	}

	private static String[] atlasLabels() {
		return NiftiImage.readNiftiImage(Database.class, "talairach.nii").getExtensionString().split("\n");
	}

	/** main prints level 1 to 5, each followed by the distinct names of that level in the jar's atlas. */
	@Test
	public void mainPrintsLevels() {
		// No local talairach.nii may exist, so main must read the atlas from the jar.
		assertFalse(new File("talairach.nii").exists());
		StringBuilder expected = new StringBuilder();
		// For each of the five dot-separated levels, the sorted distinct names are collected,
		// without the "*" placeholder.
		for (int level=0; level<5; level++) {
			TreeSet<String> names = new TreeSet<>();
			for (String line : atlasLabels()) {
				names.add(line.split("\\.")[level]);
			}
			names.remove("*");
			expected.append("level "+ (level+1) +"\n");
			for (String name : names) {
				expected.append(name +"\n");
			}
			expected.append("\n");
		}
		// Joining the captured lines with "\n" normalizes line endings; the trailing empty element
		// makes the join end like the expected blank line.
		assertEquals(expected.toString(), String.join("\n", capture(() -> TalairachImage.main(new String[0]))));
	}

	/** createShortImage writes tal_new.img (2 bytes a voxel, x flipped), tal_new.txt and a readable tal_new.hdr. */
	@Test
	public void createShortImageWritesImageLabelsAndHeader() throws IOException {
		// createShortImage reads its atlas from 128.nii.
		copyAtlas("128.nii");
		capture(() -> new TalairachImage().createShortImage());
		byte[] img = Files.readAllBytes(Paths.get("tal_new.img"));
		List<String> txt = Files.readAllLines(Paths.get("tal_new.txt"));
		assertEquals(2*VOXELS, img.length);
		// The header line holds the label count, then bounds -70..70, -102..69 and -42..67, which
		// span exactly 141, 172 and 110 voxels.
		assertEquals((txt.size()-1) +" -70 -102 -42 70 69 67", txt.get(0));
		// With x flipped, -50 maps to column 70+50=120; y 20 maps to 122, z 10 to 52; the short
		// there indexes the labels, offset by one for the header line.
		assertEquals(BA9, txt.get(1 + ByteConverter.getShort(img, 2*(70+50 + 141*(20+102 + 172*(10+42))))));
		// 348 bytes is the NIfTI-1 header size.
		assertEquals(348, new File("tal_new.hdr").length());
		NiftiHeader head = new NiftiHeader();
		assertTrue(head.setBytes(ImageHeader.readHeaderBytes("tal_new.hdr")));
		short[] dim = head.getDimensions();
		assertEquals("141 172 110", dim[1] +" "+ dim[2] +" "+ dim[3]);
	}

	/** compareDatabases reports nothing for two copies of the atlas, and each voxel where a changed copy differs. */
	@Test
	public void compareDatabasesReportsChangedVoxels() throws IOException {
		// bounds.nii and talairach.nii start as identical copies, so the first comparison must
		// find nothing.
		copyAtlas("bounds.nii", "talairach.nii");
		TalairachImage ti = new TalairachImage();
		assertFalse(String.join("\n", capture(ti::compareDatabases)).contains("Found a difference"));
		NiftiImage nii = NiftiImage.readNiftiImage("bounds.nii");
		short[] v = nii.getShortImage();
		// Two voxels change: the origin gets the Brodmann area 9 value, and (-30,-16,12) gets 0.
		v[nii.getIndex(0, 0, 0)] = v[nii.getIndex(-50, 20, 10)];
		v[nii.getIndex(-30, -16, 12)] = 0;
		nii.save("bounds.nii");
		String out = String.join("\n", capture(ti::compareDatabases));
		// Two reports split the output into three pieces.
		assertEquals(3, out.split("Found a difference").length);
		// Each report gives the changed label first, then the other copy's label; value 0 prints
		// as "*.*.*.*.*".
		assertTrue(out.contains("Found a difference at 0,0,0:\nimage:  "+ BA9 +"\nimage:  Inter-Hemispheric.*.*.*.*\n"));
		assertTrue(out.contains("Found a difference at -30,-16,12:\nimage:  *.*.*.*.*\n"));
	}

	/** printLabelTally prints each label line with its voxel count, and a value beyond the labels with its position. */
	@Test
	public void printLabelTallyCountsEachLabel() throws IOException {
		File f = tmp.newFile("atlas.nii");
		String[] labels = atlasLabels();
		NiftiImage nii = NiftiImage.readNiftiImage(Database.class, "talairach.nii");
		// The first voxel is set one past the last label index, so the tally must report it by
		// position rather than by name.
		nii.getShortImage()[0] = (short) labels.length;
		nii.save(f);
		// One extra slot holds the count for that out-of-range value.
		int[] count = new int[labels.length + 1];
		for (short s : nii.getShortImage()) {
			count[s]++;
		}
		String[] out = capture(() -> new TalairachImage().printLabelTally(f.getPath()));
		assertEquals(f.getPath() +": "+ labels.length +" labels", out[0]);
		assertEquals("value @ 0 is "+ labels.length, out[1]);
		for (int i=0; i<labels.length; i++) {
			assertEquals(labels[i] +"\t"+ count[i], out[i+2]);
		}
	}

	/**
	 * createSortedImage writes the labels and their tally, most voxels first, and names the unused labels of
	 * talairach.txt; tallyImage then writes network_sorted.txt: the labels of networkTDImage.nii, most voxels first.
	 */
	@Test
	public void createSortedImageThenTallyImage() throws IOException {
		String unused = "Left Cerebrum.Limbic Lobe.Cingulate Gyrus.Gray Matter.Brodmann area 24";
		// talairach.txt holds one label, which createSortedImage must list as unused.
		Files.writeString(Paths.get("talairach.txt"), unused +"\n");
		String report = String.join("\n", capture(() -> new TalairachImage().createSortedImage()));
		assertTrue(report, report.contains("\nfound unused labels:\n  "+ unused +"\ndone"));
		List<String> tally = Files.readAllLines(Paths.get("talairach_tally.txt"));
		List<String> sorted = Files.readAllLines(Paths.get("talairach_sorted.txt"));
		assertEquals("index  #voxels  label", tally.get(0));
		// Each tally row must have consecutive indexes from 0, a positive count no larger than the
		// one before, and the same label as the matching sorted line; counts must add up to every
		// voxel.
		int sum = 0, last = VOXELS;
		for (int i=1; i<tally.size(); i++) {
			// A limit of 3 keeps the spaces inside the label.
			String[] f = tally.get(i).trim().split("\\s+", 3);
			int n = Integer.parseInt(f[1]);
			assertEquals(i-1, Integer.parseInt(f[0]));
			assertTrue(n > 0 && n <= last);
			assertEquals(sorted.get(i-1), f[2]);
			last = n;
			sum += n;
		}
		assertEquals(VOXELS, sum);
		assertEquals(tally.size()-1, sorted.size());
		assertTrue(sorted.contains("Left Cerebellum.Posterior Lobe.Declive.Gray Matter.*"));

		// tallyImage reads the atlas as networkTDImage.nii.
		copyAtlas("networkTDImage.nii");
		String[] out = capture(() -> new TalairachImage().tallyImage());
		sorted = Files.readAllLines(Paths.get("network_sorted.txt"));
		// The tally lines are the last sorted.size() lines before the trailing empty element; the
		// line just above them starts with "stopping at i=".
		int first = out.length - 1 - sorted.size();
		sum = 0;
		last = VOXELS;
		assertTrue(out[first-1].startsWith("stopping at i="));
		for (int i=0; i<sorted.size(); i++) {
			String[] f = out[first+i].split("\t");
			int n = Integer.parseInt(f[0]);
			assertEquals(sorted.get(i), f[1]);
			assertTrue(n > 0 && n <= last);
			last = n;
			sum += n;
		}
		assertEquals(VOXELS, sum);
		assertEquals(atlasLabels().length, sorted.size());
		assertFalse(sorted.contains("null"));
	}

	/** testNearestGrayTies scans the whole volume and prints only its x lines: no gray label has level 1 "*". */
	@Test
	public void nearestGrayTiesScanWholeVolume() {
		String[] out = capture(() -> new TalairachImage().testNearestGrayTies());
		// 141 x lines, -70 to 70, plus the trailing empty element; any other printed line would
		// change the count.
		assertEquals(142, out.length);
		for (int x=-70; x<=70; x++) {
			assertEquals("x = "+ x, out[x+70]);
		}
	}
}
