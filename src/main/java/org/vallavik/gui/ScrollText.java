package org.vallavik.gui;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/** Scroll pane around a plain text area. */
public class ScrollText extends JScrollPane {

    public static final int HORIZONTAL = SwingConstants.HORIZONTAL;
    public static final int VERTICAL = SwingConstants.VERTICAL;

    private JTextArea area;

    public ScrollText(String text) {
        super();
        area = new JTextArea(text);
        getViewport().setView(area);
    }

    public void setEditable(boolean b) {
        area.setEditable(b);
    }

    /** The given bar, HORIZONTAL or VERTICAL, shows only when needed. */
    public void setScrollBarsSometimes(int bar) {
        if (bar == HORIZONTAL)
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        else if (bar == VERTICAL)
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    public void setText(String text) {
        area.setText(text);
    }

    /** Appends the text and scrolls to the end. */
    public void appendText(String text) {
        area.append(text);
        area.setCaretPosition(area.getDocument().getLength());
    }

}
