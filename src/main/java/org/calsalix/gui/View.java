package org.calsalix.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.calsalix.bqutils.FileUtils;

/**
 *  This abstract class is used for displaying views of various Data Types in CalsaLix.
 *  The View class extends the javax.swing.JComponent class so that is can easily
 *  be displayed in a JPanel. The View displays Data. The Data can be stored in a File
 *  with a File Path. The data can be xml, a Protein Sequence, etc.. or a File that
 *  CalsaLix has not Viewer for.
 */
public abstract class View extends JComponent implements Scrollable, Pageable {
    protected BQGUI myGUI = null;
    protected String fileName = "";
    protected String filePath = "";
    protected boolean modified = false;

    /**
     *  Sets the myGUI attribute of the View object
     *
     *  @param  myGUI The value to assign myGUI.
     *
     */
    public void setMyGUI(BQGUI myGUI) {
        this.myGUI = myGUI;
    }

    /**
     *  Gets the myGUI attribute of the View object. BQGUI is a reference back to
     *  the CalsaLix GUI Front end. Views can use the BQGUI file choosers and
     *  error reportiong routines.
     *
     *  @return The myGUI value
     */
    public BQGUI getMyGUI() {
        return myGUI;
    }

    /**
     *  Sets the fileName attribute of the View object.
     *
     *  @param  fileName The value to assign fileName.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     *  Gets the fileName attribute of the View object. If no fileName has been
     *  set the fileName will be "".
     *
     *  @return The fileName value
     */
    public String getFileName() {
        return fileName;
    }

    /**
     *  Sets the filePath attribute of the View object.
     *
     *  @param  filePath The value to assign filePath.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // fileName is derived from the path, replacing any name set earlier.
        fileName = FileUtils.getFileName(filePath);
    }

    /**
     *  Gets the filePath attribute of the View object
     *
     *  @return The filePath value
     */
    public String getFilePath() {
        return filePath;
    }


    /**
     *  Sets the modified attribute of the View object.
     *
     *  @param  modified The new value of modified
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     *  Gets the modified attribute of the View object. The modified value is set to true
     *  any time the Object representing the View is modified.
     *
     *  @return The modified value
     */
    public boolean getModified() {
        return modified;
    }

    /**
     *  close should be called when a Tab is closed or the Application is closed.
     *  It shoul be overridden by any views that need to do clanup work when the
     *  close method is called.
     */
    public void close() {
    }


    /**
     *  Display the given content in this View. If content cannot be read into a proper
     *  representation the UnknownFileTypeException will be thrown.
     *
     *  @param  content The Data inside this View
     *  @exception  UnknownFileTypeException thrown if no appropriate representation of the Data
     *    can be made.
     */
    public abstract void displayContent(Object content) throws UnknownFileTypeException;


    /**
     *  Writes the content given to an OutputStream
     *
     *  @param out OutputStream to receive the Content
     *  @exception  IOException
     */
    public abstract void dumpContentToStream(OutputStream out) throws IOException;

    // implementation of Scrollable interface
     public Dimension getPreferredScrollableViewportSize() {
         return getPreferredSize();
     }

     public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                           int direction) {
         // Borrows a plain JTextArea's line-based scroll step instead of computing one.
         JTextArea txtArea = new JTextArea();
         return txtArea.getScrollableUnitIncrement(visibleRect, orientation, direction);
     }

     public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
                                            int direction) {
         // A block scroll moves one full visible width or height.
         if (orientation == SwingConstants.HORIZONTAL){
             return visibleRect.width;
         } else {
             return visibleRect.height;
         }
     }

     public boolean getScrollableTracksViewportWidth() {
         return true;
     }

     public boolean getScrollableTracksViewportHeight() {
         return false;
     }

     //implementation of the Pageable interface
     public int getNumberOfPages() {
         // The Book is built on first use and cached; later content changes are not reflected
         // until setBook replaces it.
         if (theBook == null) {
             createBook();
         }
         return theBook.getNumberOfPages();
     }

     public PageFormat getPageFormat(int pageIndex)
     		throws IndexOutOfBoundsException {
         if (theBook == null) {
             createBook();
         }
         return theBook.getPageFormat(pageIndex);
     }

     public Printable getPrintable(int pageIndex)
         	throws IndexOutOfBoundsException {
         if (theBook == null) {
             createBook();
         }
         return theBook.getPrintable(pageIndex);
     }

     public Book getBook() {
         return theBook;
     }

     public void setBook(Book book) {
         theBook = book;
     }

     private class Page implements Printable {
         private Font myFont;
         private String myContent;

         public Page(String content, Font theFont) {
             myContent = content;
             myFont = theFont;
         }

         public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
                 throws PrinterException {
           // The Book hands each Page its index in the whole book.
           if (pageIndex >= theBook.getNumberOfPages()) {
             return NO_SUCH_PAGE;
           } else {

             // Physical or implementation coordinate system
             Graphics2D g2d = (Graphics2D) graphics;

             // Move to the imageable area
             g2d.translate(pageFormat.getImageableX(),
                           pageFormat.getImageableY());

             g2d.setPaint(Color.black);
             FontRenderContext frc = g2d.getFontRenderContext();
             TextLayout layout = new TextLayout(myContent, myFont, frc);

             // Draw lines here, using a x,y tracker to advance lines
             Point2D.Float pen = new Point2D.Float();
		double pageHeight = pageFormat.getImageableHeight();
             double pageWidth = pageFormat.getImageableWidth();
             StringTokenizer st = new StringTokenizer(myContent, "\n");
             while (st.hasMoreTokens()) {
                 String nextLine = st.nextToken();
			// Advances by the descent and leading of the whole-content layout before each line;
			// wrapped pieces then use their own layout.
			pen.y += layout.getDescent() + layout.getLeading();
                 //a line may need to wrap.
                     	//need to check every word in line
                 String theLine = "";
                 StringTokenizer byWord = new StringTokenizer(nextLine, " ");
                 while (byWord.hasMoreTokens()) {
                     String aWord = byWord.nextToken();
                     GlyphVector gv = myFont.createGlyphVector(frc, theLine + aWord);
                     // Width includes the text built so far; when exceeded, the built text is
                     // drawn and aWord starts a new line.
                     // A first word wider than the page is drawn as it is.
                     if (gv.getLogicalBounds().getWidth() > pageWidth && theLine.length() > 0) {
                         layout = new TextLayout(theLine, myFont, frc);
                 		pen.y += layout.getAscent();
                         layout.draw(g2d, pen.x, pen.y);
                         //aWord starts the next line
                         theLine = aWord;
                         pen.y += layout.getDescent() + layout.getLeading();
                     } else {
                         // Prepends a space even to the first word, so each line is drawn with a
                         // leading space.
                         theLine += ' '+aWord;
                     }
                 }
                 layout = new TextLayout(theLine, myFont, frc);
                 pen.y += layout.getAscent();
                 layout.draw(g2d, pen.x, pen.y);
             }
             // Tell the caller that this page is part
             // of the printed document
             return PAGE_EXISTS;
           }
         }
       }

	//variables for the Pageable interface
 	protected Book theBook = null;

	//Create the book
	private void createBook() {
		// Text comes from toString, so subclasses decide what is printed.
		String printString = toString();
         theBook = new Book();
         //Find the size and orientation of the painted view
         PageFormat pageFormat = PrinterJob.getPrinterJob().defaultPage();
         //decide how much of the View goes on a page
         //the TextLayout knows the ascent, descent and leading of a line
         Font font = new Font("Serif", Font.PLAIN, 12);
         // No transform, with antialiasing and fractional metrics, to measure text for the default
         // page.
         FontRenderContext frc = new FontRenderContext(null, true, true);

         // The 12pt Serif metrics of the whole string are used for every line height; printString
         // must not be empty or this constructor throws.
         TextLayout layout = new TextLayout(printString, font, frc);
         //loop as long as there is data left to format,
         //adjust y according to the layout and test for page overflow
     		Point2D.Float pen = new Point2D.Float();
         double pageHeight = pageFormat.getImageableHeight();
         double pageWidth = pageFormat.getImageableWidth();
         StringBuffer pageBuffer = new StringBuffer();
         StringTokenizer st = new StringTokenizer(printString, "\n");
         while (st.hasMoreTokens()) {
             String nextLine = st.nextToken();
		pen.y += layout.getDescent() + layout.getLeading();
             // Once past the page height, the filled page is closed and the line starts a new one.
             if (pen.y + layout.getAscent() > pageHeight) {
                 //page is already too big
                 pen.y = layout.getDescent() + layout.getLeading();
                 //add the complete Page because it is full
                 if(pageBuffer.length()>0)
                 	theBook.append(new Page(pageBuffer.toString(), font), pageFormat);
                 pageBuffer = new StringBuffer();
             }
             //page may need to break inside a line.
                 //need to check every word in line
             String theLine = "";
             StringTokenizer byWord = new StringTokenizer(nextLine, " ");
             while (byWord.hasMoreTokens()) {
                 String aWord = byWord.nextToken();
                 GlyphVector gv = font.createGlyphVector(frc, theLine + aWord);
                 // Same wrapping rule as Page.print, so line breaks here match what is drawn.
                 if (gv.getLogicalBounds().getWidth() > pageWidth && theLine.length() > 0) {
			pen.y += layout.getAscent();
                 	pageBuffer.append(theLine+'\n');
                 	//aWord starts the next line
                 	theLine = aWord;
                 	pen.y += layout.getDescent() + layout.getLeading();
                     // A wrap can also overflow the page; the page so far is closed and the new
                     // one starts with aWord.
                     if (pen.y + layout.getAscent() > pageHeight) {
				pen.y = layout.getDescent() + layout.getLeading();
                     	//add the complete Page because it is full
                     	if(pageBuffer.length()>0) {
                     		theBook.append(new Page(pageBuffer.toString(), font), pageFormat);
                     	}
                     	pageBuffer = new StringBuffer();
			}                         
                 } else {
                         theLine += ' '+aWord;
                     }
                 }
			pageBuffer.append(theLine+'\n');
                 pen.y += layout.getAscent();
             }
         // Adds the final partial page; empty input yields a Book with no pages.
         if(pageBuffer.length()>0)
         	theBook.append(new Page(pageBuffer.toString(), font), pageFormat);
	}
}
