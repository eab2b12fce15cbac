/*
 * Modal login prompt, centred on the frame, that blocks inside its constructor until one of four
 * buttons hides it. Login stores the username and password only when both are non-empty. Cancel,
 * Create New Account and Try the Demo clear both, and the last two also call back into the frame.
 * Callers read getUsername and getPassword after construction returns; null means no login was
 * chosen.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TablePane;
import com.lorvetec.swingtools.VerticalFlowLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * A simple JDialog that prompts the user for username and password,
 * and returns those items in getters, if the user pressed Login.
 * Just like it says, this is the Login dialog.
 */
class LoginDialog extends JDialog {
	
	BQFrame myFrame = null;
	String username = null;
	/**
	 * Holds the array returned by JPasswordField.getPassword once Login is accepted.
	 */
	char[] password = null;

	final JTextField usernameField = new JTextField(15);
	final JPasswordField passwordField = new JPasswordField(24);

	LoginDialog me = this;
	
	public LoginDialog(BQFrame frame) {
		this(frame, 
		     "Log in",
		     "Please enter your username and password",
		     null,
			 null);
	}

	public LoginDialog(BQFrame frame, String title, String message) {
		this(frame, title, message, null, null);
	}
	
	public LoginDialog(BQFrame frame, String title, String message, String initialUsername, String initialPassword) {
		// The true argument makes the dialog modal toward the frame.
		super(frame, title, true);
		this.myFrame = frame;
		initialize(message);
		setTextFields(initialUsername, initialPassword);
		// show() on a modal dialog blocks until hide(), so the fields must be filled first and the
		// constructor returns only after a button has been used.
		show();
	}
	
	public void setTextFields(String initialUsername, String initialPassword) {
		usernameField.setText(initialUsername);
		passwordField.setText(initialPassword);
	}
  
	public String getUsername() {
		return(username);
	}
	
	public char[] getPassword() {
		return(password);
	}
  
	private void initialize(String message) {
		Container content = getContentPane();
	
		VerticalFlowLayout vfl = new VerticalFlowLayout();
		content.setLayout(vfl);
		content.add(new JLabel(message));
    
		TablePane textPane = new TablePane(6, 6);
		textPane.addRow();
		textPane.addCell(new JLabel("username: "));
		textPane.addCell(usernameField);
		textPane.addRow();
		textPane.addCell(new JLabel("password: "));
		textPane.addCell(passwordField);
    
		content.add(textPane);
    
		JButton loginButton             = new JButton("Login");
		JButton cancelButton            = new JButton("Cancel");
		JButton createAccountButton     = new JButton("Create New Account");
		JButton guestDemoButton         = new JButton("Try the Demo");
    
		// Login, Cancel and Try the Demo take the preferred size of Create New Account, the widest
		// label, so the buttons line up.
		Dimension largest = createAccountButton.getPreferredSize();
		loginButton.setPreferredSize(largest);
		cancelButton.setPreferredSize(largest);
		guestDemoButton.setPreferredSize(largest);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(loginButton);
		panel.add(cancelButton);
		content.add(panel);
		
		JPanel spacerPanel = new JPanel();
		spacerPanel.setBorder(new EtchedBorder());
		// The spacer is a 3-pixel etched strip as wide as the first button row, which separates
		// the two rows.
		spacerPanel.setPreferredSize(new Dimension(panel.getPreferredSize().width, 3));
		content.add(spacerPanel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(createAccountButton);
		panel.add(guestDemoButton);
		content.add(panel);
		
		pack();
		// Centres the dialog on the frame. For example, a frame at x=100 with width 800 and a
		// dialog 300 wide gives 100+400-150=350.
		int x = myFrame.getX()+(myFrame.getWidth()/2) - (getWidth()/2);
		int y = myFrame.getY()+(myFrame.getHeight()/2) - (getHeight()/2);
		setLocation(x,y);

		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When a check fails, the dialog stays open and nothing is kept for the caller.
				username = usernameField.getText();
				if ((username == null) || username.equals("")) {
					username = null;
					JOptionPane.showMessageDialog(me, "Please enter a username.");
					return;
				}
				password = passwordField.getPassword();
				if ((password == null) || (password.length == 0)) {
					username = null;
					password = null;
					JOptionPane.showMessageDialog(me, "Please enter a password.");
					return;
				}
				// Hiding ends the modal show() call in the constructor.
				hide();
			}
		});
    
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				username = null;
				password = null;
				hide();
			}
		});
		
		createAccountButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The frame is called while this modal dialog is still showing, before the fields
				// are cleared and the dialog is hidden.
				myFrame.createNewAccount();
				username = null;
				password = null;
				hide();
			}
		});
		
		guestDemoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				username = null;
				password = null;
				// The demo starts before the dialog is hidden; this is the only button that also
				// disposes it.
				myFrame.guestDemo();
				hide();
				dispose();
			}
		});
	}
  
}
