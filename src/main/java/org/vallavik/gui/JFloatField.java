package org.vallavik.gui;

import javax.swing.JTextField;

import org.vallavik.util.FloatDocument;

/**
 * Text field that takes only a float, an integer (type 2) or a positive integer (type 3), at most
 * size characters, and is size columns wide.
 */
public class JFloatField extends JTextField {

    public JFloatField(int type, int size) {
        this(type, null, size);
    }

    public JFloatField(int type, String text, int size) {
        super(new FloatDocument(type, size), text, size);
    }

    /** The value rounded to the nearest whole number; 0 when empty or unreadable. */
    public int getInt() {
        return Math.round(((FloatDocument) getDocument()).getFloatValue());
    }

}
