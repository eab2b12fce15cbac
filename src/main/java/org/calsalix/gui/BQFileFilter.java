package org.calsalix.gui;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.calsalix.bqutils.FileUtils;

public class BQFileFilter extends FileFilter {

    /**
     * Holds the extension strings in the form that FileUtils.getFileExtension returns; accept
     * compares against it exactly.
     */
    private HashSet extensions = null;


    /**
     * Creates a file filter that accepts all file extensions
     * known to the given program manager.
     */
    public BQFileFilter(ProgramManager myProgramManager) {
	List allExtensions = myProgramManager.getAllFileExtensions();
	extensions = new HashSet(allExtensions);
    }
    


    /**
     * Accepts directories, and only files with a known extension.
     */
    public boolean accept(File theFile) {
	
	// Directories are always accepted so the user can still navigate through them.
	if (theFile.isDirectory()) {
	    return true;
	}
	
	return extensions.contains(FileUtils.getFileExtension(theFile.getName()));
    }


    public String getDescription() {
	return "CalsaLix files";
    }
}
