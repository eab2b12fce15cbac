package org.calsalix.gui;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/*
 * Renderer class: this renderer determines how to display the tree.
**/
public class BQFileRenderer extends DefaultTreeCellRenderer
{
	
	//Icon pointers
	private ImageIcon directoryIcon = null;
	private ImageIcon textFileIcon = null;
	private ImageIcon queryFileIcon = null;

	
	// Constructor, loads the icons.
	public BQFileRenderer()
	{
		super();
		//Icons are stored in org/calsalix/gui/icons on the classpath
		String iconpath = "org/calsalix/gui/icons/";
		ClassLoader loader = this.getClass().getClassLoader();
		URL fileLocation = loader.getResource(iconpath + "textfile.gif");
		if (fileLocation != null) {
			// A missing icon leaves the field null, and setIcon(null) then shows a leaf with no
			// icon.
			textFileIcon = new ImageIcon(fileLocation);
		}
		fileLocation = loader.getResource(iconpath + "queryfile.gif");
		if (fileLocation != null) {
			queryFileIcon = new ImageIcon(fileLocation);
		}
	} //END CONSTRUCTOR
	
	
	// Executed when the tree is updated and mainly used to set icons.
	public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The super call sets the label text and default icons; only leaf icons are replaced
		// below.
		super.getTreeCellRendererComponent(tree,node,sel,expanded,leaf,row,hasFocus);
		if (leaf) {
		    // Checked in this order: ".qry", then ".txt"; any other leaf also gets the text icon,
		    // so the case is matched exactly on the path suffix.
		    if (isQueryFile(node)) {
			setIcon(queryFileIcon);
		    }
		    else if (isTextFile(node)) {
			setIcon(textFileIcon);
		    }
		    //Default, show the textfile icon
		    else {		
			setIcon(textFileIcon);
		    }
		}
		return this;
	} // END getTreeCellRendererComponent
	

	// Determines if the string is a directory.
	private boolean isDirectory(Object node) {
		BQTreeNode treeNode = (BQTreeNode) node;
		String filePath = treeNode.getFilePath();
		// A path ends in the separator only for directories, which is the same rule
		// BQTreeNode.initialize uses.
		if (filePath.endsWith(treeNode.getFileSeparator())) {
			return true;
		}
		return false;
	}
	
	
	// Determines if the string is a queryfile
	private boolean isQueryFile(Object node) {
		BQTreeNode treeNode = (BQTreeNode) node;
		String filePath = treeNode.getFilePath();
		if (filePath.endsWith(".qry")) {
			return true;
		}
		return false;
	}

	
	// Determines if the string corresponds to a text file
	private boolean isTextFile(Object node) {
		BQTreeNode treeNode = (BQTreeNode) node;
		String filePath = treeNode.getFilePath();
		if (filePath.endsWith(".txt")) {
			return true;
		}
		return false;
	}
	

} // END CLASS
