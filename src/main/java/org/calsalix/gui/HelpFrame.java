/*
 * A frame that browses HTML help pages loaded as class path resources from the program manager's
 * help location, starting at contents.html or a page chosen by the caller. The Back, Forward and
 * Contents buttons navigate the LightHtmlPane. enableButtons re-reads canGoBack and canGoForward
 * after each of those actions and on every hyperlink event. On close the frame only hides, so the
 * same instance keeps its state and can be shown again. setScreenSize, called at the end of
 * initialize, both sizes the frame and shows it.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.LightHtmlPane;
import com.lorvetec.swingtools.TextPopup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**  To view the html file(s) presented as the help file.

    @see org.calsalix.gui.BQFrame
*/

public class HelpFrame extends JFrame {
  
  private BQFrame myFrame;

  private String iconpath;

  private String helpLocation;

  private String firstPage = "contents.html";

  /**
   * The URL of the starting page. Contents returns here even when the frame started on a page
   * other than contents.html.
   */
  URL contentsPage;

  LightHtmlPane browser = new LightHtmlPane();
  
  private JButton backButton = new JButton("Back");
  private JButton forwardButton = new JButton("Forward");
  private JButton contentsButton = new JButton("Contents");
  private JButton printButton = new JButton("Print");

public HelpFrame(String title, BQFrame myFrame) {
  this(title, myFrame, null);
}

public HelpFrame(String title, BQFrame myFrame, String firstPage) {
  super(title);
  this.myFrame = myFrame;
  // A null or empty page name keeps the contents.html default.
  if ((firstPage != null) && (! firstPage.equals(""))) 
    this.firstPage = firstPage;

   // Set additional file locations.
   iconpath = myFrame.getProgramManager().getIconFilesLocation();
   // Read before initialize, which builds the icon and page resource paths from these locations.
   helpLocation = myFrame.getProgramManager().getHelpFilesLocation();

   initialize();
 }
    

public void displayConnectError() {
  browser.setText("Error loading help files.\nThere may be a problem " +
		  "contacting the calsalix server.\nPlease try again or visit:\n" +
		  "www.project-site.example\n" +
		  "to use the online help pages.");
}
	
private void initialize() {

   String iconfile = iconpath + "bqhelpicon.gif";
   ClassLoader loader = this.getClass().getClassLoader();
   URL fileLocation = loader.getResource(iconfile);
   ImageIcon icon = new ImageIcon(fileLocation);
   setIconImage(icon.getImage());

   JPanel buttonBar = createButtonBar();

   browser.setEditable(false);
   // Reacts to every hyperlink event type, not only activation, and only refreshes the button
   // states.
   browser.addHyperlinkListener (new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e){
        enableButtons();
      }
    });

   try { 
     // A missing resource leaves contentsPage null, so the Contents button would later try to load
     // null as well.
     // A page may carry an anchor ("page.html#name"); the resource is looked up without it.
     contentsPage = loader.getResource(helpLocation + firstPage.replaceFirst("#.*", ""));
     contentsPage = new URL(contentsPage, firstPage);
     browser.setPage(contentsPage); 
   } catch (IOException ex) {
     // Shows plain text with newline breaks in place of the page.
     displayConnectError();
     ex.printStackTrace();
   }


   // Allow copy of text
   TextPopup pop = new TextPopup();
   pop.getCutAction().setEnabled(false);
   pop.getPasteAction().setEnabled(false);
   browser.addMouseListener(pop);

   JScrollPane scroll = new JScrollPane(browser);

   Container c = getContentPane();
   c.setLayout (new BorderLayout());
   c.add(buttonBar, BorderLayout.NORTH);
   c.add (scroll, BorderLayout.CENTER);
   // Hiding instead of disposing lets the frame be shown again with its history intact.
   setDefaultCloseOperation (HIDE_ON_CLOSE); 

   try {
     // This changes the look and feel for the whole application. Components already created keep
     // their current UI.
     UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
   } catch (Exception ex) {
     ex.printStackTrace();
   }

   setScreenSize(0.7f);
   
 }

public void setScreenSize(float percentOfScreenSize) {
    // The fraction must lie in (0, 1]. Otherwise the method returns without sizing or showing the
    // frame.
    if (percentOfScreenSize <= 0 || percentOfScreenSize > 1) return;
    Toolkit theKit = this.getToolkit();
    Dimension wndSize = theKit.getScreenSize();

    Dimension frameSize 
        = new Dimension(
            (int) (wndSize.width * percentOfScreenSize), 
            (int) (wndSize.height * percentOfScreenSize));
    // Centred on the screen. Example: on 1920x1080 at 0.7 the size is 1344x756, placed at ((1920 -
    // 1344) / 2, (1080 - 756) / 2) = (288, 162).
    setBounds(
        (wndSize.width - frameSize.width) / 2, 
        (wndSize.height - frameSize.height) / 2, 
        frameSize.width, 
        frameSize.height);
    setVisible(true);
}


private JPanel createButtonBar() {

    backButton.addActionListener(new ActionListener() {
    public void actionPerformed (ActionEvent e) {
        browser.back();
        enableButtons();  
      }
    });

   forwardButton.addActionListener(new ActionListener() {
     public void actionPerformed (ActionEvent e) {
        browser.forward();
        enableButtons();
      }
    });

   contentsButton.addActionListener(new ActionListener() {
     public void actionPerformed (ActionEvent e) {
       // A load failure replaces the page with the error text, and the buttons are still refreshed
       // afterwards.
       try { browser.setPage(contentsPage); } 
       catch (IOException ex) {
         displayConnectError();
       }
       enableButtons();
     }
   });
    
  printButton.addActionListener(new ActionListener() {
     public void actionPerformed (ActionEvent e) {
     }
   });

   JPanel buttonBar = new JPanel (new FlowLayout (FlowLayout.LEFT));
   buttonBar.add(backButton);
   buttonBar.add(forwardButton);
   buttonBar.add(contentsButton);
   buttonBar.add(printButton);
   // Runs before the first page is loaded, so the buttons start from the pane's initial history.
   enableButtons();
   // Must come after enableButtons. enableButtons never touches the Print button, so it stays
   // disabled.
   printButton.setEnabled(false);

   return buttonBar;
  }

final void enableButtons() {
	// Only these two buttons follow the history; Contents is always enabled.
	backButton.setEnabled(browser.canGoBack());
	forwardButton.setEnabled(browser.canGoForward());
      }

}
