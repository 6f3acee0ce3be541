// Stand-in for the outside library BareBonesBrowserLaunch, which no registry serves; only the
// call this project makes is provided.
package com.centerkey.utils;

import java.awt.Desktop;
import java.net.URI;

public class BareBonesBrowserLaunch {

    /** Opens the url in the browser; a failure is printed, never thrown. */
    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
            else
                new ProcessBuilder("xdg-open", url).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
