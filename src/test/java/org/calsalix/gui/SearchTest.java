package org.calsalix.gui;

import static org.calsalix.gui.Support.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.calsalix.stubs.StandInServer;
import org.junit.After;
import org.junit.Test;

/** New search, search, history, format, results, automation, query managers. */
public class SearchTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	static DefaultQueryView newSearch(BQFrame frame, String database) throws Exception {
		later(() -> frame.newSearch());
		// The database chooser is modal, so newSearch was queued with later and the chooser is
		// found by its prompt.
		java.awt.Window choose = dialog("Choose the database to search:");
		select(choose, 0, database);
		click(choose, "OK");
		waitFor(() -> frame.getCurrentView() instanceof DefaultQueryView);
		// The empty call lets the form finish laying out, since find only returns showing
		// components.
		edt(() -> {});
		return (DefaultQueryView) frame.getCurrentView();
	}

	static void search(DefaultQueryView view, String terms) throws Exception {
		edt(() -> view.addLineTextArea.setText(terms));
		// Queued with later because searching may show a modal message, such as the blank-line
		// error.
		later(() -> view.searchButtonPushed());
	}

	static void waitForResults(DefaultQueryView view, String text) throws Exception {
		// The preview starts out as some other view and becomes an HtmlDataView once results
		// arrive, so both the type and the text are polled.
		waitFor(() -> view.resultsPreview instanceof HtmlDataView && view.resultsPreview.toString().indexOf(text) >= 0);
	}

	static void waitForCount(DefaultQueryView view, int line, int count) throws Exception {
		// getQueryLine returns null until the line exists, and lines are numbered from 1.
		waitFor(() -> view.getQuery().getQueryLine(line) != null && view.getQuery().getQueryLine(line).getNumReturned() == count);
	}

	/**
	 * Scans textAreaMap, which maps each line's text area to its line number, for the area of the
	 * line; returns null if that line is not shown yet.
	 */
	static JTextArea lineArea(DefaultQueryView view, int line) {
		Iterator it = view.textAreaMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (((Integer) e.getValue()).intValue() == line)
				return (JTextArea) e.getKey();
		}
		return null;
	}

	/** Chooses an item of the line's popup menu, as a right-click on the line does. */
	static void popupItem(DefaultQueryView view, int line, String item) throws Exception {
		// The popup's actions work on the line of the popup's invoker, so the invoker is set to
		// that line's text area as a right-click would.
		edt(() -> view.popup.setInvoker(lineArea(view, line)));
		Component[] items = view.toolsMenu.getMenuComponents();
		Component[] fields = view.popup.getComponents();
		// The item is looked for in both the Tools menu and the popup, and each match is clicked
		// later, so items from either menu can be reached.
		for (Component[] list : new Component[][] { items, fields })
			for (Component c : list)
				if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
					later(() -> ((JMenuItem) c).doClick());
	}

	@Test
	public void newSearchOpensTheFormOfEachDatabase() throws Exception {
		BQFrame frame = frame();
		for (String database : new String[] { "NCBI PubMed", "NCBI Protein", "NCBI Nucleotide" }) {
			DefaultQueryView view = newSearch(frame, database);
			assertEquals(database, view.getQuery().getDatabase());
			assertTrue(text(view).indexOf(database) >= 0);
			assertTrue(view.formatSelection.getItemCount() > 1);
		}
	}

	@Test
	public void searchAddsALineWithItsCountAndResults() throws Exception {
		BQFrame frame = frame();
		DefaultQueryView view = newSearch(frame, "NCBI PubMed");
		search(view, "p53");
		waitForResults(view, "PMID: 31000505");
		// The first line is expected to report three hits.
		waitForCount(view, 1, 3);
		// the wait dialog is taken down on the event thread, once the results are in
		List hidden = new Vector();
		AWTEventListener listener = e -> {
			// A hierarchy event with SHOWING_CHANGED whose wait dialog is no longer showing marks
			// the moment the dialog is hidden.
			if (e.getSource() instanceof WaitDialog && (((HierarchyEvent) e).getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
					&& !((WaitDialog) e.getSource()).isShowing())
				hidden.add(SwingUtilities.isEventDispatchThread());
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
		try {
			for (int i = 0; i < 3; i++) {
				click(view, "View Results");
				waitFor(() -> hidden.size() > 0);
				// remove(0) takes each record off the list, so every round waits for a new hiding.
				assertEquals(Boolean.TRUE, hidden.remove(0));
			}
		} finally {
			// The listener is removed in finally so it does not go on recording in later tests.
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
		search(view, "");
		answer("Cannot submit a blank line.", "OK");
		// The blank line was refused, so the query still has only its first line.
		assertEquals(1, view.getQuery().size());
	}

	@Test
	public void historyIsEditedWithReferencesCombineToolsAndFields() throws Exception {
		BQFrame frame = frame();
		DefaultQueryView view = newSearch(frame, "NCBI PubMed");
		edt(() -> view.setAlwaysGetResults(false));
		search(view, "p53");
		waitForCount(view, 1, 3);
		// Enter in the entry box searches, also once the lines are shown
		edt(() -> {
			view.addLineTextArea.setText("cancer");
			view.addLineTextArea.dispatchEvent(new KeyEvent(view.addLineTextArea, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitForCount(view, 2, 2);
		// The third combo box on the form picks the operator that Combine Lines joins the lines
		// with.
		select(view, 2, "AND");
		click(view, "Combine Lines");
		waitForCount(view, 3, 1);
		assertEquals("#1 AND #2", view.getQuery().getQueryLine(3).getQueryText());
		search(view, "#7 OR p53");
		answer("Invalid line reference in Line 4", "OK");
		waitFor(() -> lineArea(view, 4) != null);
		popupItem(view, 4, "Delete Line");
		waitFor(() -> view.getQuery().size() == 3);

		// The Title field tags the line's text, turning "cancer" into "cancer[ti]".
		popupItem(view, 2, "Title");
		waitFor(() -> view.getQuery().getQueryLine(2).getQueryText().equals("cancer[ti]"));
		popupItem(view, 1, "Insert Line Before");
		waitFor(() -> view.getQuery().size() == 4);
		assertEquals("#2 AND #3", view.getQuery().getQueryLine(4).getQueryText().trim());
		waitFor(() -> lineArea(view, 2) != null);
		// Deleting the inserted blank line moves the lines back, turning the reference into "#1
		// AND #2" again.
		popupItem(view, 1, "Delete Line");
		waitFor(() -> view.getQuery().size() == 3);
		assertEquals("#1 AND #2", view.getQuery().getQueryLine(3).getQueryText().trim());
		waitFor(() -> lineArea(view, 3) != null);
		popupItem(view, 3, "View Results");
		waitForResults(view, "PMID: 31000101");
		assertTrue(view.resultsPreview.toString().indexOf("31000303") < 0);
	}

	@Test
	public void formatAndNumberOfItemsAndNextSet() throws Exception {
		BQFrame frame = frame();
		DefaultQueryView view = newSearch(frame, "NCBI PubMed");
		// The first combo box picks the format and the second the number of items per set; "1"
		// makes each set a single item.
		select(view, 0, "Brief");
		select(view, 1, "1");
		search(view, "p53");
		waitForResults(view, "Marsh A et al. Loss of p53");
		assertTrue(view.resultsPreview.toString().indexOf("31000202") < 0);
		click(view, "View Next Set");
		// With one item a set, the next set is item 2 alone.
		waitForResults(view, "Displaying items: 2 to 2");
		assertTrue(view.resultsPreview.toString().indexOf("Okafor B et al. BRCA1") >= 0);
		// A new format takes effect for the next set, which comes back as an ID list of links.
		select(view, 0, "ID List");
		click(view, "View Next Set");
		waitForResults(view, "list_uids=31000505\">31000505</a>");
	}

	@Test
	public void resultsAreClearedEditedAndSaved() throws Exception {
		BQFrame frame = frame();
		File folder = newUser(frame);
		DefaultQueryView view = newSearch(frame, "NCBI Protein");
		search(view, "p53");
		// The preview is HTML, so the '>' that opens each sequence header appears escaped as
		// "&gt;".
		waitForResults(view, "&gt;900003 tumor protein p53 [Danio rerio]");
		View shown = view.resultsPreview;
		click(view, "Clear Results");
		waitFor(() -> view.resultsPreview instanceof TextDataView);
		// Clearing takes the old results view out of its parent and puts an empty TextDataView in
		// its place.
		assertNull(shown.getParent());
		click(view, "View Results");
		waitForResults(view, "900001");
		View results = view.resultsPreview;
		click(view, "Edit Results");
		waitFor(() -> frame.getCurrentView() == results);
		JTabbedPane tabs = (JTabbedPane) find(frame, JTabbedPane.class, 0);
		// Editing opens the results in a tab of their own beside the search's tab.
		assertEquals(2, tabs.getTabCount());

		// The search tab is brought back to the front, since click finds only showing buttons.
		edt(() -> tabs.setSelectedIndex(0));
		click(view, "View Results");
		waitForResults(view, "900001");
		click(view, "Save Results");
		java.awt.Window save = dialog("Save to:");
		type(save, 1, "p53 proteins");
		click(save, "Save");
		answer("File Saved.", "OK");
		// Saving results adds ".html" to the name typed.
		String saved = new String(Files.readAllBytes(new File(folder, "p53 proteins.html").toPath()));
		assertTrue(saved.indexOf("tumor protein p53") >= 0);
	}

	@Test
	public void automatedSearchChoosesAnUpdatesFolderAndIsSaved() throws Exception {
		BQFrame frame = frame();
		File folder = newUser(frame);
		// The empty results folder is the one to become the updates folder, and notes.txt is used
		// to check that the main tree still lists the files afterwards.
		new File(folder, "results").mkdir();
		Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes());
		edt(() -> frame.getBQFileManager().updateFileList());
		DefaultQueryView view = newSearch(frame, "NCBI PubMed");
		search(view, "insulin");
		waitForResults(view, "31000303");
		click(view, "Automate Search");
		QueryDescriptorDialog settings = (QueryDescriptorDialog) dialog("Automatic-Update Settings");
		click(settings, "On");
		// weekly, on tomorrow's day of the week
		int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
		// The weekday box is the showing combo box whose first item is "Sunday"; with Sunday at
		// index 0, day number d is at index d - 1.
		for (int i = 0; find(settings, JComboBox.class, i) != null; i++) {
			JComboBox box = (JComboBox) find(settings, JComboBox.class, i);
			if ("Sunday".equals(box.getItemAt(0)))
				edt(() -> box.setSelectedIndex(tomorrow - 1));
		}
		click(settings, "Save to my account");
		// Queued because changeSaveDir opens a modal folder chooser.
		later(() -> settings.changeSaveDir());
		java.awt.Window chooser = dialog("Set Updates Folder");
		JTree tree = (JTree) find(chooser, JTree.class, 0);
		// The path from the main window's tree is set on the chooser's tree, so both must name the
		// account's nodes the same way.
		TreePath results = frame.getFileManagerView().getPath("/" + folder.getName() + "/results/");
		edt(() -> tree.setSelectionPath(results));
		click(chooser, "Set Updates Folder");
		waitFor(() -> text(settings).indexOf("/" + folder.getName() + "/results/") >= 0);
		// the main file tree still shows the files
		waitFor(() -> frame.getFileManagerView().getPath("/" + folder.getName() + "/notes.txt") != null);

		// The button's text is " OK " with spaces, and click matches the text exactly.
		click(settings, " OK ");
		answer("Do you want to save the Query now?", "Save Now");
		java.awt.Window save = dialog("Save to:");
		type(save, 1, "insulin");
		click(save, "Save");
		answer("File Saved.", "OK");
		String saved = new String(Files.readAllBytes(new File(folder, "insulin.qry").toPath()));
		assertTrue(saved.indexOf("autoSubmit=\"true\"") > 0);
		// The updates folder is stored relative to the account folder, without the account name.
		assertTrue(saved.indexOf("saveDirectory=\"/results/\"") > 0);
		// The stored reference point is in milliseconds, and the day it falls on has to be the
		// weekday chosen above.
		Matcher reference = Pattern.compile("submitReferencePoint=\"(\\d+)\"").matcher(saved);
		assertTrue(reference.find());
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(Long.parseLong(reference.group(1)));
		assertEquals(tomorrow, day.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void withoutAQueryServletTheClientSearchesItself() throws Exception {
		File settings = new File(ProgramManager.PropertiesFile);
		// The original settings are kept so that the finally block can write them back whatever
		// happens.
		byte[] original = Files.readAllBytes(settings.toPath());
		boolean stopped = false;
		try {
			// Every SubmitQueryServlet tag is removed from the settings, after which the new
			// window uses a LocalQueryManager.
			Files.write(settings.toPath(), new String(original).replaceAll("<SubmitQueryServlet[^>]*>", "").getBytes());
			BQFrame frame = frame();
			assertTrue(frame.getQueryManager() instanceof LocalQueryManager);
			DefaultQueryView view = newSearch(frame, "NCBI Nucleotide");
			search(view, "rerio[orgn]");
			waitForResults(view, "&gt;700002 Danio rerio tp53 mRNA, partial [Danio rerio]");
			waitForCount(view, 1, 1);
			// Entrez cannot be reached: the error is all that is shown
			server.stop();
			stopped = true;
			search(view, "p53");
			answer("Error contacting database.", "OK");
			// The pause gives a second error window time to appear before no showing window may
			// say "cannot be shown".
			Thread.sleep(500);
			edt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					assertFalse(w.isShowing() && text(w).indexOf("cannot be shown") >= 0);
			});
		} finally {
			Files.write(settings.toPath(), original);
			if (stopped) {
				// The stopped server is replaced by a new one on the same data folder, so the
				// tests that follow find a running server.
				server = new StandInServer(data);
				server.start();
			}
		}
	}
}
