/*
 * Modal dialog for choosing a new username and password, centred on the frame and blocking in its
 * constructor until it is hidden. Create New Account runs createNewAccount, which hides the dialog
 * only once a BQUser has been built whose password matches the confirmation box. Cancel clears the
 * user and hides the dialog. After construction returns, getUser gives the accepted user, or null.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TablePane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.calsalix.bqutils.BQUser;

/**
 * A simple JDialog that asks for a new username and password,
 * with password confirmation, and returns the resulting user
 * from getUser if the account information was accepted.
 */
class NewAccountDialog extends JDialog {
	
	private BQFrame myFrame = null;
	/**
	 * Stays null unless every check in createNewAccount passes.
	 */
	private BQUser user = null;

	private final JTextField usernameField = new JTextField(15);
	private final JPasswordField passwordField = new JPasswordField(15);
	private final JPasswordField confirmPasswordField= new JPasswordField(15);	
	private NewAccountDialog me = this;
	
	public NewAccountDialog(BQFrame frame) {
		this(frame, 
		     "Enter Account Information",
		     "<html>" +
		     "<p align=\"center\"><strong><font size=\"+1\">Please enter a username and password.</font></strong></p>" +
		     "<p>No personal information is required.<br>" +
		        "All information stored with CalsaLix is private<br>" +
		        "and anonymous and will not be shared with any<br>" +
		        "other organizations." +
		     "</p>" +
		     "<p>&nbsp;</p>"+
		     "</html>");
	}

	public NewAccountDialog(BQFrame frame, String title, String message) {
		// The true argument makes the dialog modal toward the frame.
		super(frame, title, true);
		this.myFrame = frame;
		initialize(message);
		// Blocks until cancel or a successful createNewAccount hides the dialog.
		show();
	}
	
	public BQUser getUser() {
		return user;
	}
  
	private void initialize(String message) {
		TablePane outerTable = new TablePane (8,4);
		outerTable.addRow();
		outerTable.addCell(new JLabel(message));
		
		TablePane textTable = new TablePane(8, 4);
		textTable.addRow();
		textTable.addCell(new JLabel("username: "), 1.0f);
		textTable.addCell(usernameField, 0.0f);
		textTable.addRow();
		textTable.addCell (new JLabel("password: "), 1.0f);
		textTable.addCell (passwordField, 0.0f);
		textTable.addRow();
		textTable.addCell (new JLabel("confirm password: "), 1.0f);
		textTable.addCell (confirmPasswordField, 0.0f);

		outerTable.addRow();
		outerTable.addCell (textTable);
		
		JButton createAccountButton = new JButton("Create New Account");
		JButton cancelButton        = new JButton("Cancel"); 
		createAccountButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				createNewAccount();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cancel();
			}
		});
		TablePane buttonTable = new TablePane(10, 2);
		buttonTable.addRow();
		buttonTable.addCell(createAccountButton);
		buttonTable.addCell(cancelButton);
		outerTable.addRow();
		outerTable.addCell(buttonTable);
		
		getContentPane().add(outerTable, BorderLayout.CENTER);

		pack();
		// Centres the dialog on the frame, the same way LoginDialog does.
		int x = myFrame.getX()+(myFrame.getWidth()/2) - (getWidth()/2);
		int y = myFrame.getY()+(myFrame.getHeight()/2) - (getHeight()/2);
		setLocation(x,y);
	}

	public void cancel() {
		user = null;
		hide();
	}
	
	public void createNewAccount() {
		// Surrounding blanks are removed, so "  bob " becomes "bob" and an all-blank entry is
		// rejected as empty.
		String username = usernameField.getText().trim();
		if ((username == null) || username.equals("")) {
			user = null;
			JOptionPane.showMessageDialog(me, "Please enter a username.");
			return;
		}
		char[] password = passwordField.getPassword(); 
		if ((password == null) || (password.length == 0)) {
			user = null;
			JOptionPane.showMessageDialog(me, "Please enter a password.");
			return;
		} else if (password.length < 5) {
			user = null;
			JOptionPane.showMessageDialog(me, "Your password must be at least 5 characters long.\n" +
										   "Please enter a longer password.");
			return;
		}
		// The user is built before the confirmation check, and reset to null if checkPassword
		// rejects the confirmation characters.
		user = new BQUser(username, password);
		if (!user.checkPassword(confirmPasswordField.getPassword())) {
			user = null;				
			JOptionPane.showMessageDialog(me, "The values in the \"Password\" and \"Confirm Password\" boxes are not identical." +
											   "\nPlease enter the same password in both boxes.");
			return;
		}
		// The only path that hides the dialog with a non-null user.
		hide();
	}

	
}
