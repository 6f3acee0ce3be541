/*
 * Swing front end that turns brain coordinates into atlas labels, either for one point typed into
 * the X/Y/Z fields or for every coordinate row of one or more text files. Every menu, button and
 * radio event goes through eventUpdate, which records the choice in the shared preferences, runs
 * the matching action and then calls updateGui to refresh enabled states and file labels. In file
 * mode, chooseInputFile fixes the start row and column and the input and output file arrays.
 * processAllFiles then starts a ProcessorThread that calls back processThread, which parses each
 * file with openInput and parseFoci, formats rows with getHeader and getResult into outBuffer, and
 * writes them out through closeOutput. The database is given this frame as its View, and update
 * turns its progress strings into progress bar changes and, once loading ends or fails, shows the
 * frame.
 */
package org.vallavik.talairach;

import com.centerkey.utils.BareBonesBrowserLaunch;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import org.vallavik.gui.AppleMenuListener;
import org.vallavik.gui.AppleMenuWrapper;
import org.vallavik.gui.ComponentSizeAdapter;
import org.vallavik.gui.JFloatField;
import org.vallavik.gui.MessageDialog;
import org.vallavik.gui.ScrollText;
import org.vallavik.gui.View;
import org.vallavik.util.Foci;
import org.vallavik.util.StringUtilities;
import org.vallavik.util.Version;

public class TalairachClient extends JFrame
	implements ActionListener, AppleMenuListener,
	KeyListener, FocusListener, WindowListener, View
{
	/**
	 * Search-mode codes kept in the preferences; getHeader, getResult and getDescription switch on
	 * them, and any other value yields no mode-specific columns or text.
	 */
	private static final int SEARCH_POINT = 1;
	private static final int SEARCH_GRAY = 2;
	private static final int SEARCH_CUBE = 3;
	private JMenuItem
		fileInput, fileOutput, filePrefs, fileQuit,
		editClear, helpReadMe, menuSearch;
	private JCheckBoxMenuItem helpUpdates;
	/**
	 * Its public loaded flag decides whether Search is enabled in coordinate mode, and its Error
	 * text is shown when loading ends unsuccessfully.
	 */
	private Database TDdatabase;
	private TDCPreferences pref;
	private JRadioButton nearest, single, range;
	private JComboBox rangeDistance;
	private JButton searchButton;
	private JRadioButton fromFile, fromCoord;
	private JFloatField xcoor, ycoor, zcoor;
	private JLabel inputLabel, outputLabel;
	private JCheckBox showResults;
	private ScrollText text;
	private JButton clearButton;
	/**
	 * Parallel arrays: outputFiles[i] is the file that results for inputFiles[i] go to;
	 * chooseOutputFile can shrink outputFiles to one entry, which is why processThread has a
	 * fallback.
	 */
	private File[] inputFiles, outputFiles;
	/**
	 * fileIndex is -1 until a file is chosen, which makes updateGui force coordinate mode;
	 * startRow and startCol are 1-based positions of the first coordinate.
	 */
	private int fileIndex, startRow, startCol;
	// collects all output, written to the file in closeOutput
	private StringBuffer outBuffer = null;
	/**
	 * Parsed records of the input file currently being processed; openInput replaces it for every
	 * file.
	 */
	private ArrayList fociList;
	private JDialog progressDialog;
	/**
	 * Worker that runs processThread; processAllFiles will not start another while this one is
	 * alive.
	 */
	private ProcessorThread processor;
	private JProgressBar progressBar;
	private JLabel progressLabel;

	// not in the preferences
	private boolean printLabels = false;
	// file urls
	private String versionNumber = "2.4";
	private String versionURL = "http://www.atlas-client.example/version.txt";
	private String helpURL = "http://www.atlas-client.example/manual.html";
	private String mainURL = "http://www.atlas-client.example";

	/**
	 * The frame is not shown here; update makes it visible once the database load reports
	 * completion or failure.
	 */
	public static void main(String[] args)
	{
		System.out.println("YOU ARE NOT LISTENING TO ME!");
		new TalairachClient();
	}

	/**
	 * init must run before theLayout because the layout only places components that init creates,
	 * and pref must exist before the saved size and location are applied.
	 */
	public TalairachClient()
	{
		init();
		theLayout();
		setName("Talairach Client");
		setTitle("Talairach Client");
		addWindowListener(this);
		this.setDefaultCloseOperation
			(JFrame.DISPOSE_ON_CLOSE);
		// Keeps the window from being resized below 500 by 350 pixels.
		ComponentSizeAdapter minSize = new ComponentSizeAdapter();
		minSize.setMinSize(500,350);
		addComponentListener(minSize);
		setSize(pref.getWindowSize());
		setLocation(pref.getWindowLocation());
		loadFileFilters();
		// Called with fromGui false, so a dialog appears only when a newer version is found.
		if (pref.getCheckForUpdates())
		{
			checkForUpdate(false);
		}
		// The progress dialog is shown before the load so progress reported through update during
		// loading is visible.
		progressLabel.setText("Loading Talairach Database");
		progressLabel.setSize(180,20);
		progressDialog.pack();
		progressDialog.setVisible(true);
		// A failed load leaves loaded false, which keeps Search disabled in coordinate mode.
		TDdatabase.load("talairach.nii");
		if (!TDdatabase.loaded) System.out.println("could not find talairach.nii");
	}
	
	/**
	 * Creates every component, applies saved preferences to their initial states and registers
	 * this frame as the listener for all of them.
	 */
	private void init()
	{	
		System.out.println("in init !! -- // || \\ :D .......................................");
		TDdatabase = new Database();
		pref = new TDCPreferences();
		inputFiles = new File[0];
		outputFiles = new File[0];
		fileIndex = -1;
		fileInput = new JMenuItem("Choose Input File");
		fileOutput = new JMenuItem("Change Output File");
		filePrefs = new JMenuItem("Preferences...");
		fileQuit = new JMenuItem("Quit");
		menuSearch = new JMenuItem("Search Labels");
		editClear = new JMenuItem("Clear Text");
		helpUpdates = new JCheckBoxMenuItem("Check For Updates",
			pref.getCheckForUpdates());
		helpReadMe = new JMenuItem("Show Read Me...");
		text = new ScrollText("Welcome to the Talairach Client.\n");
		text.setEditable(false);
		text.setScrollBarsSometimes
			(ScrollText.HORIZONTAL);
		text.setScrollBarsSometimes
			(ScrollText.VERTICAL);
		searchButton = new JButton("Search");
		clearButton = new JButton("Clear");
		progressDialog = new JDialog(this,"Progress", false);
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressLabel = new JLabel("");
		int meta;
		// Shortcuts use Ctrl on Windows and the Meta key on every other system.
		if (System.getProperty("os.name").startsWith("Win"))
		{
			meta = InputEvent.CTRL_MASK;
		}
		else
		{
			meta = InputEvent.META_MASK;
		}
		fileInput.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_O, meta));
		fileOutput.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_S, meta));
		filePrefs.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_SEMICOLON, meta));
		fileQuit.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_Q, meta));
		editClear.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_DELETE, meta));
		menuSearch.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_ENTER, meta));
		int selectedSearch = pref.getSelectedSearch();
		// Exactly one radio button starts selected when the saved search code is 1, 2 or 3.
		single = new JRadioButton("Single Point",
			(selectedSearch == SEARCH_POINT));
		nearest = new JRadioButton("Nearest Gray Matter",
			(selectedSearch == SEARCH_GRAY));
		range = new JRadioButton("Cube Range",
			(selectedSearch == SEARCH_CUBE));
		ButtonGroup options = new ButtonGroup();
		options.add(single);
		options.add(nearest);
		options.add(range);
		// Index i of this list means a radius of i+1 mm, so a saved cube range of 3 selects index
		// 2, "+/- 3 mm"; getRadius applies the reverse mapping.
		rangeDistance = new JComboBox();
		rangeDistance.addItem("+/- 1 mm");
		rangeDistance.addItem("+/- 2 mm");
		rangeDistance.addItem("+/- 3 mm");
		rangeDistance.addItem("+/- 4 mm");
		rangeDistance.addItem("+/- 5 mm");
		rangeDistance.setEnabled
			(selectedSearch == SEARCH_CUBE);
		rangeDistance.setSelectedIndex(
			pref.getCubeRange()-1);
		xcoor = new JFloatField(0,4);
		ycoor = new JFloatField(0,4);
		zcoor = new JFloatField(0,4);
		fromFile = new JRadioButton();
		fromFile.setText("From file:");
		fromFile.setSelected(false);
		fromCoord = new JRadioButton();
		fromCoord.setText("Single Coordinate Search:");
		// Coordinate mode is the starting input mode; updateGui keeps it selected while no file
		// has been chosen.
		fromCoord.setSelected(true);
		ButtonGroup inputType = new ButtonGroup();
		inputType.add(fromFile);
		inputType.add(fromCoord);
		inputLabel = new JLabel();
		outputLabel = new JLabel();
		showResults = new JCheckBox("Show Results", false);
		// Registered before the constructor calls load, so progress reports from the database
		// reach update.
		TDdatabase.setView(this);
		System.out.println("in init !! -- // || \\ :D");
		// Any error from building the wrapper, including a class-loading error, is printed and
		// startup continues without it.
		try
		{
			new AppleMenuWrapper(this);
		} catch(Throwable e)
		{
			e.printStackTrace();
		}
		fileInput.addActionListener(this);
		fileOutput.addActionListener(this);
		filePrefs.addActionListener(this);
		fileQuit.addActionListener(this);
		editClear.addActionListener(this);
		helpUpdates.addActionListener(this);
		helpReadMe.addActionListener(this);
		menuSearch.addActionListener(this);
		clearButton.addActionListener(this);
		searchButton.addActionListener(this);
		single.addActionListener(this);
		nearest.addActionListener(this);
		range.addActionListener(this);
		rangeDistance.addActionListener(this);
		// Focus listeners select the whole field text on entry (see focusGained).
		xcoor.addFocusListener(this);
		ycoor.addFocusListener(this);
		zcoor.addFocusListener(this);
		fromFile.addActionListener(this);
		fromCoord.addActionListener(this);
		// Key listeners let Enter act on buttons, radios and the checkbox (see keyTyped).
		clearButton.addKeyListener(this);
		searchButton.addKeyListener(this);
		single.addKeyListener(this);
		nearest.addKeyListener(this);
		range.addKeyListener(this);
		fromFile.addKeyListener(this);
		fromCoord.addKeyListener(this);
		showResults.addKeyListener(this);
	}
	
	/**
	 * Builds the menu bar, the three titled panels, the text area and the progress dialog content,
	 * using a fresh GridBagConstraints for each panel.
	 */
	private void theLayout()
	{
		JMenu file = new JMenu("File");
		file.add(fileInput);
		file.add(fileOutput);
		file.add(menuSearch);
		JMenu edit = new JMenu("Edit");
		edit.add(editClear);
		JMenu help = new JMenu("Help");
		help.add(helpUpdates);
		help.add(helpReadMe);
		boolean isMac = System.getProperty("os.name").startsWith("Mac");
		// On Mac, Quit and Preferences are left out of these menus; menuQuit and menuPrefs serve
		// those commands there.
		if (!isMac)
		{
			file.add(fileQuit);
			edit.add(filePrefs);
		} 
		JMenuBar menu = new JMenuBar();
		menu.add(file);
		menu.add(edit);
		menu.add(help);
		setJMenuBar(menu);
		
		//------- TOP PANEL - Search Options ---
		
		int radioWidth = 32;		
		Insets five = new Insets(5,5,5,5);
		Insets zero = new Insets(0,0,0,0);
		Insets radio = new Insets(0,radioWidth,0,5);
		JPanel talairachPanel = new JPanel(new GridBagLayout());
		GridBagConstraints grid = new GridBagConstraints();
		grid.anchor = GridBagConstraints.NORTHWEST;
		grid.insets = five;
		// first row has three radio buttons + combo box and spacers
		grid.gridx = 0; talairachPanel.add(single,grid);
		grid.gridx = 2; talairachPanel.add(nearest,grid);
		grid.gridx = 4; talairachPanel.add(range,grid);
		grid.gridx = 6; talairachPanel.add(rangeDistance,grid);
		setContentPane(talairachPanel); 
		grid.fill = GridBagConstraints.BOTH;
		grid.weightx = 5;
		grid.gridx = 1; talairachPanel.add(new JPanel(), grid);
		grid.gridx = 3; talairachPanel.add(new JPanel(), grid);
		Border b = BorderFactory.createTitledBorder("Database Search Options");
		talairachPanel.setBorder(b);

		//------- MIDDLE PANEL - Coordinates ---
		JPanel xyzPanel = new JPanel(new GridBagLayout());
		// Label and field pairs occupy columns 1-2, 4-5 and 7-8; empty panels at columns 0, 3, 6
		// and 9 share the extra width equally, spreading the three pairs across the panel.
		grid = new GridBagConstraints();
		grid.anchor= GridBagConstraints.NORTHWEST;
		grid.fill = GridBagConstraints.NONE;
		grid.weightx = 0;
		grid.insets = five;
		grid.gridx = 1; xyzPanel.add(new JLabel("X: "),grid);
		grid.gridx = 2; xyzPanel.add(xcoor,grid);
		grid.gridx = 4; xyzPanel.add(new JLabel("Y: "),grid);
		grid.gridx = 5; xyzPanel.add(ycoor,grid);
		grid.gridx = 7; xyzPanel.add(new JLabel("Z: "),grid);
		grid.gridx = 8; xyzPanel.add(zcoor,grid);		
		grid.fill = GridBagConstraints.HORIZONTAL;
		grid.weightx = 1;
		grid.gridx = 0; xyzPanel.add(new JPanel(), grid);
		grid.gridx = 3; xyzPanel.add(new JPanel(), grid);
		grid.gridx = 6; xyzPanel.add(new JPanel(), grid);
		grid.gridx = 9; xyzPanel.add(new JPanel(), grid);
		
		JPanel coordPanel = new JPanel(new GridBagLayout());
		grid = new GridBagConstraints();
		grid.anchor = GridBagConstraints.NORTHWEST;
		grid.fill = GridBagConstraints.NONE;
		grid.ipadx = 10;
		// Column 0 holds empty labels with a left inset of radioWidth, so the coordinate fields
		// and file labels on rows 1, 4 and 5 start indented under the radio button text.
		grid.insets = radio;
		grid.gridx = 0;
		grid.gridy = 1; coordPanel.add(new JLabel(""), grid);
		grid.gridy = 4; coordPanel.add(new JLabel(""), grid);
		grid.gridy = 5; coordPanel.add(new JLabel(""), grid);
		grid.ipadx = 0;
		grid.weightx = 1;
		grid.fill = GridBagConstraints.BOTH;
		grid.gridwidth = 5;
		grid.insets = five;
		grid.gridy = 0; coordPanel.add(fromCoord, grid);			
		grid.gridy = 2; coordPanel.add(new JSeparator(
			javax.swing.SwingConstants.HORIZONTAL),grid);
		grid.gridwidth = 2;
		grid.gridy = 3; coordPanel.add(fromFile, grid);
		grid.gridx = 3; grid.gridwidth = 1; coordPanel.add(showResults, grid);
		grid.gridwidth = 3;
		grid.gridy = 1;
		grid.gridx = 1; coordPanel.add(xyzPanel, grid);
		grid.gridwidth = 1;
		grid.gridy = 4; coordPanel.add(new JLabel("Input: "), grid);
		grid.gridy = 5; coordPanel.add(new JLabel("Output: "), grid);
		grid.gridx = 3;
		grid.gridy = 5;
		grid.weightx = 10;
		grid.gridx = 2;
		grid.gridy = 4; coordPanel.add(inputLabel, grid);
		grid.gridy = 5; coordPanel.add(outputLabel, grid);
		b = BorderFactory.createTitledBorder("Coordinates");
		coordPanel.setBorder(b);
		
		
		//------ BOTTOM PANEL ---
		JPanel buttons = new JPanel(new GridBagLayout());
		// Search sits in column 0 and Clear in column 2; the spacer in column 1 with weightx 10
		// pushes them to opposite sides.
		grid = new GridBagConstraints();
		grid.fill = GridBagConstraints.HORIZONTAL; 
		grid.weightx = 0;
		buttons.add(searchButton, grid);
		grid.gridx = 2; buttons.add(clearButton,grid);
		grid.weightx = 10;
		grid.gridx = 1; buttons.add(new JPanel(), grid);
		

		//------ Set them all in the ContentPanel now! --------
		JPanel content = new JPanel(new GridBagLayout());
		grid = new GridBagConstraints();
		grid.insets = five;
		grid.gridx = 0;
		grid.weightx = 1;
		grid.weighty = 1;
		grid.fill = GridBagConstraints.BOTH;
		grid.gridy = 0; content.add(talairachPanel, grid);
		grid.gridy = 1; content.add(coordPanel, grid);
		grid.gridy = 2; content.add(buttons, grid);
		// The text area's weighty of 100 against 1 for the other rows gives it nearly all extra
		// vertical space when the window grows.
		grid.gridy = 3; grid.weighty = 100; content.add(text, grid);
		setContentPane(content);
		
		//----- PROGRESS DIALOG ----
		JPanel progressPanel = new JPanel(new GridBagLayout());
		grid = new GridBagConstraints();
		grid.insets = five;
		grid.fill = GridBagConstraints.HORIZONTAL;
		grid.weightx = 1;
		grid.gridy = 0; progressPanel.add(progressLabel, grid);
		grid.gridy = 1; progressPanel.add(progressBar, grid);
		progressDialog.setContentPane(progressPanel);
		progressDialog.setLocation(300, 300);
		// Packing first gives the dialog its real size for centring: on a 1280-pixel-wide screen a
		// 200-pixel dialog gets x = 640 - 100 = 540.
		progressDialog.pack();
		int halfWidth = Toolkit.getDefaultToolkit().getScreenSize().width/2;
		int x = halfWidth - (progressDialog.getWidth()/2);
		int halfHeight = Toolkit.getDefaultToolkit().getScreenSize().height/2;
		int y = halfHeight - (progressDialog.getHeight()/2);
		progressDialog.setLocation(x,y);
		progressDialog.pack();
	}
	
	public void keyPressed(KeyEvent e) { }
	
	public void keyReleased(KeyEvent e) { }
	
	/**
	 * Enter on a radio button selects it, Enter on the checkbox toggles it, and Enter on a button
	 * just forwards it, so every case then runs the same path as a mouse click.
	 */
	public void keyTyped(KeyEvent e)
	{
		// if you hit enter w/ jtf's selected 
		//  enter starts an action for one of the options
		if (e.getKeyChar() == KeyEvent.VK_ENTER)
		{
			Object source = e.getSource();
			if (source instanceof JRadioButton)
			{
				JRadioButton jrb = (JRadioButton) source;
				jrb.setSelected(true);
			}
			else if (source instanceof JCheckBox)
			{
				JCheckBox jcb = (JCheckBox) source;
				jcb.setSelected(!jcb.isSelected());
			}
			eventUpdate(source);
		}
	}
	
	public void actionPerformed (ActionEvent e)
	{
		eventUpdate(e.getSource());
	}
	
	/**
	 * Each check is independent and compares against the source component, so one event triggers
	 * only the actions tied to that component; updateGui always runs last.
	 */
	public void eventUpdate(Object src)
	{
		// options update
		if (src.equals(single)) pref.setSelectedSearch(SEARCH_POINT);
		else if (src.equals(nearest)) pref.setSelectedSearch(SEARCH_GRAY);
		else if (src.equals(range)) pref.setSelectedSearch(SEARCH_CUBE);
		else if (src.equals(rangeDistance)) pref.setCubeRange(getRadius());
		// Runs for every event, so the radius list stays enabled exactly while Cube Range is
		// selected.
		rangeDistance.setEnabled(range.isSelected());		
		// help update
		if (src.equals(helpUpdates))
		{
			pref.setCheckForUpdates(
				helpUpdates.isSelected());
			if (pref.getCheckForUpdates())
			{
				checkForUpdate(true);
			}
		}
		if (src.equals(helpReadMe))
		{
			com.centerkey.utils.BareBonesBrowserLaunch.
				openURL(helpURL);
		}
		// text update
		if (src.equals(editClear) ||
		    src.equals(clearButton)) setText("");
		// file open, etc.
		if (src.equals(filePrefs)) menuPrefs();
		if (src.equals(fileQuit)) exit();
		// input options
		if (src.equals(fromFile) ||
		    src.equals(fileInput)) chooseInputFile();
		if (src.equals(fileOutput)) chooseOutputFile();
		// The search path follows the input-mode radio, not the control that started the search.
		if (src.equals(searchButton) ||
		    src.equals(menuSearch))
		{
			if (fromFile.isSelected()) processAllFiles();
			if (fromCoord.isSelected()) getSingleLabel();
		}
		// make sure the buttons are up to date
		updateGui();
	}

	/**
	 * Parses progress messages: "init-N" sets the bar maximum, and "update-N" moves the bar while
	 * N is below the maximum, otherwise counts as completion. For example, after "init-100",
	 * "update-40" shows 40 and "update-100" finishes. Completion or any message starting with
	 * "failed" closes the dialog and shows the frame. The text after each prefix must parse as an
	 * int.
	 */
	public void update(String s)
	{
		if (s == null)
		{
			return;
		}
		if (s.startsWith("init-"))
		{
			String t = s.substring("init-".length(),s.length());
			int i = Integer.parseInt(t);
			progressBar.setMaximum(i);
		}
		boolean progressDone = false;
		if (s.startsWith("update-"))
		{
			String t = s.substring("update-".length(),s.length());
			int i = Integer.parseInt(t);
			int max = progressBar.getMaximum();
			if (max > i)
			{
				progressBar.setValue(i);
			}
			else
			{
				progressDone = true;
			}
		}
		if (progressDone || s.startsWith("failed"))
		{
			progressDialog.dispose();
			// Reporting happens here because this is where loading is known to have ended.
			if (!TDdatabase.loaded)
			{
				System.out.println(TDdatabase.Error);
				addText("No database loaded - " +
					"Error: " + TDdatabase.Error);
			}
			updateGui();
			setVisible(true);
		}	
	}
	
	public boolean showAbout()
	{
		//   for TDClient
		return false;
	}
	
	public boolean showPrefs()
	{
		//   for TDClient
		return true;
	}
	
	public void menuQuit()
	{
		this.exit();
	}
	
	/**
	 * The dialog is given the frame's own preferences object; no reference to it is kept here.
	 */
	public void menuPrefs()
	{
		TDCPrefDialog pd = new TDCPrefDialog(this, pref);
	}
	
	public void menuAbout()
	{ /* for TDClient no "about" menu */ }
	public void menuOpen()
	{ /* for TDClient no "open" menu */ }
	public void menuReOpen()
	{ /* for TDClient no "re-open" menu */ }
	public void menuPrint(String s)
	{ /* for TDClient no "print" menu */ }
	public void menuFile(String s)
	{ /* from AppleMenuListener */ }
	
	
	public void windowActivated(WindowEvent e) { }
	
	public void windowClosed(WindowEvent e) { }
		   
	public void windowDeactivated(WindowEvent e) { }
	   
	public void windowDeiconified(WindowEvent e) { }
	   
	public void windowIconified(WindowEvent e) { }
	   
	public void windowOpened(WindowEvent e) { }
	   
	/**
	 * Routed through exit so the window geometry is stored before the JVM stops; System.exit there
	 * means the dispose-on-close default never takes effect.
	 */
	public void windowClosing(WindowEvent e)
	{
		this.exit();   
	}
	
	public void focusLost(FocusEvent e) {	}
	
	/**
	 * Selects all text of a field that gains focus so typing replaces it; sources that are not
	 * text fields fail the cast and are ignored.
	 */
	public void focusGained(FocusEvent fe)
	{
	try {
		JTextField jtf = (JTextField) fe.getSource();
		int len = jtf.getText().length();
		jtf.setSelectionStart(0);
		jtf.setSelectionEnd(len);
	}
	catch (Exception ex) { }
	}
	
	/**
	 * Location and size are written into the preferences before the window is disposed and the
	 * process ends.
	 */
	private void exit()
	{
		pref.setWindowLocation(getLocation());
		pref.setWindowSize(getSize());
		setVisible(false);
		dispose();
		System.exit(0);
	}
	
	/**
	 * Maps list index 0..4 to a radius of 1..5 mm.
	 */
	private int getRadius()
	{
		return rangeDistance.getSelectedIndex() + 1;
	}

	public void addText(String s)
	{
		text.appendText(s);
	}

	public void setText(String s)
	{
		text.setText(s);
	}
	
	/**
	 * Tries up to five times to read the online version string and stops at the first non-null
	 * result. With fromGui false, only a newer version produces a dialog; from the menu, failure
	 * and being up to date are reported too. For example, local 2.4 against online 2.5 opens the
	 * browser on the main page and announces the new version.
	 */
	public void checkForUpdate(boolean fromGui)
	{
		Version local = new Version(versionNumber);
		Version online = null;
		for (int i = 0; i < 5; i++)
		{
			String s = StringUtilities.readOnlineString(versionURL);
			if (s != null)
			{
				online = new Version(s);
				break;
			}
		}
		String title, message;
		if (online == null)
		{
			if (!fromGui) return;
			title = "Unable to Connect";
			message = "Unable to check for an update.\n" +
				"Please check your network connection.";
		}
		else if (online.isGreaterThan(local))
		{
			title = "New Version Available";
			message = getTitle()+" "+
				online+" is now available!\n"+
				"You can find it at "+mainURL;
			// go there
			com.centerkey.utils.BareBonesBrowserLaunch
				.openURL(mainURL);
		}
		else
		{	
			if (!fromGui) return;
			title = "No New Versions";
			message = "You have the newest version:\n"+
				getTitle()+" "+local;
		}
		MessageDialog m = new MessageDialog(this);
		m.setTitle(title);
		m.setMessage(message);
		// An empty options array with default 0 gives a message dialog that is closed through its
		// close box.
		String[] options = new String[0];
		m.setEnabledCloseBox(true);
		m.setOptions(options);
		m.setDefaultOption(0);
		m.setIconInformation();
		m.setModal(false);
		m.setResizable(false);
		m.setCentered();
		m.setVisible(true);
	}

	/**
	 * Lets the user pick several files, then fixes where coordinates start and resets per-run
	 * state. Start settings come from the chosen TDCExtensionFilter, or from a TDCInputDialog on
	 * the first file when no such filter is active.
	 */
	private void chooseInputFile()
	{
		JFileChooser chooser = new JFileChooser();
			chooser.setLocation(this.getLocation());
		chooser.setMultiSelectionEnabled(true);
		chooser.setCurrentDirectory(pref.getCurrentDir());
		
		FileFilter selected = chooser.getFileFilter();
		ArrayList filters = pref.getFilters();
		String selectedName = pref.getSelectedFilter();
		for (int i = 0; i < filters.size(); i++)
		{
			TDCExtensionFilter filter = 
				(TDCExtensionFilter) filters.get(i);
			try
			{
				if (filter.getDescription().equals(selectedName))
				{
					selected = filter;
				}
			} catch (Exception e) { }
			chooser.setFileFilter(filter);
		}
		// Each earlier setFileFilter call also added that filter to the choices; this final call
		// selects the one matching the saved name, or the chooser's default.
		chooser.setFileFilter(selected);
		
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) return;			
		
		File[] files = chooser.getSelectedFiles();
		if ((files == null) ||
			(files.length == 0)) return;
		
		fromFile.setSelected(true);
		pref.setCurrentDir(chooser.getCurrentDirectory());

		// take the start row and column from the chosen filter
		FileFilter ff = chooser.getFileFilter();
		if (ff instanceof TDCExtensionFilter)
		{
			TDCExtensionFilter filter = (TDCExtensionFilter) ff;
			pref.setSelectedFilter(filter.getDescription());
			startRow = filter.getRow();
			startCol = filter.getCol();
			pref.setAppendData(filter.getAppend());
		}
		else
		{
			// ask for data location and where to start
			pref.setSelectedFilter("All Files");
			TDCInputDialog options = new TDCInputDialog(this, files[0]);
			if (!options.isOkay()) return;
			startRow = options.getRow();
			startCol = options.getCol();
			pref.setAppendData(options.getAppend());
			// Values below 1 are clamped because openInput subtracts 1 from the column and
			// compares rows 1-based.
			if (startRow <= 0) startRow = 1;
			if (startCol <= 0) startCol = 1;
		}
		// output message to user
		addText("\nStarting import at row #" +
			startRow + ", column #" + startCol + "\n");
		// A new choice discards previous results, restarts at the first file and derives one
		// output name per input.
		fociList = new ArrayList(0);
		inputFiles = files;
		fileIndex = 0;
		outputFiles = new File[inputFiles.length];
		for (int i = 0; i < inputFiles.length; i++)
		{
			outputFiles[i] = getOutputFile(inputFiles[i]);
		}
		updateGui();
	}
	
	/**
	 * The chosen name is still passed through getOutputFile, so picking results.txt writes
	 * results.td.txt. updateGui enables this menu item only when exactly one input file is loaded.
	 */
	private void chooseOutputFile()
	{
		JFileChooser chooser = new JFileChooser();
			chooser.setLocation(this.getLocation());
		chooser.setCurrentDirectory(pref.getCurrentDir());
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) return;		
		File f = chooser.getSelectedFile();
		if (f == null) return;
		pref.setCurrentDir(chooser.getCurrentDirectory());
		outputFiles = new File[]{getOutputFile(f)};
		addText("Will save results in " + f.getName() + ".\n\n");
	}
	
	/**
	 * In coordinate mode Search requires a loaded database; in file mode a chosen file also
	 * enables it.
	 */
	private void updateGui()
	{
		if (fileIndex == -1) fromCoord.setSelected(true);
		xcoor.setEnabled(fromCoord.isSelected());
		ycoor.setEnabled(fromCoord.isSelected());
		zcoor.setEnabled(fromCoord.isSelected());
		// Both labels use fileIndex, so during a run they show the file currently being processed.
		String label = getLabel(inputFiles, fileIndex);
		inputLabel.setText(label);
		label = getLabel(outputFiles, fileIndex);
		outputLabel.setText(label);
		showResults.setEnabled(fromFile.isSelected());
		fileOutput.setEnabled((fileIndex != -1) &&
			(inputFiles.length == 1));
		boolean allowSearch = TDdatabase.loaded;
		if (fromFile.isSelected())
		{
			allowSearch |= (fileIndex != -1);
		}
		searchButton.setEnabled(allowSearch);
		menuSearch.setEnabled(allowSearch);
	}
	
	/**
	 * One file shows just its name; several show position and parent folder, e.g. b.txt at index 1
	 * of three files in data gives "b.txt: 2 of 3 files in data". An index of -1 or an empty list
	 * gives the placeholder.
	 */
	private String getLabel(File[] list, int index)
	{
		int nFiles = list.length;
		if ((index == -1) ||
			(nFiles == 0))
		{
			return "<no file selected>";
		}
		if (nFiles == 1)
		{
			return list[0].getName();
		}
		else
		{
			String name = list[index].getName();
			File parent = list[index].getParentFile();
			return name + ": " + (index+1) + " of " +
				nFiles + " files in " + parent.getName();
		}
	}
		
	/**
	 * Inserts ".td" before the extension: /data/foci.txt becomes /data/foci.td.txt. When the last
	 * dot comes before the last separator, or there is no dot, ".td" is appended instead:
	 * /my.dir/foci becomes /my.dir/foci.td. Null gives null.
	 */
	private static File getOutputFile(File in)
	{
		if (in == null) return null;
		String path = in.getAbsolutePath();
		int last = path.lastIndexOf(".");
		if (last <= path.lastIndexOf(File.separator))
		{
			path += ".td";
			return new File(path);
		}
		else
		{
			String ext = path.substring(last);
			path = path.substring(0,last);
			return new File(path + ".td" + ext);
		}
	}
	
	/**
	 * Any failure while reading leaves an empty fociList, which processThread reports as a file
	 * without coordinates.
	 */
	private void openInput(File file)
	{
		String name = "null";
		String[] lines;
		int nLines;
		try
		{
			name = file.getName();
			lines = StringUtilities.readLines(file);
			nLines = lines.length;
		}
		catch (Exception e)
		{
			addText("Couldn't open file: " + name + ".\n\n");
			fociList = new ArrayList(0);
			return;
		}
		fociList = new ArrayList(nLines);
		for (int i = 0; i < nLines; i++)
		{
			// read starting at 'start' till end
			if (startRow <= i+1)
			{	
				// parseFoci expects a 0-based column, hence startCol-1.
				Foci foci = parseFoci(lines[i], startCol-1);
				// had trouble reading it
				if (foci != null)
				{
					// A null result drops the line silently; -1 is only logged; -2 is also
					// reported in the text area; anything else is kept.
					if (foci.value == -1)
					{
						System.out.println("loadFoci - unable " +
							"to read line #" + (i+1) + " of " +
								nLines);
					}
					else if (foci.value == -2)
					{
						System.out.println("loadFoci - unable " +
							"to parse xyz in line #" + (i+1) + 
							" of " + nLines);
						addText("** Error in the file, line " +
							(i+1) + ". **\n");
					}
					else
					{
						fociList.add(foci);
					}
				}
			}
		}
	}
	
	// precondition = line and col exist > 0
	// is location of FIRST coordinate
	//    coordinates left and right of that are assumed
	//    to be the seperator (that way you can have the '-'
	//    sign and it is a minus sign not a seperator)
	//    (also used for processing of the string result)
	//    if the next line STARTS with one of these
	//    then skip as many chars as that string is long
	// process here - don't search for any associated strings
	//                it will be added back out on output
	//                so we don't need to keep the original string
	protected Foci parseFoci(String line, int col)
	{
		// this is the data stored record
		Foci f = new Foci();
		
		// As used below, entries 0-2 are the coordinate strings, 4 is text following them and 5
		// and 6 are the separators found. An empty array means the line is skipped, and a single
		// entry marks it unreadable.
		String[] parts = StringUtilities.parseFoci(line,col);
		if (parts.length == 0) return null;
		if (parts.length == 1)
		{
			f.value = -1;
			return f;
		}
		
		try
		{
			// A non-numeric coordinate, or fewer than three entries (the index exception is caught
			// too), marks the record -2.
			f.x = Float.parseFloat(parts[0]);
			f.y = Float.parseFloat(parts[1]);
			f.z = Float.parseFloat(parts[2]);
		}
		catch (Exception e)
		{
			// couldn't parse float
			f.value = -2;
			return f;
		}
		
		// test for 2 seps here
		try
		{
			String sep;
			// Differing or missing separators only produce diagnostic output; the record is still
			// returned.
			if (parts[5].equals(parts[6]))
			{
				sep = parts[5];
			}
			else
			{
				sep = null;
			}
			if (sep == null)
			{
				System.out.println("TClient.parseFoci: " + line);
				for (int j = 0; j < parts.length; j++)
				{
					System.out.print("*"+parts[j]);
				}
				System.out.println("*");
				if (parts[5].equals("\t"))
				{
					System.out.println("sep1 *\\t*");
				}
				else
				{
					System.out.println("sep1 *"+parts[5]+"*");
				}
				if (parts[6].equals("\t"))
				{
					System.out.println("sep2 *\\t*");
				}
				else
				{
					System.out.println("sep2 *"+parts[6]+"*");
				}
			}
		}
		catch (Exception e)
		{
			// parts[5] or [6] isn't a string (probably null)
		}
		try
		{
			// parts[4] = before = includes a tail bit of after
			//             needs to be cut down to parts[5].length
			//          = from the inputstring that was parsed
			//        [5] = sep1
			//        [6] = sep2
			// just removing a few extra characters from the text
			// that was sliced off in parsefoci
			if (parts[4] != null)
			{
				// Drops the leading separator from the trailing text and adds sep1 at its end:
				// "\tnote" with sep1 "\t" becomes "note\t", stored in f.s for the appended-data
				// column.
				if (parts[4].startsWith(parts[5]))
				{
					parts[4] = parts[4].substring(
						parts[5].length(),parts[4].length());
				}
				else if (parts[4].startsWith(parts[6]))
				{
					parts[4] = parts[4].substring(
						parts[6].length(),parts[4].length());
				}
				else
				{
					System.out.println("unable to trim after");
				}
			}
			String append = "";
			if (parts[4] != null) append += parts[4];
			if (parts[5] != null) append += parts[5];
			f.s = append;
		}
		catch (Exception e)
		{
			System.out.println("TClient.parseFoci: " + line);
			// do nothing leave s = ""	
		}		
		
		return f;
	}
	
	/**
	 * Coordinates are taken through getInt; the result uses ", " between fields and no appended
	 * text.
	 */
	private void getSingleLabel()
	{
		Foci f = new Foci();
		f.x = xcoor.getInt();
		f.y = ycoor.getInt();
		f.z = zcoor.getInt();
		String result = getResult(f, ", ", "");
		addText(result+"\n");
	}
	
	/**
	 * Screen heading for each search mode, e.g. "Labels within 2 mm of (...)" for a cube search
	 * with radius 2; an unknown mode gives an empty heading.
	 */
	private String getDescription(Foci f, int type)
	{
		String point = "("+f.getCoord(", ", 0)+")";
		switch (type)
		{
			case SEARCH_POINT:
				return "Label at " + point + ":\n";
			case SEARCH_GRAY:
				return "Gray Matter nearest to " + point + ":\n";
			case SEARCH_CUBE:
				return "Labels within " + getRadius() + " mm of " + point + ":\n";
			default:
				return "";
		}
	}
	
	/**
	 * The columns mirror what getResult writes in file mode: an optional record number, X, Y and
	 * Z, then the mode's columns, then an optional appended-data column. With a tab separator and
	 * a point search this is "X coor\tY coor\tZ coor\tLevel 1...Level 5\t".
	 */
	private String getHeader()
	{
		// format output (header)
		String sep = pref.getSeparator();
		String record = "Record Number";
		String hits = "Hits";
		String xyz = "X coor"+sep+"Y coor"+sep+"Z coor";
		String levels = "Level 1"+sep+"Level 2"+sep+"Level 3"+
			sep+"Level 4"+sep+"Level 5";
		String rangeMM = "Range (mm)";
		String append = "Appended Data";
		String header = "";
		if (pref.getShowRecordNumber())
		{
			header += record + sep;
		}
		header += xyz + sep;
		switch (pref.getSelectedSearch())
		{
			case SEARCH_POINT:
				header += levels + sep;
				break;
			case SEARCH_GRAY:
				header += levels + sep + rangeMM + sep;
				break;
			case SEARCH_CUBE:
				header += hits + sep + levels + sep;
				break;
			default:
				break;
		}
		if (pref.getAppendData())
		{
			header += append;
		}
		return header;	
	}
	
	/**
	 * Uses the search mode saved in the preferences.
	 */
	public String getResult(Foci f, String sep, String append)
	{
		return getResult(f, pref.getSelectedSearch(), sep, append);
	}
	
	/**
	 * File or screen layout is chosen from the From file radio, not by the caller. In file mode,
	 * empty results pad with separators so later columns stay aligned: "No label found" plus four
	 * separators fills the five level columns.
	 */
	public String getResult(Foci f, int type, String sep, String append)
	{
		String result = "";
		boolean toFile = fromFile.isSelected();
		if (toFile)
		{	
			result = f.x + sep + f.y + sep + f.z + sep;
		}
		else
		{
			result = "\n"+getDescription(f,type);
		}
		TDLabel label = null;
		switch (type)
		{
			case SEARCH_POINT:
				label = TDdatabase.findLabel(f);
				if (label == null)
				{
					if (toFile)
					{
						result +="No label found"+
							sep+sep+sep+sep+append;
					}
					else
					{
						result = "No label found at " + f.x +
							", " + f.y + ", " + f.z + "\n";
					}
				}
				else
				{
					if (printLabels) label.print();
					result += label.getString(sep);
					if (toFile)
					{
						result += append;
					}
				}
				break;
			case SEARCH_GRAY:
				label = TDdatabase.nearestGray(f);
				if ((label == null) &&
					pref.getGrayCompromise())
				{
					// On screen, the gray-matter fallback replaces the whole result with a
					// single-point search; in file mode it keeps the gray-matter columns, range
					// included.
					if (!toFile)
					{
						// report just the nearest
						return getResult(f, SEARCH_POINT, sep, append);
					}
					label = TDdatabase.findLabel(f);
				}
				if (label == null)
				{
					if (toFile)
					{
						result +=
							"No Gray Matter found"+
							sep+ sep+ sep+ sep+ sep + append;
					}
					else
					{
						result += "None found within +/- 5mm\n";
					}
				}
				else
				{
					if (printLabels) label.print();
					result += label.getString(sep);
					if (toFile)
					{
						result += sep;
					}
					else
					{
						result += ", Range=";
					}
					result += label.getRange();
					if (toFile)
					{
						result += append;
					}
				}
				break;
			case SEARCH_CUBE:
				int r = getRadius();
				TDLabel[] array = TDdatabase.searchRange(f, r);
				if ((array == null) ||
					(array.length == 0))
				{
					if (toFile)
					{
						result += sep;
						result +=
							"** No data at this location. **"+
							sep+sep+sep+sep;
						result += append;
					}
					else
					{
						result += "No labels found...\n";
					}
				}
				else
				{
					// In file mode each hit gets its own row. Rows after the first start with
					// empty record, X, Y and Z cells so hits line up under the Hits column, and
					// appended data goes only on the first row. For two hits with a tab separator
					// and no record number: "x\ty\tz\th1\t...append\n\t\t\th2\t...".
					for (int i = 0; i < array.length; i++)
					{
						if (printLabels) array[i].print();
						if (toFile)
						{
							if (i != 0)
							{
								if (pref.getShowRecordNumber())
								{
									result += sep;
								}
								result += sep + sep + sep;
							}
						}
						result += array[i].getHits();
						if (toFile)
						{
							result += sep;
						}
						else
						{
							result += ": ";
						}
						result += array[i].getString(sep);
						if (toFile && (i == 0))
						{
							result += append;
						}
						// The last file row gets no newline because write adds one.
						if (!toFile || (i != array.length - 1)) result += "\n";
					}
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Runs the batch on a worker thread; a second request while the worker is alive is ignored.
	 * The dialog was created non-modal, so showing it does not block this call.
	 */
	protected void processAllFiles()
	{
		if ((processor != null) && processor.isAlive()) return;
		if (inputFiles.length == 0)
		{
			addText("\nYou haven't selected and files to process.\n");
			return;
		}
		// An index past the end restarts from the first file.
		if (fileIndex >= inputFiles.length)
		{
			fileIndex = 0;
			addText("\nRe-processing data...\n");
		}
		progressBar.setMaximum(inputFiles.length);
		progressBar.setValue(0);
		progressLabel.setText("Processing "+inputFiles.length+" files...");
		progressDialog.setLocationRelativeTo(this);
		progressDialog.pack();
		processor = new ProcessorThread(this);
		processor.start();
		progressDialog.setVisible(true);
	}
	
	/**
	 * Runs on the worker thread started by processAllFiles. Each input file with coordinates
	 * produces its own output file. Files without coordinates produce none; after each file with
	 * coordinates the bar shows the number of files done.
	 */
	protected void processThread()
	{
		// The separator and record-number setting are read once, so one run uses the same format
		// for all its files.
		String sep = pref.getSeparator();
		boolean showRecords = pref.getShowRecordNumber();
		for (int i = 0; i < inputFiles.length; i++)
		{
			long time = System.currentTimeMillis();
			fileIndex = i;
			File input = inputFiles[fileIndex];
			String name = input.getName();
			File output;
			// When outputFiles has no entry for this index, the name is derived from the input
			// file.
			try
			{
				output = outputFiles[fileIndex];
			}
			catch (Exception e)
			{
				output = getOutputFile(input);
			}
			// Refreshes the labels to name the file now in progress.
			updateGui();
			String processing = "Processing "+name;
			addText(processing+":\n");
			progressLabel.setText(processing + "...");
			// Replaces fociList with this file's records.
			openInput(input);
			int nCoord = fociList.size();
			
			// process all the foci
			if (nCoord == 0)
			{
				addText("No coordinate data found in "+name+"\n\n");
			}
			else
			{
				addText(nCoord+" coordinates found in "+name+"\n");
				// A null buffer means a new output file, so the header is written once per file.
				// closeOutput resets the buffer, also when the file cannot be written.
				if (outBuffer == null)
				{
					outBuffer = new StringBuffer();
					String header = getHeader();
					if (!"".equals(header))
					{
						write(header);
					}
				}
				for (int r = 0; r < nCoord; r++)
				{
					Foci foci = (Foci) fociList.get(r);
					String remainder;
					// Appended data is the trailing text parseFoci stored; it gets its own column
					// through the sep prefix passed to getResult.
					if (pref.getAppendData()) remainder = foci.s;
					else remainder = "";
					String outputText = "";
					if (showRecords)
					{	
						outputText = (r+1) + sep;
					}
					outputText += getResult(foci, sep, sep+remainder);
					write(outputText);
				}
				// Elapsed milliseconds become seconds, e.g. 1530 ms gives 1.53.
				float ftime =
					((float) (System.currentTimeMillis() - time)) / 1000f;
				addText("Labels were found in "+ftime+" sec\n");
				addText("Saving to " + output.getName() + "\n\n");
				closeOutput(output);
				// The bar advances only after files that had coordinates.
				progressBar.setValue(i + 1);
			}
		}
		progressDialog.dispose();
	}
	
	/**
	 * Needs a non-null outBuffer; each call adds one line.
	 */
	private void write(String s)
	{
		outBuffer.append(s+"\n");
	}
	
	/**
	 * Clearing outBuffer on both paths makes the next file start a new buffer with its own header.
	 * println adds a newline after the buffer's own last newline. The catch is reached when the
	 * file cannot be opened, because PrintStream reports write errors through checkError, not
	 * exceptions.
	 */
	private void closeOutput(File file)
	{
		if ((outBuffer == null) ||
			(file == null)) return;
		
		try
		{
			FileOutputStream fout =
				new FileOutputStream(file);
			PrintStream out = new PrintStream(
				new BufferedOutputStream(fout));
			String s = outBuffer.toString();
			out.println(s);
			if (showResults.isSelected())
			{
				addText(s);
			}
			outBuffer = null;
			out.flush();
			out.close();
			fout.flush();
			fout.close();
		}
		catch (IOException e)
		{
			String bad = "Could not write results to file: "
				+file.getName() + ".\n";
			bad += "Check permissions and disk space.\n\n";
			addText(bad);
			outBuffer = null;
		}
	}
	
	/**
	 * Custom filters are optional and read from inputFormats.txt in the working directory.
	 */
	private void loadFileFilters()
	{
		File filter = new File("inputFormats.txt");
		if (filter.exists())
		{
			loadFiltersFromFile(filter);
		}
	}
	
	/**
	 * The file holds blocks: a line with a count N, then N tab-separated lines of tokens s, row,
	 * column and e, passed to TDCExtensionFilter as (r, c, e, s, true). For example, "1" followed
	 * by "CSV\t2\t1\tcsv" registers one filter starting at row 2, column 1. Lines with fewer than
	 * four tokens are skipped, and blocks repeat until the end of the file.
	 */
	private void loadFiltersFromFile(File f)
	{
		FileReader fr;
		BufferedReader in = null;
		String line;
		try
		{
			fr = new FileReader(f);
			in = new BufferedReader(fr);
			do
			{
				line = in.readLine();
				// End of file at a count line is the normal exit; the finally block still closes
				// the reader.
				if (line == null) return;
				int nLines = Integer.parseInt(line);
				for (int i = 0; i < nLines; i++)
				{
					line = in.readLine();
					if (line != null)
					{
						StringTokenizer t =
							new StringTokenizer(line, "\t\n\r");
						if (t.countTokens() >= 4)
						{
							String s = t.nextToken();
							int r = Integer.parseInt(t.nextToken());
							int c = Integer.parseInt(t.nextToken());						
							String e = t.nextToken();
							boolean append = true;
							TDCExtensionFilter ef = new TDCExtensionFilter(
								r,c,e,s,append);
							pref.setFileFilter(ef);
						}
					}
				}
			} while (line != null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
	}
}
