/*
 * Builds a dialog with the icon on the left, the message in the middle and right-aligned buttons
 * below. Each setter repacks so the window fits its new content. setCentered packs before placing
 * the window, so the centring uses the final size.
 */
package org.vallavik.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A message with an optional icon and a row of option buttons, each of which closes it. */
public class MessageDialog extends JDialog {

    private JLabel icon = new JLabel();
    private JTextArea message = new JTextArea();
    private JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    public MessageDialog(Frame owner) {
        super(owner);
        message.setEditable(false);
        message.setOpaque(false);
        // The read-only, transparent text area takes the label's font, so the message reads like
        // label text.
        message.setFont(icon.getFont());
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(icon, BorderLayout.WEST);
        panel.add(message, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
    }

    public void setMessage(String s) {
        message.setText(s);
        pack();
    }

    /** One button per option, none for an empty array. */
    public void setOptions(String[] options) {
        // Old buttons are dropped first, so a second call replaces the row instead of adding to
        // it. setDefaultOption indexes into this row, so call it after setOptions.
        buttons.removeAll();
        for (int i = 0; i < options.length; i++) {
            JButton b = new JButton(options[i]);
            b.addActionListener(e -> dispose());
            buttons.add(b);
        }
        pack();
    }

    /** Out-of-range indices are ignored. */
    public void setDefaultOption(int i) {
        if (i >= 0 && i < buttons.getComponentCount())
            getRootPane().setDefaultButton((JButton) buttons.getComponent(i));
    }

    public void setIconInformation() {
        icon.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        pack();
    }

    public void setEnabledCloseBox(boolean b) {
        // With DO_NOTHING_ON_CLOSE the window's close box is ignored, which leaves the option
        // buttons to close the dialog.
        setDefaultCloseOperation(b ? DISPOSE_ON_CLOSE : DO_NOTHING_ON_CLOSE);
    }

    public void setCentered() {
        pack();
        setLocationRelativeTo(getOwner());
    }

}
