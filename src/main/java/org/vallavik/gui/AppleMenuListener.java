package org.vallavik.gui;

/**
 * Receives the platform's application menu events through AppleMenuWrapper. showAbout and
 * showPrefs say whether the About and Preferences items are wanted.
 */
public interface AppleMenuListener {
    public boolean showAbout();
    public boolean showPrefs();
    public void menuQuit();
    public void menuPrefs();
    public void menuAbout();
    public void menuOpen();
    public void menuReOpen();
    public void menuPrint(String s);
    public void menuFile(String s);
}
