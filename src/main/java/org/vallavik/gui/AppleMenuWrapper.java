package org.vallavik.gui;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedListener;
import java.io.File;

/**
 * Hands the platform's application menu to a listener through java.awt.Desktop. Quitting is left
 * to menuQuit: if it returns, the quit is cancelled. Where the platform lacks these handlers,
 * Desktop throws, and so does the constructor.
 */
public class AppleMenuWrapper {

    public AppleMenuWrapper(AppleMenuListener l) {
        Desktop d = Desktop.getDesktop();
        if (l.showAbout())
            d.setAboutHandler(e -> l.menuAbout());
        if (l.showPrefs())
            d.setPreferencesHandler(e -> l.menuPrefs());
        d.setQuitHandler((e, response) -> {
            l.menuQuit();
            response.cancelQuit();
        });
        d.setOpenFileHandler(e -> {
            for (File f : e.getFiles())
                l.menuFile(f.getPath());
        });
        d.setPrintFileHandler(e -> {
            for (File f : e.getFiles())
                l.menuPrint(f.getPath());
        });
        d.addAppEventListener((AppReopenedListener) e -> l.menuReOpen());
    }

}
