package com.lorvetec.swingtools;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class LightHtmlPane extends JEditorPane {
	/**
	 * me refers to this pane, so the anonymous listener below can call the pane's methods; inside
	 * the listener, this means the listener itself.
	 */
	private LightHtmlPane me = this;
	private URL currentUrl;
	private ArrayList history = new ArrayList();
	/**
	 * Index in history of the entry for currentUrl; -1 while history is empty.
	 */
	private int historyPointer = -1;

	private HyperlinkListener linkClicked = new HyperlinkListener() {
		/**
		 * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(HyperlinkEvent)
		 */
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// Frame links are handed to the HTMLDocument, so only the target frame reloads;
				// currentUrl and history stay unchanged.
				if (e instanceof HTMLFrameHyperlinkEvent) {
					HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
					HTMLDocument doc = (HTMLDocument) me.getDocument();
					doc.processHTMLFrameHyperlinkEvent(evt);
				} else {
					try {
						// currentUrl is set before loading, so it keeps the link target even when
						// the load throws.
						currentUrl = e.getURL();
						// This calls the overriding setPage, so link clicks are recorded in
						// history; load errors are printed and dropped.
						me.setPage(currentUrl);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	};

	/** Create a new HtmlPane with no visible content. */
	public LightHtmlPane() {
		me.addHyperlinkListener(linkClicked);
	}

	/**
	 * Create a new HtmlPane and navigate to a page designated by URL.
	 * 
	 * @param initialPage URL address of page to view
	 * @exception IOException if the page cannot be loaded
	 */
	public LightHtmlPane(URL initialPage) throws IOException {
		this();
		this.setPage(initialPage);
	}

	/**
	 * Create a new HtmlPane and navigate to a page designated by String URL.
	 * 
	 * @param url String URL address of page to view
	 * @exception IOException if the page cannot be loaded
	 */
	public LightHtmlPane(String url) throws IOException {
		this();
		this.setPage(url);
	}

	/**
	 * Navigate to the specified page designated by URL.
	 * 
	 * @param url String URL address of page to view
	 * @exception IOException as in JEditorPane.setPage(...).
	 */
	public void setPage(String url) throws IOException {
		super.setPage(url);
		// Taken from getPage() so the String and URL forms both store the URL the editor resolved.
		currentUrl = getPage();
		reviseHistory();
	}

	/**
	 * Navigate to the specified page designated by URL.
	 * 
	 * @param page URL address of page to view
	 * @exception IOException as in JEditorPane.setPage(...).
	 */
	public void setPage(URL page) throws IOException {
		super.setPage(page);
		currentUrl = page;
		reviseHistory();
	}

	/** @return the URL of the currently selected page. */
	public URL getCurrentPage() {
		return currentUrl;
	}

	/** Reload the current page. */
	public void reload() throws IOException {
		// Uses super.setPage so reloading never touches history. The editor loads a URL only when
		// it differs from the one its document came from, so that one is cleared first.
		getDocument().putProperty(javax.swing.text.Document.StreamDescriptionProperty, null);
		super.setPage(currentUrl);
	}

	/** Step forward on the navigation history. Returns false if that is not possible. */
	public boolean forward() {
		if (!canGoForward()) {
			return false;
		}
		try {
			// Pointer and currentUrl move before the load; if the load throws, false is returned
			// with both already advanced.
			URL next = (URL) history.get(historyPointer + 1);
			currentUrl = next;
			historyPointer++;
			// super.setPage skips reviseHistory, which would otherwise drop the forward entries
			// being walked.
			super.setPage(currentUrl);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Step back on the navigation history. Returns false if that is not possible. */
	public boolean back() {
		if (!canGoBack()) {
			return false;
		}
		try {
			URL last = (URL) history.get(historyPointer - 1);
			currentUrl = last;
			historyPointer--;
			// super.setPage keeps the forward entries intact, as in forward().
			super.setPage(currentUrl);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * @return true IFF going forward in the history is possible
	 */
	public boolean canGoForward() {
		try {
			if (historyPointer < history.size() - 1)
				if (history.get(historyPointer + 1) != null)
					return true;
		} catch (IndexOutOfBoundsException ex) {
		}
		return false;
	}

	/**
	 * @return true IFF going back in the history is possible
	 */
	public boolean canGoBack() {
		try {
			if (historyPointer > 0)
				if (history.get(historyPointer - 1) != null)
					return true;
		} catch (IndexOutOfBoundsException ex) {
		}
		return false;
	}

	/**
	 * Clear the history.
	 */
	public void clearHistory() {
		// Pointer -1 marks an empty history; the next page becomes entry 0.
		history.clear();
		historyPointer = -1;
	}

	/**
	 * Get the navigation history.
	 * 
	 * @return a List of the navigation history.
	 */
	public List getHistory() {
		// This is the live list; changing it changes what back() and forward() walk.
		return history;
	}

	/**
	 * Revise the navigation history.
	 */
	private void reviseHistory() {
		// Loading the URL already at the pointer adds nothing. Otherwise forward entries are
		// dropped and the new URL appended: [A,B,C] with pointer 0, then D gives [A,D] with
		// pointer 1.
		if (historyPointer >= 0)
			if (currentUrl.equals(history.get(historyPointer)))
				return;

		historyPointer++;
		// drop every entry after the current position
		for (int i = history.size() - 1; i >= historyPointer; i--)
			history.remove(i);

		history.add(currentUrl);
	}
}
