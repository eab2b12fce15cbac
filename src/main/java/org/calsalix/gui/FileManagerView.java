package org.calsalix.gui;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.calsalix.bqutils.FileUtils;

/**
 * The file tree of the main window. It shows the user's files on the server,
 * as the file manager lists them: the user's root folder first ("/name/"),
 * then every folder ("/name/dir/") and file ("/name/dir/a.qry") below it.
 */
public class FileManagerView extends JTree {

	private BQTreeNode rootNode = null;

	public FileManagerView() {
		setCellRenderer(new BQFileRenderer());
		displayFileList(null);
	}

	/**
	 * Rebuilds the tree from the given list of paths; a null or empty list leaves an empty root.
	 */
	public void displayFileList(List fileList) {
		if (fileList == null || fileList.isEmpty()) {
			rootNode = new BQTreeNode("/");
		} else {
			HashMap nodes = new HashMap();
			Iterator it = fileList.iterator();
			rootNode = new BQTreeNode(it.next());
			nodes.put(rootNode.getFilePath(), rootNode);
			while (it.hasNext()) {
				BQTreeNode node = new BQTreeNode(it.next());
				String path = node.getFilePath();
				// the parent folder is the path up to the separator before the node's name
				String parentPath = FileUtils.getPathString(path.substring(0, path.length() - 1));
				// the list names every folder before what it holds
				((BQTreeNode) nodes.get(parentPath)).add(node);
				nodes.put(path, node);
			}
		}
		setModel(new DefaultTreeModel(rootNode));
	}

	public BQTreeNode getRootNode() {
		return rootNode;
	}

	/**
	 * Returns the TreePath of the node with the given path, a folder given with or without its
	 * trailing separator, or null when there is none.
	 */
	public TreePath getPath(String path) {
		Enumeration e = rootNode.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			BQTreeNode node = (BQTreeNode) e.nextElement();
			String nodePath = node.getFilePath();
			if (nodePath.equals(path) || nodePath.equals(path + node.getFileSeparator()))
				return new TreePath(node.getPath());
		}
		return null;
	}
}
