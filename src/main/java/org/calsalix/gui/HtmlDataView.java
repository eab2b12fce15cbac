/*
 * Shows HTML in a non-editable editor pane that fills this view, and hands activated hyperlinks to
 * BrowserControl. displayContent loads content from a stream, reader, string, string buffer or
 * document, and dumpContentToStream writes the pane's document back out through the same editor
 * kit. The frame reference is set only by setMyGUI; once it is set, setModified uses it to refresh
 * the frame's enabled options. When the browser cannot be opened, the link is copied to the system
 * clipboard and an HTML error message explains what the user can do.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TextPopup;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import org.calsalix.bqutils.FileUtils;

/**
 * A read-only view that displays HTML content in a Swing
 * editor pane and opens activated hyperlinks in a browser.
 */
public class HtmlDataView extends DataView implements HyperlinkListener {

    private JEditorPane myEditorPane;
    private BQFrame myFrame;
    private HtmlDataView me;
    
    public HtmlDataView() {
		me = this;
        myEditorPane = new JEditorPane();
        myEditorPane.setContentType("text/html");
        myEditorPane.setEditable(false);
        myEditorPane.addHyperlinkListener(this);
        // Cut and paste are turned off in the popup because the pane is never editable.
        TextPopup popupMenu = new TextPopup();
        popupMenu.getCutAction().setEnabled(false);
        popupMenu.getPasteAction().setEnabled(false);
        myEditorPane.addMouseListener(popupMenu);
        setLayout(new BorderLayout());
        add(myEditorPane, BorderLayout.CENTER);
        // myFrame is still null during construction, so this only resets the superclass flag.
        setModified(false);
    }

    public void displayContent(Object content) throws UnknownFileTypeException {
        // The kit is the one the pane chose for text/html, so reads and writes use HTML parsing
        // and output.
        EditorKit editorKit = myEditorPane.getEditorKit();
        if (content instanceof InputStream) {
        	try {
                Document doc = myEditorPane.getDocument();
                // Reads into the pane's current document at offset 0. The stream is closed, and
                // any failure is rethrown as UnknownFileTypeException.
                editorKit.read((InputStream)content, doc, 0);
                ((InputStream)content).close();
            } catch (Exception ex) {
                FileUtils.closeQuietly((InputStream)content);
            	ex.printStackTrace();
            	throw new UnknownFileTypeException("Error reading content", ex);
            }
        } else if (content instanceof Reader) {
        	try {
                Document doc = myEditorPane.getDocument();
                editorKit.read((Reader)content, doc, 0);
            } catch (Exception ex) {
            	ex.printStackTrace();
            	throw new UnknownFileTypeException("Error reading content", ex);
            }
        } else if (content instanceof String) {
        	myEditorPane.setText((String)content);
        } else if (content instanceof StringBuffer) {
        	myEditorPane.setText(((StringBuffer)content).toString());
        } else if (content instanceof Document) {
            // Replaces the pane's document object itself rather than loading text into the
            // existing one.
            myEditorPane.setDocument((Document)content);
        } else {
        	throw new UnknownFileTypeException("Content type not understood");
        }
        me.setVisible(true);
        me.revalidate();
		setModified(false);
    }
    
    public void dumpContentToStream(OutputStream out) throws IOException {
        EditorKit editorKit = myEditorPane.getEditorKit();
        try {
            Document doc = myEditorPane.getDocument();
            // Writes the whole document, from offset 0 to its length. Errors are printed and
            // passed on to the caller.
            editorKit.write(out, doc, 0, doc.getLength());
            out.flush();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	throw new IOException("The content could not be written.", ex);
        }    	
    }
    
    /**
     * HTMLViews should never be editable. This method is overridden
     * to update MyFrame save options.
     */
    public void setModified(boolean mod) {
        super.setModified(mod);
        // myFrame stays null until setMyGUI runs, so earlier calls skip the frame update.
        if (myFrame!=null) myFrame.setEnabling();
    }

    /**
     * This method is overridden to get the BQFrame reference
     * for updating enabled menu options. 
     */
	public void setMyGUI(BQGUI myGUI) {
		super.setMyGUI(myGUI);
		// The cast requires the GUI to be a BQFrame; any other implementation throws
		// ClassCastException.
		myFrame = (BQFrame)myGUI;
	}
    
    public String toString() {
        // Returns the file name, a blank line, then the pane's text, which is the HTML markup
        // rather than rendered text.
        return getFileName() + "\n\n" + myEditorPane.getText();
    }
    
    /**
     * Notification of a change relative to a hyperlink.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled; ENTERED and EXITED events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            boolean success = false;
            String url = null;
            try {
                // getURL returns null when the link cannot be parsed as a URL; the resulting
                // exception is caught and leaves url null.
                url = e.getURL().toString();
                success = BrowserControl.displayURL(url);
                if (!success) {
                    Clipboard clipboard = getToolkit().getSystemClipboard();
                    if (clipboard != null) clipboard.setContents(new StringSelection(url), null);
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            } finally {
                // Runs in finally, so the message appears both when displayURL returns false and
                // when an exception was thrown.
                if (!success) {
                	String errorMessage = "";
                	// A null url means the failure happened before a link address was obtained, so
                	// no clipboard advice is given.
                	if (url==null) {
                		errorMessage = "<html><p>" +
                		               "Sorry, this link is not valid and cannot be opened." +
                		               "</p></html>";
                	} else {
	                	errorMessage = "<html><p>" +
	                	               "Sorry, CalsaLix could not open your browser to display the link." + 
	                	               "</p>" +
	                	               "<p>If the link: " + url + "<br>" +
	                	               "is a valid web address, You have the following options:" +
	                	               "<ol><li>The hyperlink was copied to your clipboard. Open your web browser, " +
	                	               "right-click on the Address bar, choose 'paste' and press 'enter'.</li>" +
	                	               "<li>If you just want to receive email updates, configure and save your search. " +
	                	               "When the results are emailed to you the links should work from your mailbox.</li>" +
	                	               "<li>Email us a quick sentence about the problem at support@helpdesk.example<br>" +
	                	               "We want to know! Include your operating system and web browser info.</li></ol></p></html>";
                	}
                    myGUI.displayError(errorMessage);
                }
            }
        }         
    }    
    
}
