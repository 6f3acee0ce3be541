/*
 * Tests helpers in org.vallavik.util: reading and writing foci lists, meta-analysis foci files,
 * ALE and p-value description strings, coordinate parsing and rounding, file copying and URL
 * lookup, a length-limited text document, and version comparison. Most files go in a
 * TemporaryFolder that is removed after each test; the one bare-name file is deleted by its own
 * test.
 */
package org.vallavik.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	private static void assertFoci(float x, float y, float z, Foci f) {
		// A delta of 0 demands exact float equality.
		assertArrayEquals(new float[] { x, y, z }, new float[] { f.x, f.y, f.z }, 0);
	}

	/** A foci file of two experiments with comments is read, written and read again unchanged. */
	@Test
	public void fociListRoundTrip() throws Exception {
		File in = file("in.txt", "// study A\n1 2 3 x\n-4.5\t5,6\n\n\n# study B\nTable 2\n7 8 9\n");
		FociList list = new FociList();
		list.read(in);
		assertEquals(2, list.getCount());
		assertEquals(3, list.size());
		assertEquals("#7: \"Table 2\"", list.getReadErrors());
		// getFoci(0,1) is the second focus of experiment 0; getFoci(2) and getIndex(2) use a flat
		// focus index, and focus 2 lies in experiment 1.
		assertFoci(-4.5f, 5, 6, list.getFoci(0, 1));
		assertFoci(7, 8, 9, list.getFoci(2));
		assertEquals(1, list.getIndex(2));

		list.setPrecision(1);
		File out = new File(tmp.getRoot(), "out.txt");
		list.write(out);
		// Written form: tab-separated numbers, trailing text as "//x", runs of blank lines
		// collapsed to one, the bad line kept as "// Table 2", and precision 1 printing 1 rather
		// than 1.0.
		String written = "// study A\n1\t2\t3\t//x\n-4.5\t5\t6\n\n# study B\n// Table 2\n7\t8\t9\n";
		assertEquals(written, Files.readString(out.toPath()));

		FociList back = new FociList();
		back.read(out);
		// The bad line was written as a comment, so rereading finds no errors.
		assertNull(back.getReadErrors());
		assertEquals(2, back.getCount());
		assertEquals(2, back.getCount(0));
		assertFoci(1, 2, 3, back.getFoci(0, 0));
		assertFoci(-4.5f, 5, 6, back.getFoci(0, 1));
		assertFoci(7, 8, 9, back.getFoci(1, 0));
		back.setPrecision(1);
		back.write(out);
		// Writing the reread list gives identical text, so the format is stable over a round trip.
		assertEquals(written, Files.readString(out.toPath()));
	}

	/** writeFoci output is read back by readFoci and scanFoci; scanFoci splits experiments at blank lines. */
	@Test
	public void metaAnalysisFociFiles() throws Exception {
		String path = tmp.getRoot() + "/foci.txt";
		ArrayList<XyzCoordinates> list = new ArrayList<>();
		list.add(new XyzCoordinates(1, -2.5f, 3));
		list.add(new XyzCoordinates(-40, 20, 0));
		// The two strings are written as header lines above the foci.
		MetaAnalysisTools.writeFoci(path, new String[] { "# two foci", "-----" }, list);

		ArrayList read = MetaAnalysisTools.readFoci(path);
		assertEquals(list.toString(), read.toString());
		XyzCoordinates[][] scanned = MetaAnalysisTools.scanFoci(path);
		assertEquals(1, scanned.length);
		assertEquals(list.toString(), java.util.Arrays.asList(scanned[0]).toString());

		// The point above the "---" line is read by neither reader: scanFoci finds experiments of
		// 2 and 1 foci, split at the blank lines, and readFoci finds 3 foci.
		File two = file("two.txt", "0 0 0\n---\n# A\n1 2 3\n4 5 6\n\n\n// B\n7 8 9\n");
		scanned = MetaAnalysisTools.scanFoci(two.getPath());
		assertEquals(2, scanned.length);
		assertEquals(2, scanned[0].length);
		assertEquals("(7.0, 8.0, 9.0)", scanned[1][0].toString());
		assertEquals(3, MetaAnalysisTools.readFoci(two.getPath()).size());
		// A missing file gives null rather than an empty list.
		assertNull(MetaAnalysisTools.readFoci(tmp.getRoot() + "/none.txt"));
		// "1 2 3 4" has four numbers and is skipped; the blank line separates the two tables.
		File labelled = file("labelled.txt", "Table 1\n1 2 3\n1 2 3 4\n\nTable 2\n4 5 6\n");
		assertEquals("[[(1.0, 2.0, 3.0)], [(4.0, 5.0, 6.0)]]",
				java.util.Arrays.deepToString(MetaAnalysisTools.scanFoci(labelled.getPath())));
		// Only "4 5 6" survives: "1 2 3" sits above the dashed line, and "1 2" has too few
		// numbers; the trailing space is tolerated.
		assertEquals("[(4.0, 5.0, 6.0)]", MetaAnalysisTools.parseFoci("old\n1 2 3\n-- --\n4 5 6 \n1 2\n").toString());
	}

	/** ALE and p-value descriptions are parsed back into the values they were made from. */
	@Test
	public void aleAndPValueDescriptions() {
		String ale = MetaAnalysisTools.getAleDescription(1000, "10", "a", 12);
		// Mask 1000, foci name "a" and count 12 come first, then the width 10 after "!!";
		// getAleParts returns the fields as width, name, count, with null for the missing sub-name
		// and sub-count.
		assertEquals("1000!a:12!!10", ale);
		assertTrue(MetaAnalysisTools.isAleDescription(ale));
		assertArrayEquals(new String[] { "1000", "10", "a", "12", null, null }, MetaAnalysisTools.getAleParts(ale));

		String sub = MetaAnalysisTools.getAleDescription(2000, "8.5", "my!fo:ci", 20, "sub", 5);
		// "!" and ":" are separators, so they are removed from the foci name.
		assertArrayEquals(new String[] { "2000", "8.5", "myfoci", "20", "sub", "5" }, MetaAnalysisTools.getAleParts(sub));
		String longAle = MetaAnalysisTools.getAleDescription(1000, "10", "averyveryverylongfociname_abcdefghij", 12,
				"anotherlongsubname", 3);
		// Long names are shortened so the whole description fits in 40 characters and still
		// parses.
		assertTrue(longAle, longAle.length() <= 40 && MetaAnalysisTools.isAleDescription(longAle));

		String p = MetaAnalysisTools.getPValDescription(ale, 10000, 3600);
		// The two counts are appended in short exponent form: 10000 becomes 1e4 and 3600 becomes
		// 36e2.
		assertEquals("1000!a:12!!10!1e4!36e2", p);
		assertTrue(MetaAnalysisTools.isPValDescription(p));
		assertFalse(MetaAnalysisTools.isAleDescription(p));
		assertArrayEquals(new int[] { 10000, 3600 }, MetaAnalysisTools.getPValParts(p));
		assertNull(MetaAnalysisTools.getPValDescriptionError(p, ale, "p"));
		assertEquals("Parameters do not match ALE image.", MetaAnalysisTools.getPValDescriptionError(p, sub, "p"));
		assertEquals("x is an ALE image, not a P Value image", MetaAnalysisTools.getPValDescriptionError(ale, ale, "x"));

		// The older space-separated format still splits into five parts, and p-value counts are
		// appended with spaces.
		String old = "foci:12 4.25 mask:1000";
		assertArrayEquals(new String[] { "foci", "12", "4.25", "mask", "1000" }, MetaAnalysisTools.getAleParts(old));
		String oldP = MetaAnalysisTools.getPValDescription(old, 5000, 60);
		assertEquals(old + " 5e3 60", oldP);
		assertArrayEquals(new int[] { 5000, 60 }, MetaAnalysisTools.getPValParts(oldP));
		assertFalse(MetaAnalysisTools.isAleDescription(oldP));

		String wide = "1000!abcdefghijabcdefghijabcdefghijabcdefgh:12!!10";
		String cut = MetaAnalysisTools.getPValDescription(wide, 123456, 654321);
		// 123456 is kept to three leading digits as 123e3, so it reads back as 123000.
		assertEquals(wide + "!123e3!654e3", cut);
		assertArrayEquals(new int[] { 123000, 654000 }, MetaAnalysisTools.getPValParts(cut));
		assertFalse(MetaAnalysisTools.isPValDescription("no description"));
	}

	/** parseFoci keeps the text around the first coordinate triple; round rounds half up by hand. */
	@Test
	public void parseFociAndRound() {
		// The result is x, y and z, the text before and after the triple, and the two separators;
		// here "A ", " end", ", " and ",".
		assertArrayEquals(new String[] { "1", "2", "3", "A ", " end", ", ", "," }, StringUtilities.parseFoci("A 1, 2,3 end"));
		// With nothing after the triple, the after-text is null.
		assertArrayEquals(new String[] { "1", "2", "3", "L1 ", null, " ", " " }, StringUtilities.parseFoci("L1 1 2 3"));
		// With a second argument of 0, the whole line comes back unparsed; a comment line or a
		// word between the numbers does the same.
		assertArrayEquals(new String[] { "Left 1 2 3" }, StringUtilities.parseFoci("Left 1 2 3", 0));
		assertArrayEquals(new String[] { "// 1 2 3" }, StringUtilities.parseFoci("// 1 2 3"));
		assertArrayEquals(new String[] { "1 x 2 3" }, StringUtilities.parseFoci("1 x 2 3"));

		// 2.346 at two places gives 2.35; -0.45 gives -0.5 and -10.96 gives -11, so halves of
		// negatives round away from zero; no trailing zeros or exponent notation appear.
		assertEquals("2.35", StringUtilities.round(2.346, 2));
		assertEquals("2.3", StringUtilities.round(2.349, 1));
		assertEquals("10", StringUtilities.round(9.96, 1));
		assertEquals("-0.5", StringUtilities.round(-0.45, 1));
		assertEquals("-11", StringUtilities.round(-10.96, 1));
		assertEquals("-2", StringUtilities.round(-2.7, 0));
		assertEquals("1.5", StringUtilities.round(1.5, 3));
		assertEquals("0.00002", StringUtilities.round(1.5E-5, 5));
	}

	/** copy takes a bare file name, getUrl finds a file on disk and automount lists a large folder. */
	@Test(timeout = 30000)
	public void fileIO() throws Exception {
		File src = file("a.txt", "abc");
		// A relative name with no parent folder, made unique by nanoTime and deleted in finally.
		File bare = new File("utiltest-" + System.nanoTime() + ".txt");
		try {
			FileIO.copy(src, bare);
			assertEquals("abc", Files.readString(bare.toPath()));
		} finally {
			bare.delete();
		}
		// String.valueOf turns a null result into the text "null", so a missing URL fails the
		// comparison instead of throwing.
		assertEquals(src.toURI().toURL().toString(), String.valueOf(FileIO.getUrl(UtilTest.class, src.getPath())));

		// 3000 long entry names give automount a large listing to finish within the 30-second
		// timeout.
		File dir = tmp.newFolder("many");
		for (int i = 0; i < 3000; i++)
			new File(dir, "a_rather_long_entry_name_" + i).createNewFile();
		FileIO.automount(dir);
	}

	/** An accented capital E is typed as a plain E. */
	@Test
	public void limitedDocumentCleansAccents() throws Exception {
		LimitedDocument doc = new LimitedDocument(10);
		// Both É and é come out as plain letters.
		doc.insertString(0, "\u00c9t\u00e9", null);
		assertEquals("Ete", doc.getText(0, doc.getLength()));
	}

	/** Versions compare number by number, with alpha, beta and rc below the plain release. */
	@Test
	public void versionComparisons() {
		assertTrue(Version.compareVersions("1.0rc1", "1.0") < 0);
		// Missing trailing parts count as zero, so 1.2 equals 1.2.0.
		assertEquals(0, Version.compareVersions("1.2", "1.2.0"));
		assertTrue(new Version("1.10").isGreaterThan("1.9"));
		assertTrue(Version.compareVersions("1.0a2", "1.0b1") < 0);
		assertTrue(Version.compareVersions("1.0b2", "1.0rc1") < 0);
		assertTrue(new Version("2.0 rc2").isGreaterThan("2.0rc1"));
		assertFalse(new Version("1.2").isGreaterThan("1.2.1"));
		// The space before "b3" is dropped when the version is printed.
		assertEquals("1.2b3", new Version("1.2 b3").toString());
	}
}
