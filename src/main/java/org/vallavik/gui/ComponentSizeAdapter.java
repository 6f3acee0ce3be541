/*
 * Listens for resize events and pushes a component back up to the stored minimum width and height.
 * Both minimums start at 0, so nothing is enforced until setMinSize is called.
 */
package org.vallavik.gui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Keeps a resized component at least a minimum size. */
public class ComponentSizeAdapter extends ComponentAdapter {

    private int minWidth, minHeight;

    public void setMinSize(int w, int h) {
        minWidth = w;
        minHeight = h;
    }

    public void componentResized(ComponentEvent e) {
        Component c = e.getComponent();
        int w = Math.max(c.getWidth(), minWidth);
        int h = Math.max(c.getHeight(), minHeight);
        // setSize is called only when a side was raised, so most resize events change nothing.
        if (w != c.getWidth() || h != c.getHeight())
            c.setSize(w, h);
    }

}
