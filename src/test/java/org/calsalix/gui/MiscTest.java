/*
 * Tests of printing, the help window and its navigation, reloading of the HTML pane, the table
 * layout's height, copying a database help link, sending feedback, closing a modified view and the
 * wait dialog's time-out. Most run against a main window from Support.frame(), queue actions that
 * open modal dialogs with later and answer those dialogs by their text. A few build a single
 * component directly and need no main window.
 */
package org.calsalix.gui;

import static org.calsalix.gui.Support.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import com.lorvetec.swingtools.LightHtmlPane;
import com.lorvetec.swingtools.TableLayout;

import org.junit.After;
import org.junit.Test;

/** Print, help, feedback, close and exit; and the wait dialog's time-out. */
public class MiscTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Shows the text in a new TextDataView named "long.txt", the name the save prompts below refer
	 * to.
	 */
	static TextDataView textView(BQFrame frame, String text) throws Exception {
		TextDataView view = new TextDataView();
		frame.displayView(text, view, null, "long.txt");
		// The empty call lets the events queued by displayView run before the view is measured or
		// edited.
		edt(() -> {});
		return view;
	}

	@Test
	public void printPutsEveryPageOfTheViewOnPaper() throws Exception {
		BQFrame frame = frame();
		// a word wider than the page, then 150 lines
		StringBuffer text = new StringBuffer("x".repeat(300) + "\n");
		for (int i = 1; i <= 150; i++)
			text.append("line " + i + "\n");
		TextDataView view = textView(frame, text.toString());
		// about fifty lines a page
		assertTrue(view.getNumberOfPages() >= 3 && view.getNumberOfPages() <= 5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The job prints to the first PostScript stream service into memory, so no printer is
		// needed and the output can be counted.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out));
		job.setPageable(view);
		job.print();
		// Each page in the output starts with a "%%Page:" marker; with a split limit of -1 the
		// trailing part is kept, so n markers give n + 1 parts, e.g. 4 pages give 5 parts and 4.
		assertEquals(view.getNumberOfPages(), out.toString("ISO-8859-1").split("%%Page:", -1).length - 1);
		// no line runs past the printable part of its page, where the printer would cut it off
		for (int i = 0; i < view.getNumberOfPages(); i++) {
			PageFormat format = view.getPageFormat(i);
			// A TYPE_INT_ARGB image starts with every pixel 0 (fully transparent), so any drawing
			// shows up as a non-zero value.
			BufferedImage paper = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_ARGB);
			view.getPrintable(i).print(paper.createGraphics(), format, i);
			// Rows from the bottom of the imageable area, rounded up, to the bottom of the paper
			// must stay untouched, so every pixel there is checked to be 0.
			for (int y = (int) Math.ceil(format.getImageableY() + format.getImageableHeight()); y < paper.getHeight(); y++)
				for (int x = 0; x < paper.getWidth(); x++)
					assertEquals(0, paper.getRGB(x, y));
		}
	}

	@Test
	public void helpPagesNavigateAndTheAutomationHelpOpensAtItsPage() throws Exception {
		BQFrame frame = frame();
		// A null page opens the help at its contents page, which is the one that mentions
		// "Searching".
		edt(() -> frame.showHelpDialog(null));
		HelpFrame help = (HelpFrame) dialog("CalsaLix builds literature and sequence searches");
		URL page = new URL(help.contentsPage, "AutomaticUpdates.html");
		// Firing ACTIVATED follows the link as a click would, loading the automatic-updates page.
		edt(() -> help.browser.fireHyperlinkUpdate(new HyperlinkEvent(help.browser, HyperlinkEvent.EventType.ACTIVATED, page)));
		// the mouse leaves the link
		edt(() -> help.browser.fireHyperlinkUpdate(new HyperlinkEvent(help.browser, HyperlinkEvent.EventType.EXITED, page)));
		// The page loads after the event, so its text is polled for.
		waitFor(() -> help.browser.getText().indexOf("Auto-Submit") > 0);
		click(help, "Back");
		waitFor(() -> help.browser.getText().indexOf("Searching") > 0);
		click(help, "Forward");
		waitFor(() -> help.browser.getText().indexOf("Auto-Submit") > 0);
		click(help, "Contents");
		waitFor(() -> help.browser.getText().indexOf("Searching") > 0);

		// A page name with an anchor opens the help at that page, found by its "Auto-Submit" text.
		edt(() -> frame.showHelpDialog("AutomaticUpdates.html#TheAutomatic-UpdateSettingswindow"));
		dialog("Auto-Submit");
	}

	@Test
	public void aHelpPageReloadsFromItsFile() throws Exception {
		// The pane is used on its own, with no help window around it.
		LightHtmlPane browser = new LightHtmlPane();
		File page = File.createTempFile("help", ".html");
		Files.write(page.toPath(), "<html><body>first</body></html>".getBytes());
		edt(() -> {
			try {
				// setPage throws a checked IOException, which the Runnable cannot declare, so it
				// is rethrown unchecked.
				browser.setPage(page.toURI().toURL());
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		waitFor(() -> shows(browser, "first"));
		// The file is rewritten in place, so the second text can only appear if reload reads the
		// file again.
		Files.write(page.toPath(), "<html><body>second</body></html>".getBytes());
		edt(() -> {
			try {
				browser.reload();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		waitFor(() -> shows(browser, "second"));
	}

	/** Whether the pane shows the text; a page still loading elsewhere may fail to be read. */
	static boolean shows(LightHtmlPane pane, String text) {
		try {
			// getText returns the page's HTML, so a match at index 0 is not expected and > 0
			// suffices.
			return pane.getText().indexOf(text) > 0;
		} catch (RuntimeException ex) {
			// A failure to read the text counts as not shown yet, so waitFor keeps polling instead
			// of failing.
			return false;
		}
	}

	@Test
	public void aTableIsAsTallAsAllItsRows() throws Exception {
		TableLayout layout = new TableLayout();
		JPanel table = new JPanel(layout);
		// Seven cells in three columns fill three rows (3, 3 and 1); the expected 60 is three rows
		// of the blank's 20.
		layout.setColumns(3);
		for (int i = 0; i < 7; i++)
			table.add(new TableLayout.Blank(10, 20));
		assertEquals(60, layout.preferredLayoutSize(table).height);
	}

	@Test
	public void databaseHelpWithoutABrowserCopiesTheLink() throws Exception {
		BQFrame frame = frame();
		DefaultQueryView view = SearchTest.newSearch(frame, "NCBI PubMed");
		click(view, "Database Help");
		// This dialog is the path taken when no browser opens, and it is what leaves the help URL
		// on the clipboard.
		answer("was copied to your clipboard", "OK");
		assertEquals(view.getQuery().getHelpURL(),
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void feedbackIsSent() throws Exception {
		BQFrame frame = frame();
		// Queued with later because the form is modal and shows itself from its constructor.
		later(() -> new FeedbackForm(frame, "Send Feedback", "CalsaLix developers"));
		Window form = dialog("Please include your email address");
		// The time stamp makes the message unique, so feedback left in the file by an earlier run
		// cannot satisfy the check.
		String message = "The search form is clear " + new Date().getTime();
		type(form, 1, message);
		click(form, "Send");
		answer("Thank you for your feedback.", "OK");
		assertTrue(new String(Files.readAllBytes(new File(data, "feedback.txt").toPath())).indexOf(message) > 0);
	}

	@Test
	public void closingAModifiedViewAsksToSaveAndExitCanBeCancelled() throws Exception {
		BQFrame frame = frame();
		TextDataView view = textView(frame, "draft");
		JTextPane pane = (JTextPane) find(view, JTextPane.class, 0);
		edt(() -> pane.setText("draft 2"));
		// Exiting with a modified view first asks whether to save it; answering Cancel has to stop
		// the exit.
		later(() -> frame.exit());
		answer("Save the changes to long.txt?", "Cancel");
		JTabbedPane tabs = (JTabbedPane) find(frame, JTabbedPane.class, 0);
		waitFor(() -> !view.getModified() || tabs.getTabCount() == 1);
		// The window is still showing, so Cancel stopped the exit.
		assertTrue(frame.isShowing());
		later(() -> frame.closeView());
		// Answering No closes the view without saving, which leaves no tabs.
		answer("Save the changes to long.txt?", "No");
		waitFor(() -> tabs.getTabCount() == 0);
	}

	@Test
	public void waitDialogTimesOut() throws Exception {
		BQFrame frame = frame();
		// A one-element array lets the lambda on the event thread hand the dialog back to the test
		// thread.
		WaitDialog[] wait = new WaitDialog[1];
		edt(() -> wait[0] = new WaitDialog(frame, "Please Wait", "Connecting to Server", 1));
		// Queued because startOperation shows the dialog and does not return until it is taken
		// down.
		later(() -> wait[0].startOperation());
		answer("There was no response from the server.", "OK");
		waitFor(() -> !wait[0].isShowing());
		// A time-out marks the operation as cancelled.
		assertTrue(wait[0].wasOperationCanceled());
	}
}
