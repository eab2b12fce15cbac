package org.calsalix.gui;

import com.lorvetec.swingtools.SwingTools;
import com.lorvetec.swingtools.VerticalFlowLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.calsalix.bqutils.FileUtils;

/**
	* Displays a file chooser which consists of a file manager tree and file/path fields.
	*
	* The tools required to navigate and manipulate the CalsaLix file manager
	* are provided here including creating new directories, navigating folders,
	* and selecting/modifying a filepath/filename (via the text fields).
	*
	* The desired location(s) should be specified, to be returned to the calling class.
	* 
	* If the calling class requests only a path, the file portion should be ignored.
	*
	* The listeners are anonymous inner classes, since each event handler
	* is different from the others.
	*
**/
public class BQFileChooser extends JDialog {
	//Constants
	public static final int NO_CONSTRAINTS = 0;
	public static final int SHOW_DIR_ONLY = 1;
	public static final int CHOOSE_DIRECTORY = 2;
	
	private String dialogName = "Save"; //the name of this dialog (used in titles, etc)
	private String filePath = null; //the returned path
	private String fileName = null; //the returned filename
	private JTree dialogTree = null; //the tree
	private BQTreeNode rootNode = null; //the root node (needed by model)
	private BQFrame myFrame = null; //pointer to the parent frame
	/**
	 * Kept so the anonymous listeners can parent their option dialogs on this dialog rather than
	 * on the listener object.
	 */
	private JDialog me = this; //pointer to this object

	//Display fields
	private JTextField fileNameField = new JTextField(24); //filename
	private JTextField pathField = new JTextField(24); //path
	private JPanel fileNamePanel = null; //the panel for the fnamefield, panel can be hidden

	// Flags
	private boolean showDirOnly = false; // if true, only directories are shown
	private boolean chooseDirectory = false; //if true, don't accept files.

	//The object to track listener events
	DocumentListener filenameListener = new DocumentListener() {
	    public void insertUpdate(DocumentEvent e) {
		// Typing a filename moves a selected file node up to its folder, so OK treats the typed
		// name as a new file in that folder.
		selectParentNode();
	    }
	    public void removeUpdate(DocumentEvent e) {
		selectParentNode();
	    }
	    public void changedUpdate(DocumentEvent e) {
		selectParentNode();
	    }
	};
	
	//The object to track mouse clicks in the dialogTree
	MouseListener mouseClickListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    // Clicks only refresh the fields; the JTree has already changed the selection before
		    // this runs.
		    selectNode();
		}
	    };

	//OK button presses
	ActionListener okButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The dialog is modal, so the caller's show() returns only after okButtonClicked or
		    // cancelButtonClicked hides it.
		    okButtonClicked();
		}
	    };
	//Cancel button presses
	ActionListener cancelButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    cancelButtonClicked();
		}
	    };
	    
	    
	
	// CONSTRUCTOR
	// frame = parent, node = desired tree (or subtree for root),
	// title = name for the dialog.
	public BQFileChooser(BQFrame frame, BQTreeNode node, String title) {
		this(frame, node, title, null, null, NO_CONSTRAINTS);
	}
	
	public BQFileChooser(BQFrame frame, BQTreeNode node, String title, String initialFilename) {
		this(frame, node, title, initialFilename, null, NO_CONSTRAINTS);
	}
	    	    
	public BQFileChooser(BQFrame frame, BQTreeNode node, String title, String initialFilename,
		    TreePath selectedPath) {
		this(frame, node, title, initialFilename, selectedPath, NO_CONSTRAINTS);
	}
	    
	public BQFileChooser(BQFrame frame, BQTreeNode node, String title, String initialFilename,
			    TreePath selectedPath, int constraints) {
		// Modal: the constructor's caller stays blocked in show() until hide() is called.
		super(frame, title, true); //parent, and modal.
	
		//Set the directory flags if necessary.
		if (constraints == SHOW_DIR_ONLY) {
			showDirOnly = true;
			// A copy is pruned, so the caller's tree keeps its files.
			node = copyTree(node);
			removeFiles(node);
		}
		else if (constraints == CHOOSE_DIRECTORY) {
			chooseDirectory = true;
			// Choosing a directory implies showing directories only, so every check on showDirOnly
			// also applies here.
			showDirOnly = true;
			node = copyTree(node);
			removeFiles(node);
		}
	
		myFrame = frame;
		dialogName = title; //the name of this dialog (e.g. "Save" or "Open")
		rootNode = node; //root node
		// Must come after the flags are set, since initialize disables or hides the filename field
		// based on them.
		initialize(node, initialFilename, selectedPath); //init all stuff
	}

	
	// Manually set the filename
	public void setFileName(String filename) {
		fileNameField.setText(filename);
	}
	
	// Get the path (NOTE: this is the path returned, i.e. it is relative to the 'local' root path)
	public String getFilePath() {
		//Remove 'local' root path component; filePath keeps it, and is null after Cancel.
		return filePath == null ? null : FileUtils.stripFirstDirFromPath(filePath);
	}
	
	// Get the filename only
	public String getFileName() {
		// Unlike the path, this is not cleared on Cancel, so callers must check getFilePath() for
		// null first.
		return fileName;
	}
	
	
	// A copy of the node and all the nodes below it.
	private static BQTreeNode copyTree(BQTreeNode node) {
		BQTreeNode copy = (BQTreeNode) node.clone();
		Enumeration e = node.children();
		while (e.hasMoreElements())
			copy.add(copyTree((BQTreeNode) e.nextElement()));
		return copy;
	}

	// Executed to remove files from the treemodel [used to choose directories].
	private void removeFiles(BQTreeNode parent) {

		//Create an array of leaves to remove
		ArrayList killList = new ArrayList();

		// Only direct leaf children are collected here; deeper ones are handled by the recursive
		// pass below.
		Enumeration e = parent.children();
		while (e.hasMoreElements()) {
			BQTreeNode child = (BQTreeNode) e.nextElement();
			if (child.isLeaf()) {
				//remove if is a leaf
				killList.add(child);
			}

		}
		//Now do actual removals (removing inside the above loop would disturb the enumeration)
		Iterator it = killList.iterator();
		while (it.hasNext()) {
			// Removing in a second pass keeps the children enumeration from being changed while it
			// is being walked.
			parent.remove((BQTreeNode) it.next());
		}

		//Call this routine on the children
		e = parent.children();
		while (e.hasMoreElements()) {
			BQTreeNode child = (BQTreeNode) e.nextElement();
			// Recursion runs after pruning, so only the remaining directory children are visited.
			removeFiles(child);
		}
	} // END removeFiles
	
	
	
	// Get the file path of the selected node, or null if nothing is selected
	private String getSelectedPath() {
	    Object o = dialogTree.getLastSelectedPathComponent();
	    if (o == null) {
		return null;
	    } else {
		return ((BQTreeNode) o).getFilePath();
	    }	
	}
	
	
	//Make a new directory on the selected node.
	final void newDir() {
	    Object o = dialogTree.getLastSelectedPathComponent();
	    BQTreeNode selectedNode;
	    if (o == null) {
		// With nothing selected the folder is created under the root.
		selectedNode = rootNode;
	    } else {
		selectedNode = (BQTreeNode) o;
	    }
	    
	    //A directory must be selected
	    if (selectedNode.isLeaf()) {
		JOptionPane.showMessageDialog(me, 
		    "Sorry, a file is selected.\nPlease select a folder from the tree.\nThe new folder will be created under the selected one.");
		return;
	    }
	    
	    // Directory paths end in the separator, so the new name can be appended directly.
	    String path = selectedNode.getFilePath();
	    
	    //strip the root dir from the path
	    String shortPath = FileUtils.stripFirstDirFromPath(path);
	    
	    String dirname = JOptionPane.showInputDialog(me, "Please enter the new folder name");
	    // Cancelled input creates nothing and leaves the tree and its selection as they are.
	    if (dirname == null) {
		return;
	    }
	    else {
		dirname = dirname.trim();
		if (dirname.equals("")) {
		    //skip
		}
		else {
		    shortPath += dirname;
		    myFrame.getBQFileManager().createDirectory(shortPath);
		}
	    }
	    
	    //refresh dialogTree
	    dialogTree.setModel(new DefaultTreeModel(myFrame.getFileManagerView().getRootNode()));
	    
	    //Select the new dir.
	    TreePath selectPath = myFrame.getFileManagerView().getPath(path + dirname);
	    dialogTree.setSelectionPath(selectPath);
	    
	    selectNode();
	}
	
	
	// Moves the selection from a file node to its parent folder
	final void selectParentNode() {
	    TreePath selPath = dialogTree.getSelectionPath();
	    if (selPath == null) {
		return;
	    }

	    TreeNode selNode =
	    (TreeNode) selPath.getLastPathComponent();
	    if (selNode.isLeaf()) {
		TreePath parentPath = selPath.getParentPath();
		// The listener is removed during programmatic setText in selectNode, so this only runs for
		// user edits.
		dialogTree.setSelectionPath(parentPath);
	    }
	}
	
	
	//This updates the filename when the user selects a node.
	final void selectNode() {

	    //See if the user clicked on a treenode
	    TreePath selPath = dialogTree.getSelectionPath();
	    TreeNode clickedNode = null;
	    if (selPath != null) //a node is actually selected
		clickedNode = (TreeNode) selPath.getLastPathComponent();

	    //If a file is selected, put its name in the box.
	    if ((clickedNode != null) && (clickedNode.isLeaf())) {

		//Clear the document listener while the field is setText'ed
		fileNameField.getDocument().removeDocumentListener(filenameListener);

		//Show the filename
		fileNameField.setText(clickedNode.toString());

		//Set the document listener back to normal.
		fileNameField.getDocument().addDocumentListener(filenameListener);
	    }
	    
	    //Update directory text.
	    pathField.setVisible(false);
	    String pathName = getSelectedPath(); //the selected node's path
	    if (pathName == null) {
		// With no selection the path shown falls back to the root, matching the fallback in
		// okButtonClicked.
		pathName = rootNode.getFilePath();
	    }
	    pathField.setText(" " + FileUtils.getPathString(pathName));
	    pathField.setVisible(true);
	    
	} // END SELECTNODE
	
	
	final void okButtonClicked() {
	    
	    Object o = dialogTree.getLastSelectedPathComponent();
	    BQTreeNode selectedNode;
	    if (o == null) {
		selectedNode = rootNode;
	    } else {
		selectedNode = (BQTreeNode) o;
	    }
	    
	    fileName = fileNameField.getText(); //the filename field
	    // Cleared first so that an early return leaves no path from an earlier OK.
	    filePath = null;

	    //if its a file (leaf), just hide the dialog
	    if (selectedNode.isLeaf()) {
		if (showDirOnly) {
		    //If just supposed to show directories, bail out if a file is selected.
		    JOptionPane.showMessageDialog(me, 
			"Error: A file is selected.\nPlease select a folder from the tree.");
		    return;
		}
		filePath = selectedNode.getFilePath();
		// The filename field is ignored when a file node is chosen; the returned path is the file
		// node's own path.
		hide();
	    }
	    //if its a directory, add any filename to the path
	    //to complete the full path
	    else {
		filePath = selectedNode.getFilePath();
		if (chooseDirectory) {
			// An empty name makes the result the directory path itself, which ends in the
			// separator.
			fileName = "";
		}
		
		//Check that the user entered a filename
		else if ((fileName == null) || (fileName.trim().equals(""))) {
		    //if a filename wasn't entered, ask for one
		    fileName = JOptionPane.showInputDialog(me, "Please enter a filename.", "Enter a filename", JOptionPane.PLAIN_MESSAGE);
		    // Returning leaves the dialog open, with filePath still null.
		    if ((fileName == null) || (fileName.trim().equals(""))) {
			//if we dont get a reasonable filename, dont even do anything
			return;
		    }
		}
		//now we have a non-null filename (empty when choosing a directory)
		filePath = filePath + fileName.trim();
		hide();
	    }
	    
	}

	//CANCEL pressed
	final void cancelButtonClicked() {
	    //Clear the returned path
	    filePath = null;
	    hide();
	}
	    
	// Builds the dialog contents
	private void initialize(BQTreeNode node, String initialFilename, TreePath selectedPath) {


		//Set up the content pane
		VerticalFlowLayout vfLay = new VerticalFlowLayout();
		// This value is passed to setHorizontalFill exactly as given.
		vfLay.setHorizontalFill(20020215);
		getContentPane().setLayout(vfLay);

		//Display the save directory.
		JPanel dirNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dirNamePanel.add(new JLabel(dialogName + " to: "));
		pathField.setEditable(false);
		dirNamePanel.add(pathField);
		
		//New directory button
		JButton newDirButton = new JButton("New Folder");
		newDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    newDir();
			}
		    });
		dirNamePanel.add(newDirButton);
		
		getContentPane().add(dirNamePanel); //1 row, for directory name 
		
		//The display tree
		dialogTree = new JTree(node);
		dialogTree.setCellRenderer(new BQFileRenderer());
		JScrollPane scrollPane = new JScrollPane(dialogTree);
		getContentPane().add(scrollPane); //2nd row, the filemanager
		//If initialized with a selectedPath, select it.
		if (selectedPath != null) {
		    // Selecting happens before the listeners are added, so it fires no listener;
		    // selectNode at the end of initialize fills in the fields from it.
		    dialogTree.setSelectionPath(selectedPath);
		}
		
		dialogTree.addMouseListener(mouseClickListener);

		//The line where the filename is entered
		fileNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fileNamePanel.add(new JLabel("Filename: "));
		fileNamePanel.add(fileNameField);
		if (initialFilename != null) {
		    fileNameField.setText(initialFilename);
		}
		// Added after the initial text is set, so the initial filename does not move the
		// selection.
		fileNameField.getDocument().addDocumentListener(filenameListener);
		//Disable the filename field if showing directories only
		if (showDirOnly) {
		    SwingTools.setEnabled(fileNameField, false);
		}
		if (chooseDirectory) {
			//Hide the fileNamePanel if choosing a directory
			fileNamePanel.setVisible(false);
			fileNameField.setVisible(false);
		}
		getContentPane().add(fileNamePanel); //filename
		
		//OK/Cancel buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(dialogName);
		JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(okButtonListener);
		cancelButton.addActionListener(cancelButtonListener);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel);


		// Must run after the tree and fields exist, and before pack, so the fields are sized to
		// their content.
		selectNode(); //needed to initialize the filename and path fields

		pack();
		
		// Center the window
		int x = myFrame.getX() + (myFrame.getWidth()/2) - (getWidth()/2);
		int y = myFrame.getY() + (myFrame.getHeight()/2) - (getHeight()/2);
		setLocation(x,y);
	    }
}
