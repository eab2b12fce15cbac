package org.calsalix.gui;

import com.lorvetec.swingtools.TextPopup;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

import org.calsalix.bqutils.FileUtils;

/**
 *  TextDataView can display text data inside an InputStream or Reader. It is
 *  based on the javax.swing.JTextPane class that can read, display and write plain text,
 *  simple text markup such as HTML, data markup such as RTF, graphics
 *  or data that has been serialized as a Document or inside a Document.
 */
public class TextDataView extends DataView {
    private JTextPane myTextPane = new JTextPane();
    private BQFrame myFrame;
    private TextDataView me = this;
    private StyledEditorKit editorKit = new StyledEditorKit();

    /**
     *  Constructor for the TextDataView object
     */
    public TextDataView() {
        myTextPane.setEditorKit(editorKit);
        // Listens on the document present now; after setDocument in displayContent, edits to the
        // new Document no longer set the modified flag.
        myTextPane.getDocument().addDocumentListener(new DocumentListener(){
            //set the modified status of the TextDataView whenever the Document is modified
            public void changedUpdate(DocumentEvent e) {
                setModified(true);
            }

            public void insertUpdate(DocumentEvent e) {
                setModified(true);
            }

            public void removeUpdate(DocumentEvent e) {
                setModified(true);
            }
        }
        );
        // Attaches a mouse listener from the swingtools library for the text context menu.
        myTextPane.addMouseListener(new TextPopup());
        setLayout(new BorderLayout());
        add(myTextPane, BorderLayout.CENTER);
        // The listener is already attached, so this clears the flag for the empty start state.
        setModified(false);
    }


    /**
     *  Overrides DataView's displayContent method. Assumes that the content object
     *  is an InputStream, Reader, String, StringBuffer or Document
     *
     *  @param  content the Object holding the text to display
     *  @exception  UnknownFileTypeException thrown if reading the content throws
     *    an exception or the content type is not understood
     */
    public void displayContent(Object content) throws UnknownFileTypeException {
        if (content instanceof InputStream) {
            try {
                Document doc = myTextPane.getDocument();
                // Reads into the existing document at offset 0, so earlier text is kept after the
                // new content.
                editorKit.read((InputStream) content, doc, 0);
                ((InputStream) content).close();
            } catch (Exception ex) {
                FileUtils.closeQuietly((InputStream) content);
                ex.printStackTrace();
                throw new UnknownFileTypeException("Error reading content", ex);
            }
        } else if (content instanceof Reader) {
            try {
                Document doc = myTextPane.getDocument();
                editorKit.read((Reader) content, doc, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new UnknownFileTypeException("Error reading content", ex);
            }
        } else if (content instanceof String) {
            myTextPane.setText((String) content);
        } else if (content instanceof StringBuffer) {
            myTextPane.setText(((StringBuffer) content).toString());
        } else if (content instanceof Document) {
            // Replaces the pane's document, so the constructor's DocumentListener no longer
            // applies.
            myTextPane.setDocument((Document) content);
        } else {
            throw new UnknownFileTypeException("Content type not understood");
        }
        me.setVisible(true);
        me.revalidate();
        // Reset last because loading content fires document events that set modified to true.
        setModified(false);
    }


    /**
     *  Overrides DataView's dumpContentToStream method. Writes the content object display by
     *  TextDataView to an OutputStream.
     *
     *  @param  out the OutputStream to dump the content to
     *  @exception  IOException thrown if writing data to the OutputStream throws an exception.
     */
    public void dumpContentToStream(OutputStream out) throws IOException {
        try {
            Document doc = myTextPane.getDocument();
            // Exceptions are printed and passed on to the caller as an IOException.
            editorKit.write(out, doc, 0, doc.getLength());
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException("The content could not be written.", ex);
        }
    }


    /**
     *  Overrides View's setModified method.  Passes modification of the TextDataView back to
     *  BQFrame so that its menu items can be enabled.
     *
     *  @param  mod The new value of the modified value
     */
    public void setModified(boolean mod) {
        super.setModified(mod);
        // myFrame is null until setMyGUI runs, as during construction.
        if (myFrame != null) {
            myFrame.setEnabling();
        }
    }

    /**
     *  setMyGUI sets the BQGUI and the BQFrame for the TextDataView.
     *  BQGUI and BQFrame must be set for the TextDataView to work properly.
     *
     *  @param  myGUI the BQGUI for the TextDataView
     */
    public void setMyGUI(BQGUI myGUI) {
        super.setMyGUI(myGUI);
        // The cast throws ClassCastException if the BQGUI is not a BQFrame.
        myFrame = (BQFrame) myGUI;
    }


    /**
     *  toString returns the file name followed by the TextDataView Document's text.
     *
     *  @return The file name and the text
     */
    public String toString() {
        // createBook prints this string, so the file name becomes the first printed line.
        return getFileName() + "\n\n" + myTextPane.getText();
    }

}
