/*
 * Tests that drive a running main window through its file tree, save and save-as, the file manager
 * commands and the local-file chooser, then check both the screen and the files on disk. Each test
 * builds a window with frame(), and most log in a new account with newUser, write files straight
 * into its folder and call refresh so the tree lists them. The helpers selectNode, open and choose
 * address tree nodes as "/" plus the account folder's name plus a path inside it. Commands that
 * may open a modal dialog are queued with later, and checks are polled on the event thread through
 * waitFor.
 */
package org.calsalix.gui;

import static org.calsalix.gui.Support.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/** Open from the tree, save, the file manager, open a local file. */
public class FileTest {

	@After
	public void tearDown() throws Exception {
		// Every window is disposed after each test, so a dialog left open by one test cannot be
		// matched by dialog() in the next.
		closeAll();
	}

	static void write(File folder, String name, String text) throws Exception {
		// getBytes uses the default charset, and read decodes with the same default, so text
		// written here reads back unchanged.
		Files.write(new File(folder, name).toPath(), text.getBytes());
	}

	static String read(File folder, String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder, name).toPath()));
	}

	/** Selects the node of the path (relative to the user's folder) in the file tree. */
	static void selectNode(BQFrame frame, File folder, String path) throws Exception {
		FileManagerView tree = frame.getFileManagerView();
		// The node only appears once the tree has taken in the refreshed file list, so the test
		// polls for it rather than looking once.
		waitFor(() -> tree.getPath("/" + folder.getName() + path) != null);
		// The path is looked up again on the event thread instead of reusing the lambda's result,
		// because waitFor returns only whether the condition held.
		edt(() -> tree.setSelectionPath(tree.getPath("/" + folder.getName() + path)));
	}

	static View open(BQFrame frame, File folder, String path) throws Exception {
		selectNode(frame, folder, path);
		FileManagerView tree = frame.getFileManagerView();
		// The event is a double click (click count 2) at (5, 5) on the selected node; it is queued
		// with later because opening a file may show a modal dialog that would block
		// invokeAndWait.
		later(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
		// The wait ends when the current view's file name is a suffix of the path, e.g.
		// "notes.txt" for "/notes.txt".
		waitFor(() -> frame.getCurrentView() != null && frame.getCurrentView().getFileName() != null && path.endsWith(frame.getCurrentView().getFileName()));
		// The empty call returns only after the events queued before it have run, so the view has
		// finished filling in before it is returned.
		edt(() -> {});
		return frame.getCurrentView();
	}

	/** Picks the folder and the file name in the file chooser with the given title. */
	static void choose(BQFrame frame, File folder, String title, String dir, String name) throws Exception {
		// The chooser is found by its text, the title plus " to:", e.g. "Copy to:" or "Move to:".
		Window chooser = dialog(title + " to:");
		JTree tree = (JTree) find(chooser, JTree.class, 0);
		// The path is taken from the main window's tree and set on the chooser's tree, so both
		// trees must name the account's nodes the same way.
		TreePath path = frame.getFileManagerView().getPath("/" + folder.getName() + dir);
		edt(() -> tree.setSelectionPath(path));
		// The second text component of the chooser (index 1) holds the file name.
		type(chooser, 1, name);
		click(chooser, title);
	}

	static void refresh(BQFrame frame) throws Exception {
		edt(() -> frame.getBQFileManager().updateFileList());
	}

	@Test
	public void filesOpenFromTheTreeInTheirViews() throws Exception {
		BQFrame frame = frame();
		File folder = newUser(frame);
		Files.copy(new File(data, "users/demo/p53 in cancer.qry").toPath(), new File(folder, "search.qry").toPath());
		write(folder, "page.html", "<html><body><p>Hello page</p></body></html>");
		write(folder, "notes.txt", "plain notes");
		refresh(frame);
		View search = open(frame, folder, "/search.qry");
		assertTrue(search instanceof DefaultQueryView);
		assertEquals(3, ((DefaultQueryView) search).getQuery().size());
		assertFalse(search.getModified());
		// indexOf must be greater than 0, so the text has to come after the start of the view's
		// text, not merely be present.
		assertTrue(open(frame, folder, "/page.html").toString().indexOf("Hello page") > 0);
		View notes = open(frame, folder, "/notes.txt");
		assertTrue(notes instanceof TextDataView);
		assertTrue(notes.toString().endsWith("plain notes"));
	}

	@Test
	public void viewsAreSavedAndSavedAsWithTheirExtension() throws Exception {
		BQFrame frame = frame();
		File folder = newUser(frame);
		write(folder, "notes.txt", "plain notes");
		refresh(frame);
		View notes = open(frame, folder, "/notes.txt");
		JTextPane pane = (JTextPane) find(notes, JTextPane.class, 0);
		edt(() -> pane.setText("changed notes"));
		assertTrue(notes.getModified());
		// Queued because saving shows the modal "File Saved." message that is answered next.
		later(() -> frame.saveFile(notes));
		answer("File Saved.", "OK");
		assertEquals("changed notes", read(folder, "notes.txt"));
		// The modified flag is cleared once the save has completed, so the test polls for it.
		waitFor(() -> !notes.getModified());

		later(() -> frame.saveAsFile(notes));
		Window save = dialog("Save to:");
		// The name typed already ends in ".html", yet the text view still adds its own ".txt",
		// giving "copy.html.txt".
		type(save, 1, "copy.html");
		click(save, "Save");
		answer("File Saved.", "OK");
		assertEquals("changed notes", read(folder, "copy.html.txt"));
		// After save-as, the view's path points to the new file, relative to the account folder.
		waitFor(() -> "/copy.html.txt".equals(notes.getFilePath()));
		// a failed write is no save
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		// Both a text view and a new, empty HtmlDataView are expected to pass the stream's
		// IOException out of dumpContentToStream.
		for (View view : new View[] { notes, new HtmlDataView() })
			try {
				view.dumpContentToStream(full);
				fail("the stream failed");
			} catch (IOException ex) {
			}
	}

	@Test
	public void fileManagerMakesRenamesDeletesCopiesMovesAndRefreshes() throws Exception {
		BQFrame frame = frame();
		File folder = newUser(frame);
		write(folder, "a.txt", "A");
		refresh(frame);

		later(() -> frame.newFolder());
		Window input = dialog("Please enter the new folder name");
		// The new-folder prompt has a single text field, at index 0.
		type(input, 0, "box");
		click(input, "OK");
		waitFor(() -> new File(folder, "box").isDirectory());

		selectNode(frame, folder, "/a.txt");
		// copyFile(false) keeps the source, as the copy check shows; copyFile(true) moves it, as
		// the check after the move shows the source gone.
		later(() -> frame.copyFile(false));
		choose(frame, folder, "Copy", "/box/", "a.txt");
		waitFor(() -> new File(folder, "box/a.txt").isFile());

		selectNode(frame, folder, "/box/a.txt");
		later(() -> frame.renameFile());
		input = dialog("Please enter the new name");
		type(input, 0, "b.txt");
		click(input, "OK");
		waitFor(() -> new File(folder, "box/b.txt").isFile());

		selectNode(frame, folder, "/box/b.txt");
		later(() -> frame.copyFile(true));
		choose(frame, folder, "Move", "/", "c.txt");
		waitFor(() -> new File(folder, "c.txt").isFile() && !new File(folder, "box/b.txt").exists());

		// Folder nodes are addressed with a trailing "/", matching the "Delete /box/?" prompt.
		selectNode(frame, folder, "/box/");
		later(() -> frame.deleteFile());
		answer("Delete /box/?", "Yes");
		waitFor(() -> !new File(folder, "box").exists());

		// A file written outside the program appears in the tree only after refresh.
		write(folder, "d.txt", "D");
		refresh(frame);
		assertNotNull(frame.getFileManagerView().getPath("/" + folder.getName() + "/d.txt"));
	}

	@Test
	public void localFileOpensInItsView() throws Exception {
		BQFrame frame = frame();
		// The temporary file lies outside the account folder, so it can only be reached through
		// the local file chooser.
		File local = File.createTempFile("local", ".txt");
		Files.write(local.toPath(), "local text".getBytes());
		later(() -> frame.openLocalFile());
		JFileChooser chooser = (JFileChooser) find(dialog("Open"), JFileChooser.class, 0);
		edt(() -> {
			// Selecting and approving on the event thread closes the chooser just as a user's Open
			// would.
			chooser.setSelectedFile(local);
			chooser.approveSelection();
		});
		waitFor(() -> frame.getCurrentView() instanceof TextDataView);
		assertEquals(local.getName(), frame.getCurrentView().getFileName());
		assertTrue(frame.getCurrentView().toString().endsWith("local text"));
	}
}
