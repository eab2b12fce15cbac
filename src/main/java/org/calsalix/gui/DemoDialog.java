/*
 * A non-modal dialog that shows HTML demo pages loaded as class path resources from the program
 * manager's tutorial location. It starts with demo10.html unless another filename is passed in.
 * Activated hyperlinks load their target into the same editor pane. Any load failure replaces the
 * content with a fixed error page that links back to the demo. Building the dialog also shows it,
 * because initialize ends with setScreenSize, which calls setVisible.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TextPopup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**  To view the demo html files. 

    @see org.calsalix.gui.BQFrame
*/
public class DemoDialog extends JDialog
{
  private BQFrame myFrame;

  private String demoLocation;

  private final static String firstPage = "demo10.html";

  private String iconpath;

  JEditorPane demo = new JEditorPane();

  /**
   * Only ACTIVATED events navigate, so hover events (ENTERED, EXITED) leave the page alone. Any
   * exception from setPage shows the error page.
   */
  private HyperlinkListener linkClicked = new HyperlinkListener() {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        try { 
          URL link = e.getURL();
          demo.setPage(link);
        } catch (Exception ex) {
          displayConnectError();
        }
    }
  };

public DemoDialog(BQFrame myFrame) {
  this(myFrame, firstPage);
}

public DemoDialog(BQFrame myFrame, String filename) {
  super(myFrame, "CalsaLix Demo");
  this.myFrame = myFrame;
 
  initialize(filename);
 }
    
public void displayConnectError() {
  demo.setText("<html><body><p><strong>Sorry!</strong><br>Error loading demo.<br>Try the help menu or visit us online at:<br>www.project-site.example<br>to use the online help pages.</p><p>&nbsp;</p><p><a href=\"" + getClass().getClassLoader().getResource(demoLocation + firstPage) + "\">Return to Demo</a></body></html>");
}

private void initialize(String filename) {

    // Set additional file locations.
    iconpath = myFrame.getProgramManager().getIconFilesLocation();
    demoLocation = myFrame.getProgramManager().getTutorialFilesLocation();

    demo.setEditable(false);
    // Editing is turned off first because a JEditorPane fires hyperlink events only when it is not
    // editable.
    demo.addHyperlinkListener(linkClicked);

    TextPopup pop = new TextPopup();
    // Cut and paste are disabled in the popup since the pane is read-only, leaving copy available.
    pop.getCutAction().setEnabled(false);
    pop.getPasteAction().setEnabled(false);
    demo.addMouseListener(pop);

    try { 
        ClassLoader loader = this.getClass().getClassLoader();
        // A missing resource yields a null URL. setPage rejects a null URL with an IOException, so
        // that case also ends up in the catch below.
        URL fileLocation = loader.getResource(demoLocation + filename);
        demo.setPage(fileLocation);
    } catch (IOException ex) {
        displayConnectError(); 
        ex.printStackTrace();
    }

    JScrollPane scroll = new JScrollPane(demo);

    Container c = getContentPane();
    c.setLayout (new BorderLayout());
    c.add (scroll, BorderLayout.CENTER);

    try {
      // This changes the application-wide look and feel. It affects components created later;
      // components already built keep their current UI.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Each closed dialog is disposed, so showing the demo again requires a new DemoDialog.
    setDefaultCloseOperation (DISPOSE_ON_CLOSE); 
    setScreenSize(0.34f, 0.8f);
  }
    
    
public void setScreenSize(float widthPercent, float heightPercent) {
    // Both fractions must lie in (0, 1]. Otherwise the method returns without sizing or showing
    // the dialog.
    if (widthPercent <= 0 || widthPercent > 1 ||
        heightPercent <= 0 || heightPercent > 1) return;
        
    Toolkit theKit = this.getToolkit();
    Dimension wndSize = theKit.getScreenSize();

    Dimension frameSize 
        = new Dimension(
            (int) (wndSize.width * widthPercent), 
            (int) (wndSize.height * heightPercent));
    // Anchored 100 pixels from the right and top edges of the screen. Example: on 1920x1080 with
    // 0.34 and 0.8 the size is 652x864, placed at x = 1920 - 652 - 100 = 1168, y = 100.
    setBounds(
        wndSize.width - frameSize.width - 100, 
        100, 
        frameSize.width, 
        frameSize.height);
    setVisible(true);
}


} // DemoDialog object encapsulation/implementation.
