/*
 * Stand-in for the settings of the maker's common library (not served by any registry):
 * remembers the folder last used in a file dialog, for this run of the program.
 */
package org.beldelin.common;

import java.io.File;

public class Config {

    private static File dir;

    /** the folder last used in a file dialog, or null before the first one */
    public static File getDir() {
        return dir;
    }

    static void setDir(File folder) {
        dir = folder;
    }
}
