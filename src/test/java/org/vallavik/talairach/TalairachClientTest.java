/*
 * Drives the TalairachClient Swing window from end to end. Constructing it loads the atlas and
 * shows the window; the tests then press its buttons and menu items, fill its dialogs, and read
 * the text area and the result files. Private components are reached by field name through
 * reflection, so renaming a field in TalairachClient breaks these tests. Component work runs on
 * the event thread through invokeAndWait. Clicks that open dialogs are queued with invokeLater
 * instead, so the test thread can poll the windows for the dialog. Preferences and open windows
 * are wiped before and after each test.
 */
package org.vallavik.talairach;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.gui.MessageDialog;
import org.vallavik.gui.ScrollList;
import org.vallavik.gui.ScrollText;

public class TalairachClientTest {
	/**
	 * The column separator in result files when the separator preference keeps its default.
	 */
	private static final String TAB = "\t";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The client under test. start replaces it, so every helper acts on the latest window.
	 */
	private TalairachClient tdc;

	/**
	 * Runs both before and after each test. Disposing every window keeps find from returning a
	 * leftover dialog. Removing the child nodes and flushing lets a fresh TDCPreferences start
	 * from empty settings.
	 */
	@Before
	@After
	public void clearPrefs() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		Preferences p = Preferences.userNodeForPackage(TDCPreferences.class);
		p.clear();
		for (String child : p.childrenNames()) {
			p.node(child).removeNode();
		}
		p.flush();
	}

	/** Start: the window appears after loading, also with a broken atlas, which the text reports. */
	@Test
	public void startShowsWindow() throws Exception {
		// No message dialog may appear after a good start.
		start();
		assertTrue(tdc.isShowing());
		assertTrue(this.<AbstractButton>c("searchButton").isEnabled());
		assertNull(find(MessageDialog.class, 0));
		edt(tdc::dispose);
		File broken = new File("talairach.nii");
		// An empty talairach.nii in the working directory makes loading fail. The assert keeps the
		// test from deleting a file that was already there. The window must still show, the text
		// must report the error, and search must be disabled.
		assertTrue(broken.createNewFile());
		try {
			start();
		} finally {
			broken.delete();
		}
		assertTrue(tdc.isShowing());
		assertTrue(text().contains("No database loaded - Error: "));
		assertFalse(this.<AbstractButton>c("searchButton").isEnabled());
	}

	/** Single point, nearest gray matter and cube searches on typed coordinates. */
	@Test
	public void coordinateSearches() throws Exception {
		// "single", "nearest" and "range" choose the search kind. Empty fields are read as 0. A
		// point outside the atlas is echoed back as floats.
		start();
		click("single");
		assertTrue(search("-50", "20", "10").contains("Label at (-50, 20, 10):\n"
			+ "Left Cerebrum, Frontal Lobe, Middle Frontal Gyrus, Gray Matter, Brodmann area 9"));
		assertTrue(search("", "", "").contains("Label at (0, 0, 0):\nInter-Hemispheric, *, *, *, *"));
		assertTrue(search("70", "69", "67").contains("No label found at 70.0, 69.0, 67.0"));
		click("nearest");
		assertTrue(search("-55", "-16", "12").contains("Gray Matter nearest to (-55, -16, 12):\n"
			+ "Left Cerebrum, Temporal Lobe, Superior Temporal Gyrus, Gray Matter, Brodmann area 22, Range=3"));
		assertTrue(search("-30", "-16", "12").contains("Gray Matter nearest to (-30, -16, 12):\n"
			+ "None found within +/- 5mm"));
		// The preference is written while the client runs and takes effect on the next search. A
		// point with no gray matter within 5 mm then gets its own label instead of the "nearest"
		// line.
		new TDCPreferences().setGrayCompromise(true);
		String s = search("-30", "-16", "12");
		assertTrue(s.contains("Label at (-30, -16, 12):\n"
			+ "Left Cerebrum, Temporal Lobe, Sub-Gyral, White Matter, *"));
		assertFalse(s.contains("Gray Matter nearest"));
		click("range");
		JComboBox<?> box = c("rangeDistance");
		assertTrue(box.isEnabled());
		// Index 1 of the distance box is stored as a cube range of 2.
		edt(() -> box.setSelectedIndex(1));
		assertEquals(2, new TDCPreferences().getCubeRange());
		s = search("50", "-30", "50");
		assertTrue(s.contains("Labels within 2 mm of (50, -30, 50):\n"));
		assertTrue(s.matches("(?s).*\n\\d+: Right Cerebrum, [^\n]*, Gray Matter, .*"));
	}

	/** From file: the preview dialog's row skips a header; results go to NAME.td.EXT beside each input. */
	@Test
	public void searchFromFiles() throws Exception {
		File foci = write("foci.txt", "x,y,z,name\n-50,20,10,gyrus\nbad,line,here\n-55,-16,12,stg\n");
		File more = write("more.csv", "x,y,z\n-50,20,10\n");
		TDCPreferences p = new TDCPreferences();
		p.setCurrentDir(tmp.getRoot());
		p.setSeparator(",");
		p.setShowRecordNumber(true);
		start();
		click("nearest");
		choose("fileInput", foci, more);
		TDCInputDialog d = find(TDCInputDialog.class, 10000);
		JTextField row = get(d, "row");
		AbstractButton okay = get(d, "okay");
		edt(() -> row.setText("2"));
		edt(okay::doClick);
		waitFor(() -> text().contains("Starting import at row #2, column #1"));
		click("showResults");
		search();
		String head = "Record Number,X coor,Y coor,Z coor,Level 1,Level 2,Level 3,Level 4,Level 5,"
			+ "Range (mm),Appended Data";
		String row1 = "1,-50.0,20.0,10.0,Left Cerebrum,Frontal Lobe,Middle Frontal Gyrus,Gray Matter,"
			+ "Brodmann area 9,0,";
		// Text after the coordinates goes into Appended Data with a trailing comma. more.csv has
		// nothing after z, so its row ends with an empty cell and a comma. readAllLines turns the
		// final blank line into the "" element.
		assertEquals(List.of(head, row1 + "gyrus,",
			"2,-55.0,-16.0,12.0,Left Cerebrum,Temporal Lobe,Superior Temporal Gyrus,Gray Matter,"
			+ "Brodmann area 22,3,stg,", ""), lines(new File(tmp.getRoot(), "foci.td.txt")));
		assertEquals(List.of(head, row1 + ",", ""), lines(new File(tmp.getRoot(), "more.td.csv")));
		assertTrue(text().contains(head + "\n" + row1 + "gyrus,\n"));
		JProgressBar bar = get(tdc, "progressBar");
		assertEquals(2, bar.getMaximum());
		assertEquals(2, bar.getValue());
	}

	/** From file: a file type from the preferences skips the preview and uses its row and column. */
	@Test
	public void searchWithPreferredFileType() throws Exception {
		// Row 2 and column 2 of the preferred filter skip the comment line and the leading "A", so
		// no preview dialog opens. This file's output has no Appended Data column.
		File list = write("list.dat", "# points\nA -50 20 10 tail\n");
		TDCPreferences p = new TDCPreferences();
		p.setCurrentDir(tmp.getRoot());
		p.setFileFilter(new TDCExtensionFilter(2, 2, ".dat", "Dat foci", false));
		p.setSelectedFilter("Dat foci");
		start();
		choose("fileInput", list);
		waitFor(() -> text().contains("Starting import at row #2, column #2"));
		assertNull(find(TDCInputDialog.class, 0));
		search();
		assertEquals(List.of("X coor\tY coor\tZ coor\tLevel 1\tLevel 2\tLevel 3\tLevel 4\tLevel 5\t",
			"-50.0\t20.0\t10.0\tLeft Cerebrum\tFrontal Lobe\tMiddle Frontal Gyrus\tGray Matter\t"
			+ "Brodmann area 9\t", ""), lines(new File(tmp.getRoot(), "list.td.dat")));
	}

	/** File > Change Output File for a single input: results go to NAME.td.EXT of the chosen file. */
	@Test
	public void changeOutputFile() throws Exception {
		// fileOutput becomes enabled only after an input is accepted. The chosen out.txt gets
		// ".td" inserted like any input name, and the default foci.td.txt is never written.
		File foci = write("foci.txt", "0,0,0\n");
		new TDCPreferences().setCurrentDir(tmp.getRoot());
		start();
		choose("fileInput", foci);
		AbstractButton okay = get(find(TDCInputDialog.class, 10000), "okay");
		edt(okay::doClick);
		waitFor(() -> this.<AbstractButton>c("fileOutput").isEnabled());
		choose("fileOutput", new File(tmp.getRoot(), "out.txt"));
		waitFor(() -> text().contains("Will save results in out.txt."));
		search();
		assertEquals("0.0\t0.0\t0.0\tInter-Hemispheric\t*\t*\t*\t*\t,",
			lines(new File(tmp.getRoot(), "out.td.txt")).get(1));
		assertFalse(new File(tmp.getRoot(), "foci.td.txt").exists());
	}

	/** Edit > Preferences keeps its settings and file types; inputFormats.txt adds file types at start. */
	@Test
	public void preferencesDialog() throws Exception {
		// Read from the working directory when the client starts, and deleted straight after. Only
		// the "Tab Text" line becomes a filter; the "short" line, with too few fields, adds none.
		File formats = new File("inputFormats.txt");
		Files.writeString(formats.toPath(), "2\nTab Text\t2\t3\t.txt\nshort\t1\n");
		try {
			start();
		} finally {
			formats.delete();
		}
		TDCExtensionFilter f = (TDCExtensionFilter) new TDCPreferences().getFilters().get(0);
		assertEquals("Tab Text 2 3 .txt", f.getDescription() + " " + f.getRow() + " " + f.getCol()
			+ " " + f.getExtensions());
		// Queued with invokeLater, so this thread goes on to poll for the dialog instead of
		// waiting for the click to return.
		later("filePrefs");
		TDCPrefDialog d = find(TDCPrefDialog.class, 10000);
		ScrollList list = get(d, "filterList");
		JTextField name = get(d, "name");
		AbstractButton compromise = get(d, "compromise"), records = get(d, "showRecords"),
			comma = get(d, "comma"), add = get(d, "add"), remove = get(d, "remove");
		// Each control writes to the preferences at once. "add" copies the selected filter as
		// "NAME copy", selecting a row fills the name field, and "remove" deletes the selected
		// filter. The toggles must persist after the dialog closes.
		edt(() -> {
			compromise.doClick();
			records.doClick();
			comma.doClick();
			add.doClick();
		});
		assertArrayEquals(new String[] {"Tab Text", "Tab Text copy"},
			new TDCPreferences().getFilterNames());
		edt(() -> list.setSelectedIndex(0));
		assertEquals("Tab Text", name.getText());
		edt(() -> {
			list.setSelectedIndex(1);
			remove.doClick();
		});
		assertArrayEquals(new String[] {"Tab Text"}, new TDCPreferences().getFilterNames());
		edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertFalse(d.isShowing());
		TDCPreferences p = new TDCPreferences();
		assertTrue(p.getGrayCompromise());
		assertTrue(p.getShowRecordNumber());
		assertEquals(",", p.getSeparator());
	}

	/** Help > Check For Updates: "Unable to Connect" offline, "New Version Available" from a newer server. */
	@Test
	public void checkForUpdates() throws Exception {
		// The automatic check is turned off so that starting the client does not open a dialog of
		// its own.
		new TDCPreferences().setCheckForUpdates(false);
		start();
		click("helpUpdates");
		MessageDialog m = find(MessageDialog.class, 10000);
		assertEquals("Unable to Connect", m.getTitle());
		edt(m::dispose);
		// A local server on a free port is set as the HTTP proxy, so the version request is
		// answered with "9.9". The properties are cleared and the server stopped in finally.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.txt", x -> {
			byte[] b = "9.9\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			click("helpUpdates");
			click("helpUpdates");
			assertEquals("New Version Available", find(MessageDialog.class, 10000).getTitle());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	/** Edit > Clear Text, Help > Show Read Me; Quit and closing the window store size and place. */
	@Test
	public void clearReadMeAndQuit() throws Exception {
		start();
		click("editClear");
		assertEquals("", text());
		click("helpReadMe");
		// Every permission is allowed except exit, which throws. invokeAndWait wraps that
		// SecurityException in an InvocationTargetException, which exits expects, so System.exit
		// cannot end the test JVM.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			AbstractButton quit = c("fileQuit");
			exits(() -> {
				tdc.setBounds(120, 130, 640, 480);
				quit.doClick();
			});
			// Quit and window closing both store the window's size and place, and the next client
			// opens at the stored size.
			assertEquals(new Dimension(640, 480), new TDCPreferences().getWindowSize());
			assertEquals(new Point(120, 130), new TDCPreferences().getWindowLocation());
			start();
			assertEquals(new Dimension(640, 480), tdc.getSize());
			exits(() -> {
				tdc.setBounds(50, 60, 700, 520);
				tdc.dispatchEvent(new WindowEvent(tdc, WindowEvent.WINDOW_CLOSING));
			});
			assertEquals(new Dimension(700, 520), new TDCPreferences().getWindowSize());
			assertEquals(new Point(50, 60), new TDCPreferences().getWindowLocation());
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** Output files are named NAME.td.EXT beside the input, NAME.td without an extension. */
	@Test
	public void outputFileNames() throws Exception {
		// getOutputFile is private and static, so it is invoked reflectively with a null receiver.
		// ".td" goes before the last extension of the file name only: a.b.txt becomes a.b.td.txt,
		// a dot in a folder name such as run.1 is not treated as an extension, and null gives
		// null.
		Method m = TalairachClient.class.getDeclaredMethod("getOutputFile", File.class);
		m.setAccessible(true);
		File dir = tmp.getRoot();
		assertEquals(new File(dir, "foci.td.txt"), m.invoke(null, new File(dir, "foci.txt")));
		assertEquals(new File(dir, "a.b.td.txt"), m.invoke(null, new File(dir, "a.b.txt")));
		assertEquals(new File(dir, "foci.td"), m.invoke(null, new File(dir, "foci")));
		assertEquals(new File(dir, "run.1/foci.td"), m.invoke(null, new File(dir, "run.1/foci")));
		assertNull(m.invoke(null, (Object) null));
	}

	/**
	 * File rows keep the header's columns for each search, with record numbers on, and no blank
	 * rows; a file that cannot be written leaves nothing behind for the next one.
	 */
	@Test
	public void fileRowsFollowHeader() throws Exception {
		// Three points, one letter each for Appended Data. The client's fields are set directly so
		// no dialog opens, and processThread runs on this thread, so the output is complete when
		// it returns.
		File in = write("pts.txt", "-50,20,10,a\n-30,-16,12,b\n70,69,67,c\n");
		File out = new File(tmp.getRoot(), "pts.out");
		TDCPreferences p = new TDCPreferences();
		p.setShowRecordNumber(true);
		p.setGrayCompromise(true);
		p.setCubeRange(3);
		start();
		AbstractButton fromFile = c("fromFile");
		edt(() -> fromFile.setSelected(true));
		set("inputFiles", new File[] {in});
		set("outputFiles", new File[] {out});
		set("startRow", 1);
		set("startCol", 1);
		// The expected Level 1 cell of each numbered row, in order: three for the single search,
		// three for the nearest gray search and three for the cube search.
		String[] level1 = {"Left Cerebrum", "Left Cerebrum", "No label found", "Left Cerebrum",
			"Left Cerebrum", "No Gray Matter found", "Left Cerebrum", "Left Cerebrum",
			"** No data at this location. **"};
		int n = 0, extra = 0;
		for (int search = 1; search <= 3; search++) {
			p.setSelectedSearch(search);
			tdc.processThread();
			List<String> rows = lines(out);
			List<String> head = List.of(rows.get(0).split(TAB, -1));
			int level = head.indexOf("Level 1");
			int record = 0;
			assertEquals("", rows.get(rows.size() - 1));
			for (String row : rows.subList(1, rows.size() - 1)) {
				String[] cells = row.split(TAB, -1);
				// In the cube search, extra label rows have an empty first cell, one cell fewer
				// than the header, a numeric Hits cell and a Cerebrum label. Every other row needs
				// one cell per header column, a record number counting from 1 and its letter plus
				// a comma.
				if (cells[0].isEmpty()) {
					assertEquals(3, search);
					extra++;
					assertEquals(row, head.size() - 1, cells.length);
					assertTrue(row, cells[head.indexOf("Hits")].matches("\\d+"));
					assertTrue(row, cells[level].endsWith("Cerebrum"));
					continue;
				}
				assertEquals(row, head.size(), cells.length);
				assertEquals("" + ++record, cells[0]);
				assertEquals(level1[n++], cells[level]);
				assertEquals("abc".charAt(record - 1) + ",", cells[head.indexOf("Appended Data")]);
				if (search == 2) {
					assertTrue(row, cells[head.indexOf("Range (mm)")].matches("\\d*"));
				}
			}
			assertEquals(3, record);
		}
		assertTrue(extra > 0);
		// The first output lies in a directory that does not exist, so writing it fails and is
		// reported. The second file must hold only its own header, three rows and the trailing
		// blank line, which makes 5 lines in all.
		p.setSelectedSearch(1);
		set("inputFiles", new File[] {in, in});
		set("outputFiles", new File[] {new File(tmp.getRoot(), "none/pts.out"), out});
		tdc.processThread();
		assertTrue(text().contains("Could not write results to file: pts.out."));
		List<String> rows = lines(out);
		assertEquals(5, rows.size());
		assertTrue(rows.get(0).startsWith("Record Number"));
	}

	/** update(String): init-N sets the bar maximum, update-i moves it, update-N shows the window. */
	@Test
	public void progressProtocol() throws Exception {
		// "init-10" sets the bar maximum and "update-4" moves the bar while the main window is
		// hidden. "update-10" reaches the maximum, closes the progress dialog and shows the
		// window. A count that is not a number throws NumberFormatException.
		start();
		JProgressBar bar = c("progressBar");
		JDialog dialog = c("progressDialog");
		edt(() -> {
			tdc.setVisible(false);
			dialog.setVisible(true);
			tdc.update("init-10");
			tdc.update("update-4");
		});
		assertEquals(10, bar.getMaximum());
		assertEquals(4, bar.getValue());
		assertTrue(dialog.isShowing());
		assertFalse(tdc.isShowing());
		edt(() -> tdc.update("update-10"));
		assertFalse(dialog.isShowing());
		assertTrue(tdc.isShowing());
		assertThrows(NumberFormatException.class, () -> tdc.update("update-x"));
	}

	/**
	 * Tests check isShowing straight after this call, because the constructor loads the atlas and
	 * shows the window before it returns.
	 */
	private void start() {
		tdc = new TalairachClient();
	}

	/**
	 * The text is cleared first so that the returned text holds only this search's output.
	 * Coordinate searches finish inside the click, because the text is read right after it.
	 */
	private String search(String x, String y, String z) throws Exception {
		JTextField[] xyz = {c("xcoor"), c("ycoor"), c("zcoor")};
		edt(() -> {
			tdc.setText("");
			xyz[0].setText(x);
			xyz[1].setText(y);
			xyz[2].setText(z);
		});
		click("searchButton");
		return text();
	}

	/**
	 * File searches run on a ProcessorThread. Each live one gets up to 20 s to end, then an empty
	 * invokeAndWait flushes pending event-thread updates so the text and files are final.
	 */
	private void search() throws Exception {
		click("searchButton");
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ProcessorThread) {
				t.join(20000);
				assertFalse(t.isAlive());
			}
		}
		edt(() -> { });
	}

	/**
	 * The chooser is opened with invokeLater, then found by polling, and given the files to
	 * approve on the event thread.
	 */
	private void choose(String menu, File... files) throws Exception {
		later(menu);
		JFileChooser fc = find(JFileChooser.class, 10000);
		edt(() -> {
			fc.setSelectedFiles(files);
			fc.approveSelection();
		});
	}

	/**
	 * The ScrollText field holds a JTextArea as its viewport view.
	 */
	private String text() {
		return ((JTextArea) this.<ScrollText>c("text").getViewport().getView()).getText();
	}

	private void click(String button) throws Exception {
		edt(this.<AbstractButton>c(button)::doClick);
	}

	private void later(String button) {
		SwingUtilities.invokeLater(this.<AbstractButton>c(button)::doClick);
	}

	/**
	 * Turns reflection failures into AssertionError so the call fits in lambdas without a checked
	 * exception.
	 */
	private <T> T c(String field) {
		try {
			return get(tdc, field);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void set(String field, Object value) throws Exception {
		Field f = TalairachClient.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(tdc, value);
	}

	/**
	 * Only fields declared on the object's exact class are found, not inherited ones.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String field) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Passes only when the action ends in the SecurityException thrown on exit. Returning normally
	 * fails.
	 */
	private static void exits(Runnable r) throws Exception {
		try {
			edt(r);
			fail("no exit");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof SecurityException);
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so that a timeout fails
	 * as an assertion.
	 */
	private static void waitFor(BooleanSupplier b) throws InterruptedException {
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(b.getAsBoolean());
	}

	/**
	 * Returns the first showing window of the type, or the first component of the type inside a
	 * showing window, searched depth first. The do-while still checks once when ms is 0, and the
	 * method returns null when nothing is found.
	 */
	private static <T> T find(Class<T> type, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Window w : Window.getWindows()) {
				Component c = !w.isShowing() ? null : type.isInstance(w) ? w : inside(w, type);
				if (c != null) {
					return type.cast(c);
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static Component inside(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			Component f = type.isInstance(k) ? k : k instanceof Container ? inside((Container) k, type) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private File write(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/**
	 * readAllLines drops only the final line terminator, so a trailing "" element means the file
	 * ends with a blank line.
	 */
	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}
}
