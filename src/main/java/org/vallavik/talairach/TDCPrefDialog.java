/*
 * Edits the client's preferences in a modal dialog whose changes go straight to the TDCPreferences
 * object. The gray-compromise and record-number checkboxes and the separator radio buttons write
 * their new value on each click. The file-type section keeps a local filter list from
 * prefs.getFilters beside a ScrollList built from prefs.getFilterNames. It relies on both having
 * the same order, because a list selection index is used directly as a filter index. Selecting an
 * entry fills the edit fields, and Add, Remove and Save Changes update the local list, the visible
 * list and the preferences together so the indices stay matched.
 */
package org.vallavik.talairach;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.vallavik.gui.JFloatField;
import org.vallavik.gui.ScrollList;

/**
 *
 * <p>
 * This dialog gives the user access to the TalairachClient's
 * preferences.  This allows the user to edit the types of input
 * files, sets the labeling compromise, and provides access, among
 * other things, to the TDCPreferences object (which is responsible
 * for actually recording the preferences).
 * </p>
 */

public class TDCPrefDialog extends JDialog implements ActionListener,
ListSelectionListener, WindowListener {
	private TDCPreferences prefs;
	/**
	 * Holds TDCExtensionFilter objects, and position i must match entry i of filterList.
	 */
	private ArrayList filters;
	private ScrollList filterList;
	private JTextField name, ext;
	private JFloatField row, col;
	private JButton save, add, remove;
	private JCheckBox compromise, append, showRecords;
	private JRadioButton tab, comma;

	public TDCPrefDialog(TalairachClient tdc, TDCPreferences tdcPref) {
		super(tdc);
		prefs = tdcPref;

		//prelims
		compromise = new JCheckBox("Use 'Nearest Gray' Compromise",
				prefs.getGrayCompromise());
		compromise.addActionListener(this);
		showRecords = new JCheckBox("Add Record Number to Output",
				prefs.getShowRecordNumber());
		showRecords.addActionListener(this);
		// Its label is empty because the "Append Data:" label sits in the column beside it.
		append = new JCheckBox("", true);
		append.addActionListener(this);
		tab = new JRadioButton("Tab");
		tab.addActionListener(this);
		comma = new JRadioButton("Comma");
		comma.addActionListener(this);
		ButtonGroup group = new ButtonGroup();
		group.add(tab);
		group.add(comma);
		// Any stored separator other than a tab selects Comma.
		if(prefs.getSeparator().equals("\t"))
			tab.setSelected(true);
		else
			comma.setSelected(true);

		filters = prefs.getFilters();
		filterList = new ScrollList(prefs.getFilterNames());
		filterList.addListSelectionListener(this);
		name = new JTextField("");
		ext = new JTextField("");
		row = new JFloatField(3, "1", 10);
		col = new JFloatField(3, "1", 10);
		save = new JButton("Save Changes");
		save.addActionListener(this);
		add = new JButton("Add");
		add.addActionListener(this);
		remove = new JButton("Remove");
		remove.addActionListener(this);

		//there are four panels pieced together
		// 1 - filetypes
		// 2 - compromise settings
		// 3 - output settings
		// 4 - everything together

		//filetypes
		JPanel filterPanel = new JPanel(new GridBagLayout());
		GridBagConstraints grid = new GridBagConstraints();
		grid.insets = new Insets(5,5,5,5);
		// Weight 10 and a height of five rows let the list take the spare width and sit beside all
		// five labelled fields.
		grid.weightx = 10.0;
		grid.fill = grid.BOTH;
		grid.gridheight = 5;
		filterPanel.add(filterList, grid);
		grid.fill = grid.HORIZONTAL;
		grid.gridwidth = 1;
		grid.gridheight = 1;
		grid.gridx = 1; grid.gridy = 0;
		filterPanel.add(new JLabel("Description: "), grid);
		grid.gridy = 1;
		filterPanel.add(new JLabel("Extension: "), grid);
		grid.gridy = 2;
		filterPanel.add(new JLabel("Row: "), grid);
		grid.gridy = 3;
		filterPanel.add(new JLabel("Column: "), grid);
		grid.gridy = 4;
		filterPanel.add(new JLabel("Append Data: "), grid);
		grid.gridx = 2; grid.gridy = 0;
		filterPanel.add(name, grid);
		grid.gridy = 1;
		filterPanel.add(ext, grid);
		grid.gridy = 2;
		filterPanel.add(row, grid);
		grid.gridy = 3;
		filterPanel.add(col, grid);
		grid.gridy = 4;
		filterPanel.add(append, grid);
		// The Add, Remove and Save buttons share row 5, below the list and the fields.
		grid.gridy = 5; grid.gridx = 0;
		filterPanel.add(add, grid);
		grid.gridx = 1;
		filterPanel.add(remove, grid);
		grid.gridx = 2;
		filterPanel.add(save, grid);

		//search options
		JPanel searchPanel = new JPanel(new GridBagLayout());
		grid.gridx = 0; grid.gridy = 0;
		searchPanel.add(compromise, grid);
		grid.gridy = 1;
		JTextArea		 	area = new JTextArea();
		String text = " If a gray matter search does not find any labels, \n";
		text+= " this option will put a non-gray matter label in its place. ";
		area.setText(text);
		area.setEditable(false);
		searchPanel.add(area, grid);

		//output options
		JPanel outputPanel = new JPanel(new GridBagLayout());
		// A width of 2 lets the checkbox and the label span both radio-button columns; it is reset
		// to 1 for the buttons.
		grid.gridx = 0; grid.gridy = 0; grid.gridwidth = 2;
		outputPanel.add(showRecords, grid);
		grid.gridy = 1;
		outputPanel.add(new JLabel("Separator:"), grid);
		grid.gridwidth = 1; grid.gridy = 2;
		outputPanel.add(tab, grid);
		grid.gridx = 1;
		outputPanel.add(comma, grid);

		//put all the panels together
		JPanel wrapperPanel = new JPanel(new GridBagLayout());
		grid.gridx = 0; grid.gridy = 0;
		wrapperPanel.add(searchPanel, grid);
		grid.gridy = 1;
		wrapperPanel.add(filterPanel, grid);
		grid.gridy = 2;
		wrapperPanel.add(outputPanel, grid);
		// Selecting the first entry and loading it before the dialog is shown fills the edit
		// fields; if nothing ends up selected, they stay blank.
		filterList.setSelectedIndex(0);
		updateFilterFromList();

		TitledBorder b;
		b = BorderFactory.createTitledBorder("File Types");
		filterPanel.setBorder(b);
		b = BorderFactory.createTitledBorder("Search Options");
		searchPanel.setBorder(b);
		b = BorderFactory.createTitledBorder("Output Options");
		outputPanel.setBorder(b);

		getContentPane().add(wrapperPanel);
		setTitle("Talairach Client Preferences");
		// The close control does nothing by itself, and windowClosing disposes the dialog instead.
		setDefaultCloseOperation(javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		addWindowListener(this);
		pack();
		// Centres the dialog over the client window: the parent's position plus half the
		// difference in size on each axis.
		int x = tdc.getLocation().x + (tdc.getSize().width - getSize().width)/2;
		int y = tdc.getLocation().y + (tdc.getSize().height - getSize().height)/2;
		setLocation(x,y);
		// Being modal, the constructor blocks here until the window is closed.
		setModal(true);
		setVisible(true);
	}

	// Listeners
	public void actionPerformed(ActionEvent e) {
		// Each control applies its change at once, and closing only disposes the dialog, so there
		// is no step that undoes earlier changes.
		Object obj = e.getSource();

		//the checkboxes
		if(compromise.equals(obj))
			prefs.setGrayCompromise(compromise.isSelected());
		if(showRecords.equals(obj))
			prefs.setShowRecordNumber(showRecords.isSelected());

		//the action buttons
		if(save.equals(obj))
			saveFilters();
		if(add.equals(obj))
			addFilter();
		if(remove.equals(obj))
			removeFilter();

		//the separator
		if(tab.equals(obj))
			prefs.setSeparator("\t");
		if(comma.equals(obj))
			prefs.setSeparator(",");
	}
	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowClosing(WindowEvent e) { dispose(); }
	public void valueChanged(ListSelectionEvent e) {
		updateFilterFromList();
	}

	private void updateFilterFromList() {
		TDCExtensionFilter ext = null;
		// A selection index of -1 yields null, which blanks every field and unchecks append.
		int index = filterList.getSelectedIndex();
		if(index>-1) ext = getFilter(index);
		updateTextFields(ext);
	}
	private void updateTextFields(TDCExtensionFilter filter) {
		String n = "";
		String e = "";
		String r = "";
		String c = "";
		boolean a = false;
		if(filter!=null) {
			n = filter.getDescription();
			e = filter.getExtensions();
			// Concatenating onto an empty string turns the int into text; for example, row 2
			// becomes "2".
			r+= filter.getRow();
			c+= filter.getCol();
			a = filter.getAppend();
		}
		name.setText(n);
		ext.setText(e);
		row.setText(r);
		col.setText(c);
		append.setSelected(a);
	}
	private TDCExtensionFilter getFilter(int i) {
		// Returns null for -1 (no selection) or any index past the end, which callers treat as
		// nothing to do.
		if(i<0 || i>=filters.size())
			return null;
		else
			return (TDCExtensionFilter)filters.get(i);
	}
	/**
	 * Duplicates the selected filter with " copy" added to its description (for example, "Text"
	 * becomes "Text copy") and appends it at the end of both lists so the indices stay aligned;
	 * without a selection nothing happens.
	 */
	private void addFilter() {
		int index = filterList.getSelectedIndex();
		TDCExtensionFilter ef = getFilter(index);
		if(ef==null)
			return;
		String name = ef.getDescription();
		name+= " copy";
		ef = new TDCExtensionFilter(ef.getRow(), ef.getCol(), ef.getExtensions(), name, ef.getAppend());
		filters.add(ef);
		filterList.addItem(name);
		prefs.setFileFilter(ef);
		// Selecting the new last entry fires valueChanged, which loads the copy into the fields
		// for editing.
		filterList.setSelectedIndex(filters.size()-1);
	}
	/**
	 * Removes the selected filter at the same index from the visible list and the local list, then
	 * from the preferences.
	 */
	private void removeFilter() {
		int index = filterList.getSelectedIndex();
		TDCExtensionFilter fil = getFilter(index);
		if(fil==null)
			return;
		filterList.removeItemAt(index);
		filters.remove(fil);
		prefs.removeFilter(fil);
	}
	/**
	 * Rewrites the selected filter from the edit fields; row and column are taken as typed, with
	 * no raising to 1.
	 */
	private void saveFilters() {
		int index = filterList.getSelectedIndex();
		TDCExtensionFilter fil = getFilter(index);
		if(fil==null)
			return;
		String old = fil.getDescription();
		String n = name.getText();
		// A renamed filter drops its entry under the old description from the preferences before
		// the new one is stored, and its list label changes in place.
		if(!n.equals(old)) {
			prefs.removeFileFilter(old);
			filterList.setItemAt(n, index);
		}
		int r = row.getInt();
		int c = col.getInt();
		String e = ext.getText();
		boolean a = append.isSelected();
		// A new filter object replaces the old one at the same index, which keeps the local list
		// aligned with the visible list.
		TDCExtensionFilter ef = new TDCExtensionFilter(r,c,e,n,a);
		prefs.setFileFilter(ef);
		filters.set(index,ef);
	}
}
