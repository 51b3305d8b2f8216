// Stand-in for the maker's core library (not served by any registry): counts the app's screen changes and
// logs each one.
package lib.core.app.activity;

import logging.util.Logger;

public class ScreenSwitcher {
    public static ScreenSwitcher current = new ScreenSwitcher();

    private int screenChanges;

    public void onScreenChange() {
        screenChanges++;
        Logger.log("screen change " + screenChanges);
    }
}
