/*
 * Main window: it reads the settings into a ProgramManager, then builds a server file manager and
 * a query manager that is local when the submit query servlet address is empty and server based
 * otherwise. The left side shows the file tree and the right side holds one tab per View, each
 * wrapped in a JScrollPane. getCurrentView and updateTitle depend on that wrapping. Menu actions
 * call the public methods, and setEnabling recomputes which items work after login, logout and tab
 * changes. The BQGUI callbacks, above all displayView, carry the file manager's results back to
 * the window on the event thread. Callers construct the frame first and then call
 * initializeNetworkSettings.
 */
package org.calsalix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.calsalix.bqutils.BQUser;
import org.calsalix.bqutils.FileUtils;
import org.calsalix.query.Query;
import org.calsalix.query.QueryFactory;

/**
 * The main window of CalsaLix: the user's file tree on the left and one tab
 * for each open View on the right. It creates the ProgramManager, the file
 * manager and the query manager, and its menus start every job of the program.
 */
public class BQFrame extends JFrame implements BQGUI {

	/** The demo account; it is logged in restricted, so its files cannot be changed. */
	public static final String DEMO_USERNAME = "demo";
	/**
	 * Kept as a String and turned into a new char array on each login, because the file manager's
	 * login takes char[].
	 */
	public static final String DEMO_PASSWORD = "calsalix";

	/**
	 * Set in the constructor before anything else; if the settings cannot be read the program
	 * exits, so later code never sees null.
	 */
	private ProgramManager myProgramManager = null;
	private BQFileManager myFileManager = null;
	private QueryManager myQueryManager = null;
	/**
	 * Built at field initialisation, so it already shows its empty root before the constructor
	 * body runs.
	 */
	private FileManagerView fileManagerView = new FileManagerView();
	/**
	 * Each tab component is a JScrollPane whose viewport view is a View; the casts in
	 * getCurrentView and updateTitle rely on this.
	 */
	private JTabbedPane tabs = new JTabbedPane();

	// menu items that setEnabling switches
	private JMenuItem openItem, saveItem, saveAsItem, closeItem, printItem;
	private JMenuItem newFolderItem, renameItem, deleteItem, copyItem, moveItem;
	private JMenuItem loginItem, logoutItem, newAccountItem, refreshItem;

	/**
	 * The ProgramManager must come first, because the file manager and the server query manager
	 * both take it. A failure shows the dialog with no parent, since the frame is not shown yet,
	 * and then ends with status 1.
	 */
	public BQFrame(String title) {
		super(title);
		try {
			myProgramManager = new ProgramManager();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Cannot read the settings file " + ProgramManager.PropertiesFile
					+ "\n" + ex.getMessage(), "CalsaLix", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		myFileManager = new ServerFileManager(this, myProgramManager);
		// An empty servlet address selects local query handling; any other value sends queries
		// through the server.
		if (myProgramManager.getSubmitQueryServletAddress().equals(""))
			myQueryManager = new LocalQueryManager(this);
		else
			myQueryManager = new ServerQueryManager(this, myProgramManager);

		// A double click on a leaf opens it. stripFirstDirFromPath turns the tree path, which
		// begins with the user's root folder, into the relative path that the file manager takes.
		fileManagerView.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					BQTreeNode node = getSelectedNode();
					if (node != null && node.isLeaf())
						myFileManager.openFile(FileUtils.stripFirstDirFromPath(node.getFilePath()));
				}
			}
		});
		// Selecting another tab changes which view Save, Save As and Close act on, so the menu
		// state is recomputed.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setEnabling();
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fileManagerView), tabs);
		split.setDividerLocation(220);
		getContentPane().add(split, BorderLayout.CENTER);
		setJMenuBar(createMenuBar());

		// The window is not closed directly; exit() runs instead, so a Cancel on a save prompt
		// keeps the program open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		// Menus exist now; the initial state is logged out with no view, so only the items that
		// need neither stay enabled.
		setEnabling();
	}

	/**
	 * Checks that the server can be reached, offering the proxy settings when it cannot, then
	 * asks the user to log in.
	 */
	public void initializeNetworkSettings() {
		// If the server is reachable the proxy step is skipped and login follows at once.
		if (!myFileManager.ableToConnectToServer()) {
			int answer = JOptionPane.showConfirmDialog(this,
					"CalsaLix cannot reach its server.\nIf you use a proxy server to connect to the web,\n"
					+ "do you want to enter your proxy server settings now?",
					"Server not reachable", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// No, or closing the dialog, ends here with no login attempt.
			if (answer != JOptionPane.YES_OPTION)
				return;
			configureProxy();
			// There is only one retry, after the proxy dialog; on a second failure the user is
			// pointed to the Log In menu.
			if (!myFileManager.ableToConnectToServer()) {
				displayError("The server still cannot be reached.\nTry again later with Account -> Log In.");
				return;
			}
		}
		login();
	}

	public ProgramManager getProgramManager() {
		return myProgramManager;
	}

	public BQFileManager getBQFileManager() {
		return myFileManager;
	}

	public QueryManager getQueryManager() {
		return myQueryManager;
	}

	public FileManagerView getFileManagerView() {
		return fileManagerView;
	}

	// ACCOUNT

	public void login() {
		// Nothing is sent unless both the username and the password are non-null. The false
		// argument asks for an unrestricted login, where guestDemo passes true. loginFailed calls
		// this method again, so the prompt returns until a login succeeds or the user cancels.
		LoginDialog dialog = new LoginDialog(this);
		String username = dialog.getUsername();
		char[] password = dialog.getPassword();
		dialog.dispose();
		if (username != null && password != null)
			myFileManager.login(username, password, false);
	}

	public void logout() {
		// A null list rebuilds the tree as an empty root, so no file of the old account stays
		// visible.
		myFileManager.logout();
		displayFileManager(null);
		setTitle("CalsaLix");
		setEnabling();
	}

	public void createNewAccount() {
		// A null user means the form was left without an account, and nothing is sent.
		NewAccountDialog dialog = new NewAccountDialog(this);
		BQUser user = dialog.getUser();
		dialog.dispose();
		if (user != null)
			myFileManager.createNewAccount(user);
	}

	/**
	 * Logs in to the demo account, restricted, and shows the demo pages.
	 */
	public void guestDemo() {
		// The demo pages appear only if this login left the file manager logged in.
		myFileManager.login(DEMO_USERNAME, DEMO_PASSWORD.toCharArray(), true);
		if (myFileManager.isLoggedIn())
			new DemoDialog(this);
	}

	public void configureProxy() {
		// The dialog is disposed before its fields are read; wasCancelled and the host and port
		// are still read from the object afterwards.
		ConfigureProxyDialog dialog = new ConfigureProxyDialog(this);
		dialog.dispose();
		// Cancel, or a null host, leaves the saved settings unchanged.
		if (dialog.wasCancelled() || dialog.getProxyHost() == null)
			return;
		try {
			myProgramManager.saveProxyInfo(dialog.getProxyHost(), dialog.getProxyPort());
		} catch (Exception ex) {
			displayError(ex, "The proxy settings could not be saved.");
		}
	}

	// VIEWS

	/**
	 * Puts the view in a new tab and selects it.
	 */
	public void addView(View view) {
		// The GUI is set before the view is shown, so the view can call back into the frame. The
		// JScrollPane wrapper is what getCurrentView unwraps.
		view.setMyGUI(this);
		tabs.addTab(tabTitle(view), new JScrollPane(view));
		tabs.setSelectedIndex(tabs.getTabCount() - 1);
		setEnabling();
	}

	/**
	 * Returns the View of the selected tab, or null when no tab is open.
	 */
	public View getCurrentView() {
		// getSelectedComponent is null when there are no tabs; otherwise it is one of the scroll
		// panes that addView added.
		JScrollPane scroll = (JScrollPane) tabs.getSelectedComponent();
		if (scroll == null)
			return null;
		return (View) scroll.getViewport().getView();
	}

	public void newSearch() {
		try {
			// If the list is empty, get(0) throws, and the catch below reports it as an error
			// instead of opening the dialog.
			List databases = QueryFactory.getDatabaseList();
			Object database = JOptionPane.showInputDialog(this, "Choose the database to search:", "New Search",
					JOptionPane.QUESTION_MESSAGE, null, databases.toArray(), databases.get(0));
			if (database == null)
				return;
			Query query = QueryFactory.createQuery((String) database);
			// The query opens in a new view of the type for its extension. With no path or name,
			// the tab reads Untitled and the modified flag is left as the view set it.
			displayView(query, myProgramManager.getViewForExtension(query.getFileExtension()), null, null);
		} catch (Exception ex) {
			displayError(ex, "Cannot create a new search.");
		}
	}

	public void openFile() {
		BQFileChooser chooser = new BQFileChooser(this, fileManagerView.getRootNode(), "Open");
		chooser.show();
		String path = chooser.getFilePath();
		chooser.dispose();
		// A null path means the chooser was cancelled. Folder paths are skipped because only files
		// can be opened.
		if (path != null && !FileUtils.isDirectory(path))
			myFileManager.openFile(path);
	}

	public void openLocalFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new BQFileFilter(myProgramManager));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		try {
			// The view type comes from the local file's extension. Only the file name is passed,
			// so the view has no server path and its first Save goes to saveAsFile.
			View view = myProgramManager.getViewForExtension(FileUtils.getFileExtension(file.getName()));
			displayView(new FileInputStream(file), view, null, file.getName());
		} catch (Exception ex) {
			displayError(ex);
		}
	}

	/**
	 * Saves the view to its path on the server, or asks for one when it has none.
	 */
	public void saveFile(View view) {
		String path = view.getFilePath();
		// A view with no server path, as after a new search or a local open, or a path that names
		// a folder, is sent to saveAsFile.
		if (path == null || path.equals("") || FileUtils.isDirectory(path)) {
			saveAsFile(view);
			return;
		}
		myFileManager.saveFile(path, view);
		view.setModified(false);
	}

	/**
	 * Asks for a path on the server and saves the view there, giving the file the extension
	 * of its view type.
	 */
	public void saveAsFile(View view) {
		// The suggested name keeps the view's name but takes the view type's extension; for
		// example, a view named results.txt with extension qry suggests results.qry.
		String extension = myProgramManager.getExtensionForView(view);
		String name = view.getFileName();
		if (name != null && !name.equals(""))
			name = FileUtils.stripFileExtension(name) + "." + extension;
		BQFileChooser chooser = new BQFileChooser(this, fileManagerView.getRootNode(), "Save", name);
		chooser.show();
		String path = chooser.getFilePath();
		chooser.dispose();
		if (path == null)
			return;
		// If the chosen path lacks a valid extension for this view, one is appended; for example,
		// /dir/x becomes /dir/x.qry.
		if (!myProgramManager.isExtensionValid(FileUtils.getFileExtension(path), view))
			path = path + "." + extension;
		view.setFilePath(path);
		view.setFileName(FileUtils.getFileName(path));
		myFileManager.saveFile(path, view);
		view.setModified(false);
		// The new file name may differ from the old tab title, so the title is refreshed.
		updateTitle(view);
	}

	/**
	 * Closes the view of the selected tab, asking first to save it when it was modified.
	 */
	public void closeView() {
		View view = getCurrentView();
		if (view == null)
			return;
		// An unmodified view closes without asking.
		if (view.getModified()) {
			int answer = JOptionPane.showConfirmDialog(this, "Save the changes to " + tabTitle(view) + "?",
					"Close", JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel, or closing the dialog, keeps the tab open; exit() detects this because the
			// tab count stays the same.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION)
				saveFile(view);
		}
		// The view is closed before its tab is removed. The selected index must be the view's tab,
		// which exit() ensures by selecting it first.
		view.close();
		tabs.remove(tabs.getSelectedIndex());
		setEnabling();
	}

	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		// The current View is the Pageable; the Print item is enabled only while a view is open.
		job.setPageable(getCurrentView());
		try {
			// Cancelling the print dialog prints nothing.
			if (job.printDialog())
				job.print();
		} catch (Exception ex) {
			displayError(ex, "Printing failed.");
		}
	}

	/**
	 * Closes every tab, asking to save modified views, logs out and ends the program.
	 */
	public void exit() {
		// Closes from the last tab down. If a close leaves the count unchanged, the user cancelled
		// a save prompt, and exit stops with the program still running. For example, with 3 tabs,
		// a Cancel on the third returns with 3 tabs still open.
		while (tabs.getTabCount() > 0) {
			int count = tabs.getTabCount();
			tabs.setSelectedIndex(count - 1);
			closeView();
			if (tabs.getTabCount() == count)
				return;
		}
		// Logs out only when logged in, so the server session ends before the process does.
		if (myFileManager.isLoggedIn())
			myFileManager.logout();
		System.exit(0);
	}

	public void showHelpDialog(String page) {
		new HelpFrame("CalsaLix Help", this, page);
	}

	// FILE MANAGER

	private BQTreeNode getSelectedNode() {
		// The result is null when nothing in the tree is selected.
		return (BQTreeNode) fileManagerView.getLastSelectedPathComponent();
	}

	/**
	 * The selected node's path relative to the user's root folder; a folder loses its trailing
	 * separator when noSeparator is set.
	 */
	private String getSelectedPath(boolean noSeparator) {
		BQTreeNode node = getSelectedNode();
		// The root is the user's own folder and cannot be renamed, deleted, copied or moved, so it
		// counts as no selection.
		if (node == null || node == fileManagerView.getRootNode()) {
			displayError("Please select a file or folder in the file tree.");
			return null;
		}
		String path = FileUtils.stripFirstDirFromPath(node.getFilePath());
		// For a folder, this drops the last character, its trailing separator. renameFile asks for
		// this form; delete, copy and move do not.
		if (noSeparator && FileUtils.isDirectory(path))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public void newFolder() {
		// With no selection the folder goes under the root. When a file is selected, it goes under
		// that file's folder.
		BQTreeNode node = getSelectedNode();
		if (node == null)
			node = fileManagerView.getRootNode();
		if (node.isLeaf())
			node = (BQTreeNode) node.getParent();
		String name = JOptionPane.showInputDialog(this, "Please enter the new folder name");
		// Folder paths end in a separator, so the trimmed name is appended directly; a blank name
		// or Cancel creates nothing.
		if (name != null && !name.trim().equals(""))
			myFileManager.createDirectory(FileUtils.stripFirstDirFromPath(node.getFilePath()) + name.trim());
	}

	public void renameFile() {
		String path = getSelectedPath(true);
		if (path == null)
			return;
		// The prompt starts from the node's current text.
		String name = JOptionPane.showInputDialog(this, "Please enter the new name", getSelectedNode().toString());
		if (name != null && !name.trim().equals(""))
			myFileManager.renameFile(path, name.trim());
	}

	public void deleteFile() {
		String path = getSelectedPath(false);
		if (path == null)
			return;
		int answer = JOptionPane.showConfirmDialog(this, "Delete " + path + "?", "Delete", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			myFileManager.deleteFile(path);
	}

	/**
	 * Copies or moves the selected file to a path chosen in the file chooser.
	 */
	public void copyFile(boolean move) {
		String path = getSelectedPath(false);
		if (path == null)
			return;
		// The chooser is titled Move or Copy and suggests the selected node's name as the target.
		BQFileChooser chooser = new BQFileChooser(this, fileManagerView.getRootNode(), move ? "Move" : "Copy",
				getSelectedNode().toString());
		chooser.show();
		String newPath = chooser.getFilePath();
		chooser.dispose();
		if (newPath == null)
			return;
		if (move)
			myFileManager.moveFile(path, newPath);
		else
			myFileManager.copyFile(path, newPath);
	}

	// MENUS

	private JMenuItem addItem(JMenu menu, String name, ActionListener listener) {
		// Returns the item so createMenuBar can keep those items whose state setEnabling switches.
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		// Items that are not stored, such as this one, Open Local File, Exit, Configure Proxy
		// Server and the Help items, are always enabled.
		addItem(file, "New Search", new ActionListener() {
			public void actionPerformed(ActionEvent e) { newSearch(); }
		});
		openItem = addItem(file, "Open", new ActionListener() {
			public void actionPerformed(ActionEvent e) { openFile(); }
		});
		addItem(file, "Open Local File", new ActionListener() {
			public void actionPerformed(ActionEvent e) { openLocalFile(); }
		});
		saveItem = addItem(file, "Save", new ActionListener() {
			public void actionPerformed(ActionEvent e) { saveFile(getCurrentView()); }
		});
		saveAsItem = addItem(file, "Save As", new ActionListener() {
			public void actionPerformed(ActionEvent e) { saveAsFile(getCurrentView()); }
		});
		closeItem = addItem(file, "Close", new ActionListener() {
			public void actionPerformed(ActionEvent e) { closeView(); }
		});
		printItem = addItem(file, "Print", new ActionListener() {
			public void actionPerformed(ActionEvent e) { print(); }
		});
		file.addSeparator();
		newFolderItem = addItem(file, "New Folder", new ActionListener() {
			public void actionPerformed(ActionEvent e) { newFolder(); }
		});
		renameItem = addItem(file, "Rename", new ActionListener() {
			public void actionPerformed(ActionEvent e) { renameFile(); }
		});
		deleteItem = addItem(file, "Delete", new ActionListener() {
			public void actionPerformed(ActionEvent e) { deleteFile(); }
		});
		copyItem = addItem(file, "Copy", new ActionListener() {
			public void actionPerformed(ActionEvent e) { copyFile(false); }
		});
		moveItem = addItem(file, "Move", new ActionListener() {
			public void actionPerformed(ActionEvent e) { copyFile(true); }
		});
		file.addSeparator();
		addItem(file, "Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) { exit(); }
		});
		bar.add(file);

		JMenu account = new JMenu("Account");
		loginItem = addItem(account, "Log In", new ActionListener() {
			public void actionPerformed(ActionEvent e) { login(); }
		});
		logoutItem = addItem(account, "Log Out", new ActionListener() {
			public void actionPerformed(ActionEvent e) { logout(); }
		});
		newAccountItem = addItem(account, "Create New Account", new ActionListener() {
			public void actionPerformed(ActionEvent e) { createNewAccount(); }
		});
		addItem(account, "Configure Proxy Server", new ActionListener() {
			public void actionPerformed(ActionEvent e) { configureProxy(); }
		});
		bar.add(account);

		JMenu window = new JMenu("Window");
		refreshItem = addItem(window, "Refresh", new ActionListener() {
			// Asks the file manager to fetch the file list again.
			public void actionPerformed(ActionEvent e) { myFileManager.updateFileList(); }
		});
		bar.add(window);

		JMenu help = new JMenu("Help");
		addItem(help, "Help Contents", new ActionListener() {
			public void actionPerformed(ActionEvent e) { showHelpDialog(null); }
		});
		addItem(help, "Demo", new ActionListener() {
			// This shows the demo pages without logging in, unlike guestDemo.
			public void actionPerformed(ActionEvent e) { new DemoDialog(BQFrame.this); }
		});
		addItem(help, "Send Feedback", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new FeedbackForm(BQFrame.this, "Send Feedback", "CalsaLix developers");
			}
		});
		bar.add(help);
		return bar;
	}

	/**
	 * Enables each menu item only where it can act: when logged in, when a view is open, when
	 * the open view was modified.
	 */
	public void setEnabling() {
		// Returns while the menu items are not built yet. Checking saveItem alone is enough,
		// because createMenuBar assigns all the items in one call.
		if (saveItem == null)
			return;
		boolean loggedIn = myFileManager.isLoggedIn();
		View view = getCurrentView();
		boolean viewOpen = view != null;
		openItem.setEnabled(loggedIn);
		// Save needs a modified view; Save As needs only an open view. Both need a login, because
		// they write to the server.
		saveItem.setEnabled(loggedIn && viewOpen && view.getModified());
		saveAsItem.setEnabled(loggedIn && viewOpen);
		closeItem.setEnabled(viewOpen);
		printItem.setEnabled(viewOpen);
		newFolderItem.setEnabled(loggedIn);
		renameItem.setEnabled(loggedIn);
		deleteItem.setEnabled(loggedIn);
		copyItem.setEnabled(loggedIn);
		moveItem.setEnabled(loggedIn);
		// Log In and Create New Account work only while logged out, and the remaining account
		// items only while logged in.
		loginItem.setEnabled(!loggedIn);
		logoutItem.setEnabled(loggedIn);
		newAccountItem.setEnabled(!loggedIn);
		refreshItem.setEnabled(loggedIn);
	}

	private String tabTitle(View view) {
		String name = view.getFileName();
		if (name == null || name.equals(""))
			return "Untitled";
		return name;
	}

	private void updateTitle(View view) {
		// Finds the view's tab by identity; a view that is in no tab changes nothing.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (((JScrollPane) tabs.getComponentAt(i)).getViewport().getView() == view)
				tabs.setTitleAt(i, tabTitle(view));
		}
	}

	// BQGUI

	public void displayFileManager(List fileList) {
		// A null or empty list leaves an empty root, which logout uses to clear the tree.
		fileManagerView.displayFileList(fileList);
	}

	/**
	 * Shows the content in the view. A view that is not yet shown anywhere gets its own tab,
	 * a new one of the type the file's extension names when none is given. filePath and
	 * fileName, when given, say where the content came from.
	 */
	public void displayView(final Object content, final View myView, final String filePath, final String fileName) {
		Runnable display = new Runnable() {
			public void run() {
				View view = myView;
				// With no view given, fileName must name the file, because its extension picks the
				// view type.
				if (view == null)
					view = myProgramManager.getViewForExtension(FileUtils.getFileExtension(fileName));
				// A view already in a tab has the scroll pane's viewport as parent; a view with no
				// parent gets a new tab.
				if (view.getParent() == null)
					addView(view);
				try {
					view.displayContent(content);
				} catch (UnknownFileTypeException ex) {
					// If the view refuses the content, the error is shown and the path, name and
					// modified flag are left as they were.
					displayError(ex, "The content cannot be shown in this view.");
					return;
				}
				if (filePath != null)
					view.setFilePath(filePath);
				if (fileName != null)
					view.setFileName(fileName);
				// Content loaded from a file counts as unmodified; content with neither a path nor
				// a name keeps its flag.
				if (filePath != null || fileName != null)
					view.setModified(false);
				updateTitle(view);
			}
		};
		// On the event thread the view updates before this method returns; calls from any other
		// thread are queued there.
		if (SwingUtilities.isEventDispatchThread())
			display.run();
		else
			SwingUtilities.invokeLater(display);
	}

	public void loginSucceeded() {
		// The root node's text is the user's folder name, so the title shows who is logged in.
		setTitle("CalsaLix - " + fileManagerView.getRootNode());
		setEnabling();
	}

	public void loginFailed() {
		setEnabling();
		// Reopens the login dialog, so a wrong password leads straight to a new prompt.
		login();
	}

	public void displayError(String err) {
		JOptionPane.showMessageDialog(this, err, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void displayError(Exception e) {
		// If an exception has no message, its toString is shown instead, so the dialog is never
		// blank.
		displayError(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	public void displayError(Exception e, String additionalInfo) {
		displayError(additionalInfo + "\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
	}

	public void displayMessage(String msg) {
		JOptionPane.showMessageDialog(this, msg, "CalsaLix", JOptionPane.INFORMATION_MESSAGE);
	}
}
