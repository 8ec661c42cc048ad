/*
 * Stand-in for the file dialogs of the maker's common library (not served by any registry).
 * Both remember the folder of the chosen file for Config.getDir().
 */
package org.beldelin.common;

import java.io.File;

import javax.swing.JFileChooser;

public class Util {

    /** asks for a file to open; null when cancelled */
    public static File getFile(String ext, String description) {
        JFileChooser dlg = new JFileChooser(Config.getDir());
        dlg.setDialogTitle(description);
        dlg.setFileFilter(new JFileFilter(ext));
        if (dlg.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return null;
        Config.setDir(dlg.getSelectedFile().getParentFile());
        return dlg.getSelectedFile();
    }

    /** asks for a file to write, with ext added when the name lacks it; null when cancelled */
    public static File getFileSave(String ext) {
        JFileChooser dlg = new JFileChooser(Config.getDir());
        dlg.setFileFilter(new JFileFilter(ext));
        if (dlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = dlg.getSelectedFile();
        Config.setDir(f.getParentFile());
        return f.getName().endsWith(ext) ? f : new File(f.getPath() + ext);
    }
}
