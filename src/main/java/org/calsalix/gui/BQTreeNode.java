package org.calsalix.gui;

import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Associates an TreeNode with a file name and child nodes.
 * Has the following format for form data: <br>
 * "FILENAME_RELATIVE_ROOT" <br>
 *
**/
public class BQTreeNode extends DefaultMutableTreeNode  {
	
	//The file separator
	private String fileSeparator = "/";
	
	private String fileName = ""; //no prefix for this node
	private boolean isLoaded = false;
	private boolean modifiable = true;
 	/**
 	 * Stays null for the no-arg constructor, so getFilePath and the renderer's checks need the
 	 * Object constructors.
 	 */
 	private String filePath; // full path name of this node, starting with the file separator

	/**
	 * Creates a node with no parent, no children, initialized to null user
	 * object.
	 *
	 */
	public BQTreeNode() {
	    super();
	}
	
    /**
     * Creates a node with no parent and no children, and initializes it
     * with the specified user object, whose string form is the file path.
     *
     * @param userObject an Object provided by the user that constitutes
     *                   the node's data
     */
    public BQTreeNode(Object userObject) {
        super(userObject);
		// The toString() form of the user object is the path; a null user object throws here.
		filePath = userObject.toString();
		initialize();
    }

    
    /**
     * Creates a node with no parent, no children, initialized with
     * the specified user object, whose string form is the file path.
     *
     * @param userObject an Object provided by the user that constitutes
     *                   the node's data
     * @param allowsChildren initial setting, replaced by one derived from
     *                       the file path when the path is not empty
	 */
    public BQTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
		filePath = userObject.toString();
		initialize();
    }
	
	
	/**
	* Determines if the node is a leaf or not.
	* Don't let a leaf have children!  If a file is a leaf,
	* don't allow it to allowChildren.
	**/
	public boolean isLeaf() {
		// Leaf status depends only on allowsChildren, so an empty directory still counts as a
		// folder and not a file.
		return !getAllowsChildren();
	}
	
	
	/**
	 * Accessor for file separator.
	 */
	public String getFileSeparator() {
		return fileSeparator;
	}
	
	/**
	 * Accessor for file separator.
	 */
	public void setFileSeparator(String separator) {
		this.fileSeparator = separator;
	}
	/**
	 * Accessor for flag that indicates if the node has been loaded.
	 */
	public boolean getIsLoaded() {
		return isLoaded;
	}

	public void setIsLoaded(boolean loaded) {
		this.isLoaded = loaded;
	}
	
	
	public boolean getModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean canModify) {
		this.modifiable = canModify;
	}
	
	
	// Accessor, associates this filepath with the node.
	// NOTE: assumes path separator is the first character in the filepath
	public String getFilePath() {
		return this.filePath;
	}
	
	public String toString()  {
		return fileName;
	}
	
	/**
	 * Derives the file separator (first character of the path), the
	 * file name (last path component) and whether the node allows
	 * children (paths ending in the separator are directories).
	 *
	 */
	private void initialize() {
		//Figure out the file separator (e.g. \ or /)
		if (this.filePath.length() < 1) {
			// With an empty path, the separator stays "/", the name stays "", and allowsChildren
			// keeps whatever the constructor set.
			return;
		}
		// The first character is taken as the separator: "/data/run1.qry" gives "/", name
		// "run1.qry", and a leaf; "/data/" gives name "data" and a directory.
		this.fileSeparator = this.filePath.substring(0,1);
		
		//Tokenize the filepath and go to the end to get the last name (i.e. filename)
		StringTokenizer st = new StringTokenizer(this.filePath, this.fileSeparator);
		while (st.hasMoreTokens()) {
			// The StringTokenizer skips empty tokens, so a trailing separator still yields the
			// last directory name.
			this.fileName = st.nextToken();
		}
		if (this.filePath.endsWith(this.fileSeparator)) {
			//directories allow children
			setAllowsChildren(true);
		}
		else {
			//files are leaves, don't let them have children!
			setAllowsChildren(false);
		}

	} // EndSetValues
	
	
}
