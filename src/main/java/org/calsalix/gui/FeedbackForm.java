/*
 * A non-modal form that collects a free-text message and an optional sender address, then passes
 * the text to the frame's file manager. The constructor builds the layout and shows the window at
 * once. Send rejects a blank message, adds a header built from the From field, and tries the
 * frame's BQFileManager. If that throws, it tries a newly built ServerFileManager. After a
 * successful or failed send the form is hidden and disposed; Cancel clears the stored values and
 * disposes without sending.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TablePane;
import com.lorvetec.swingtools.TextPopup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

/**
	The FeedbackForm class is a dialog to send user feedback.

	@see org.calsalix.gui.BQFrame
*/


public class FeedbackForm extends JDialog {

    private BQFrame myFrame;

    private String toAddress = "";

    private String title = "";

    /**
     * Only pre-fills the From field. The sent text reads the field itself, so later edits by the
     * user are what gets sent. Cancel resets this to null.
     */
    String fromAddress = null;       // from user's email

    /**
     * Holds the typed text during sendMessage and then the full text including the header. Cancel
     * resets it to null.
     */
    String message = null;				// the message

    private JTextField fromTextField = new JTextField(30);
    private JTextPane messageTextArea = new JTextPane();
    private JButton sendButton = new JButton ("Send");
    private JButton cancelButton = new JButton ("Cancel");

    public FeedbackForm(BQFrame myFrame, String title, String to)
    {
      this(myFrame, title, to, null);
    }

public FeedbackForm(BQFrame myFrame, String title, String to, String from) {

      // Not modal, so the constructor returns while the form is still open and the caller does not
      // wait for Send or Cancel.
      super(myFrame, title, false); // not modal
      this.myFrame = myFrame;
      toAddress = to;
      fromAddress = from;

      initialize();
    }

private void initialize() {

      // Build the TO:
      JLabel toLabel = new JLabel(toAddress);
      toLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      // With no preset address the field starts empty.
      if (fromAddress != null)
        fromTextField.setText (fromAddress);

      TablePane topPane = new TablePane(5, 3);
      topPane.setDefaultAlignment (0.0f);
      topPane.setAlignmentX(0.0f);

      // Add NORTH component
      topPane.addRow();
      topPane.addCell (new JLabel ("<html>&nbsp;To:&nbsp;</html>"));
      topPane.addCell (toLabel);

      topPane. addRow();
      topPane.addCell(new JLabel("<html>&nbsp;From:&nbsp;<br>&nbsp;(optional)&nbsp;</html>"));
      topPane.addCell(fromTextField);
      // A third cell with the hint appears only in the From row.
      topPane.addCell(new JLabel("<html>&nbsp;Please include your email address<br>&nbsp;if you wish to receive a response.</html>"));

      // Build the center panel
      JPanel messagePanel = new JPanel (new BorderLayout());
      messagePanel.add(new JLabel (" Message: "), BorderLayout.NORTH);
      messagePanel.add(messageTextArea, BorderLayout.CENTER);

      // Add the send and cancel buttons
      JPanel buttonBar = createButtonBar();
      messagePanel.add(buttonBar, BorderLayout.SOUTH);

      // Allow cut and paste
      TextPopup pop = new TextPopup();
      messageTextArea.addMouseListener(pop);
      fromTextField.addMouseListener(pop);

      Container content = getContentPane();
      content.setLayout (new BorderLayout(10, 5));
      content.add (topPane, BorderLayout.NORTH);
      content.add (messagePanel, BorderLayout.CENTER);
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      Toolkit theKit = this.getToolkit();
      Dimension wndSize = theKit.getScreenSize();
      // Example on 1280x1024: position (160 + 20, 128 + 20) = (180, 148) and size 960x768. The
      // 20-pixel offset still keeps the right edge at 1140, inside the screen.
      setBounds(wndSize.width / 8 + 20 , wndSize.height / 8 + 20,
          3 * wndSize.width / 4, 3 * wndSize.height / 4);

      // Shown from initialize, so constructing the form makes it visible immediately.
      setVisible(true);

    }

private JPanel createButtonBar() {

      // createButtonBar runs once, from initialize, so each button gets exactly one listener.
      sendButton.addActionListener(new ActionListener() {
        public void actionPerformed (ActionEvent e) {
          sendMessage();
        }
      });

      cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed (ActionEvent e) {
            // Clears the stored values before disposing, so nothing from a cancelled form remains
            // in these fields.
            fromAddress = null;
            message = null;
            hide(); dispose();
          }
      });

      JPanel buttonBar = new JPanel (new FlowLayout (FlowLayout.CENTER));
      buttonBar.add(sendButton);
      buttonBar.add(cancelButton);
      return buttonBar;
    }

 final void sendMessage() {

      message = messageTextArea.getText();
      // Whitespace-only text also counts as blank. In that case the form stays open with the text
      // unchanged.
      if (message == null || message.trim().equals(""))
      {
        JOptionPane.showMessageDialog(this,
            "Sorry, can't send a blank message.",
            "Can't send blank message",
            JOptionPane.PLAIN_MESSAGE);
        return;                            // allow the message to be entered.
      }

      // Example: an empty From field gives "CalsaLix user feedback.\nFrom:  " followed by a blank
      // line and then the typed text.
      message = "CalsaLix user feedback.\nFrom:  "
          + fromTextField.getText().trim() + "\n\n" + message;
      
      try {
        // Any exception, checked or not, falls through to the fallback path.
        myFrame.getBQFileManager().sendFeedback(message);
      } catch (Exception ex) {
        // if the frame's file manager fails, try a server file manager.
        try {
          // Built fresh for this single send, from the same frame and program manager, and used
          // through the BQFileManager type.
          BQFileManager tempFileManager = new ServerFileManager(myFrame, myFrame.getProgramManager());
          tempFileManager.sendFeedback(message);
        } catch (Exception exx) {
          JOptionPane.showMessageDialog(this,
              "Sorry, CalsaLix was unable to send your message.\n" +
              "Your message is important to us!\n" +
              "Please visit www.project-site.example and email us through \n" +
              "our web site.  Thanks!\n",
              "Message not sent",
              JOptionPane.PLAIN_MESSAGE);
        }
      }
      // Reached both after a successful send and after the failure message, so the typed text is
      // discarded either way.
      hide(); dispose();
    }
 
}
