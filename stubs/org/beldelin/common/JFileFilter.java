/*
 * Stand-in for the file filter of the maker's common library (not served by any registry):
 * takes the folders and the files whose name ends with the extension.
 */
package org.beldelin.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class JFileFilter extends FileFilter {

    private final String ext;

    public JFileFilter(String ext) {
        this.ext = ext;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(ext.toLowerCase());
    }

    @Override
    public String getDescription() {
        return "*" + ext;
    }
}
