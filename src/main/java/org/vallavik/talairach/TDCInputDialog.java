/*
 * Shows a modal preview of the opening lines of an input file and lets the user choose the 1-based
 * row and column where coordinate data starts, and whether to append other data. The constructor
 * builds the layout, draws the preview, then blocks in setVisible because the dialog is modal. The
 * caller therefore reads isOkay, getRow, getCol and getAppend after the constructor returns. Each
 * edit of the row or column field fires a document event that re-runs update, which rebuilds the
 * whole HTML table from the stored lines.
 */
package org.vallavik.talairach;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.vallavik.gui.ComponentSizeAdapter;
import org.vallavik.gui.JFloatField;
import org.vallavik.gui.ScrollHtml;
import org.vallavik.util.StringUtilities;

/**
 *
 * <p>
 * This dialog gives the user a chance to preview the input data.
 * It also allows the user to say where the data begins if the header
 * of the file is larger than 1 row, to start reading from a different
 * column, and whether to append non-coordinate data to the results.
 * </p>
 */

public class TDCInputDialog extends JDialog implements ActionListener, 
DocumentListener {
	private TalairachClient tdc;
	private JFloatField row, col;
	private JCheckBox append;
	private File file;
	private String[] lines;
	private ScrollHtml html;
	private JButton okay, cancel, save;
	/**
	 * Only the Okay button sets this to true; Cancel or closing the window leaves it false.
	 */
	private boolean wasOkay;
	
	public TDCInputDialog(TalairachClient tdc, File f) {
		super(tdc);
		this.tdc = tdc;
		wasOkay = false;
		file = f;
		row = new JFloatField(3, "1", 3);
		col = new JFloatField(3, "1", 3);
		row.getDocument().addDocumentListener(this);
		col.getDocument().addDocumentListener(this);
		append = new JCheckBox("Append non-coordinate data to the results", true);
		okay = new JButton("Okay");
		okay.addActionListener(this);
		cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		save = new JButton("Save");
		html = new ScrollHtml();
		// The preview lines are read once here with a limit of 10, and update never rereads the
		// file.
		lines = StringUtilities.getHeader(f.getAbsolutePath(), 10);
		GridBagConstraints grid = new GridBagConstraints();
		grid.insets = new Insets(5,5,5,5);
		
		//panel to get the starting coordinate
		JPanel options = new JPanel(new GridBagLayout());
		grid.gridx = 0;
		options.add(new JLabel("Coordinate data starts at"), grid);
		grid.gridx = 1;
		options.add(new JLabel("row: "), grid);
		grid.gridx = 2;
		options.add(row, grid);
		grid.gridx = 3;
		options.add(new JLabel("col: "), grid);
		grid.gridx = 4;
		options.add(col, grid);
		grid.gridx = 5;
		
		//panel with okay & cancel buttons
		JPanel buttons = new JPanel(new GridBagLayout());
		grid.gridx = 1;
		buttons.add(cancel, grid);
		grid.gridx = 2;
		buttons.add(okay, grid);
		// An empty panel in column 0 with weight 10 takes the spare width and pushes Cancel and
		// Okay to the right; the weight is then reset so later cells don't inherit it.
		grid.gridx = 0; grid.weightx = 10.0;
		buttons.add(new JPanel(), grid);
		grid.weightx = 1.0;
		
		//wrapper for this dialog box's panels
		JPanel wrapperPanel = new JPanel(new GridBagLayout());
		
		//putting all the panels together
		grid.fill = grid.BOTH;
		grid.anchor = grid.CENTER;
		grid.gridy = 0;
		grid.insets = new Insets(5,0,5,5);
		wrapperPanel.add(options, grid);
		grid.gridy = 1;
		// The colour legend and the append checkbox get a 15-pixel left inset, which indents them
		// past the option panel.
		grid.insets = new Insets(5,15,5,5);
		wrapperPanel.add(new JLabel("Coordinate data is blue.  Errors are red."), grid);
		grid.gridy = 2;
		wrapperPanel.add(append, grid);
		grid.gridy = 3;
		grid.insets = new Insets(5,5,5,5);
		// Weight 10 gives the preview pane nearly all of the extra vertical space.
		grid.weighty = 10.0;
		wrapperPanel.add(html, grid);
		grid.weighty = 1.0;		
		grid.gridy = 4;
		wrapperPanel.add(buttons, grid);
		getContentPane().add(wrapperPanel);
		// The preview is filled before pack so the first size fits its content.
		update();
		setTitle("Input Preview");
		ComponentSizeAdapter minSize = new ComponentSizeAdapter();
		minSize.setMinSize(450, 400);
		addComponentListener(minSize);
		pack();
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		// Centres the dialog over the client window; for example, a client at x 100 with width 800
		// and a dialog of width 450 gives x = 100 + 350/2 = 275.
		int x = tdc.getLocation().x + (tdc.getSize().width - getSize().width)/2;
		int y = tdc.getLocation().y + (tdc.getSize().height - getSize().height)/2;
		setLocation(x,y);
		// Because the dialog is modal, setVisible blocks until Okay, Cancel or the close control
		// disposes it.
		setModal(true);
		setVisible(true);
	}
	/**
	 * Values below 1 are raised to 1, so a typed 0 or negative number still gives a valid 1-based
	 * position.
	 */
	public int getRow() { 
		int r = row.getInt();
		if(r<1) r=1;
		return r; 
	}
	public int getCol() { 
		int c = col.getInt();
		if(c<1) c=1;
		return c; 
	}
	public boolean getAppend() { return append.isSelected(); }
	public boolean isOkay() { return wasOkay; }
	
	// Listeners
	public void actionPerformed(ActionEvent e) {
		// Both buttons dispose the dialog, which ends the blocking setVisible call in the
		// constructor.
		Object obj = e.getSource();
		
		if(obj.equals(okay)) {
			wasOkay = true;
			dispose();
		}
		if(obj.equals(cancel)) {
			wasOkay = false;
			dispose();
		}
		
		if(obj.equals(row) || obj.equals(col))
			update();
	}
	/**
	 * All three document callbacks redraw the preview, so it follows every keystroke in either
	 * field.
	 */
	public void changedUpdate(DocumentEvent e) { update(); }
	public void removeUpdate(DocumentEvent e) { update(); }
	public void insertUpdate(DocumentEvent e) { update(); }
	private void update() {
		final int maxChar = 100;
		//if either one of the text fields is empty, we can't proceed
		if(row.getText().length()==0 || col.getText().length()==0)
			return;
		
		// If either field is empty, the early return above leaves the last preview on screen.
		int nRow = getRow();
		int nCol = getCol();
		String s = "";
		String mono = "font-family: monospace;";
		String css = "<head>\n\t<style type=\"text/css\">\n";
		css+="\t\t.plain { " +mono +" }\n";
		css+="\t\t.foci  { " +mono +" font-weight: bold; color: blue }\n";
		css+="\t\t.error { " +mono +" font-style: italic; color: red }\n";
		css+="\t</style>\n</head>\n";
		
		String fociOpen = "<td class=\"foci\">";
		String errorOpen= "<td class=\"error\" colspan=\"5\" width=\"100%\">";
		String skipOpen = "<td class=\"plain\" colspan=\"5\" width=\"100%\">";
		String open = "<td class=\"plain\">";
		String close = "</td>";
		String startLine = "\t\t<tr>";
		String endLine = "</tr>\n";
		
		s = "<html>\n" +css +"<body>\n\t<table width=100%>\n";
		for(int i=0; i<lines.length; i++) {
			String text = lines[i];
			if(text!=null) {
				// Truncation to 100 characters plus "..." and escaping of < and > work on a copy, so
				// each update starts again from the stored lines.
				if(text.length()>maxChar)
					text = text.substring(0, maxChar) +"...";
				text = text.replace("<", "&lt;");
				text = text.replace(">", "&gt;");
			}
			
			// Rows before the chosen start are shown plain across five columns, and null lines in
			// this range are left out; with row 3, indices 0 and 1 are skipped and parsing starts
			// at index 2.
			if(nRow-1 > i) {
				if(text!=null)
					s+= startLine +skipOpen +text +close +endLine;
			}
			else {
				// The column is passed 0-based. An empty result draws a blank row, and a single
				// entry is an error shown in red across the row. Otherwise parts 0 to 2 fill the
				// blue coordinate cells, with parts 3 and 4 in plain cells before and after them
				// (blank when null), so this branch reads five entries.
				String[] parts = StringUtilities.parseFoci(text, nCol-1);
				String line = "";
				if(parts.length==0) {
					s += startLine +open +close +endLine;
				}
				else if(parts.length==1) {
					line+= errorOpen +parts[0] +close;
					s += startLine +line +endLine;
				}
				else {
					line+= open;
					if(parts[3]!=null) line+=parts[3];
					line+= close;
					line+= fociOpen +parts[0] +close;
					line+= fociOpen +parts[1] +close;
					line+= fociOpen +parts[2] +close;
					line+= open;
					if(parts[4]!=null) line+=parts[4];
					line+= close;
					s += startLine +line +endLine;
				}
			}
		}
		s+= "\t</table>\n</body>\n</html>";
		
		html.setText(s);
		// Repacking lets the dialog follow the new content size.
		pack();
	}
}
