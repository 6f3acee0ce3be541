package org.vallavik.gui;

/**
 * Receives progress and status messages, such as those of a database load.
 */
public interface View {
    public void update(String s);
}
