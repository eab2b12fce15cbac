package org.calsalix.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * WaitDialog shows a Modal dialog box with a progress indicator for when CalsaLix
 * is waiting for a network response. Being modal, the WaitDialog keeps the focus of
 * the application until the operation of waiting is done (success or timeout).
 *
 */
class WaitDialog extends JDialog {
    private BQFrame myFrame = null;

    //Swing components that comprise the WaitDialog
    JLabel progressLabel = null;
    private JButton cancelButton = null;

	//Swing Timer to run repeated events for progress indicator and checking time out
    Timer timer = null;

    WaitDialog me = this;

	//Collection of icons that represent progress for the progress indicator
    private String iconpath;
    ImageIcon[] icons = new ImageIcon[7];

	//Number of seconds after which to time out. Time out will result in end of operation
    int timeOutSec;
    //Running count of time in milliseconds
    int timeCount = 0;
	//delay between each icon in the rolling progress indicator
    private float delay = 4f/10;
    //Current progressIcon location in the array of Icons
    int progressLocation = 0;
    //Speed of progress.
    int progressIncrement = 1;
    //Total number of progress events  before time out
    int progressLength;

    //Set to true if operation is canceled by user. Checked during Timer's each event.
    boolean operationCanceled = false;

    //Action Listener for cancel button. Stops the timer, sets the flag canceled to true
    //and hides (i.e. ends) the dialog.
	private ActionListener cancelListener =
		new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelOperation();
			}
		};

	//Action Listener for each timer event. Checks for time out. Time out is defined as a count of seconds
	//that the Timer has run without stopping. If a timeOut condition is reached, cancelOperation()
	//is called. Then the icon in the rolling progress indicator is advanced.
	private ActionListener timerListener =
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(operationCanceled){
						cancelOperation();
					}
					timeCount += timer.getDelay();
					if(timeCount>=timeOutSec*1000){
						timer.stop();
						JOptionPane.showMessageDialog(me,"Operation timed out.\nThere was no response from the server.","Operation timed out.",JOptionPane.INFORMATION_MESSAGE);
						cancelOperation();
					}

					progressLocation += progressIncrement;
					// Wraps back to progressIncrement, not 0, once the count passes
					// progressLength.
					if(progressLocation>progressLength){
						progressLocation = progressIncrement;
					}
					// Modulo keeps the index within the 7 icons, e.g. location 9 shows icon 2.
					int iconIndex = progressLocation%icons.length;
					progressLabel.setIcon(icons[iconIndex]);
				}
			};

	/**
	 * Constructor for the WaitDialog object. Default Time-Out is 60 seconds.
	 *
	 */
	public WaitDialog(BQFrame parent){
		this(parent,"Working", "Please wait", 60);
	}
	/**
	 * Constructor for the WaitDialog object.
	 *
	 */
	public WaitDialog(BQFrame parent, String title, String message, int timeOutSec) {
		// Modal, so show() in startOperation blocks the caller until the dialog is hidden.
		super(parent, title, true);

		myFrame = parent;
		this.timeOutSec = timeOutSec;
		// Number of timer ticks before the timeout, e.g. 60 / 0.4 * 1 = 150.
		progressLength = (int)(timeOutSec/delay*progressIncrement);
		iconpath = myFrame.getProgramManager().getIconFilesLocation();


		initialize(message);
	}
	/**
	* Initializes the Swing GUI components of WaitDialog
	*
	*/
	private void initialize(String message) {
		int hStrutSize = 25;
       int vStrutSize = 8;

       Box bigBox = Box.createVerticalBox();

       //put the message on the dialog
       JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
       panel.add(new JLabel(message));
       bigBox.add(panel);

       bigBox.add(Box.createVerticalStrut(vStrutSize));

       //Load the Icons into an Array of Image Icons
       ClassLoader loader = this.getClass().getClassLoader();
       for (int i=0;i<icons.length;i++){
       	// Icons must be named progress0.gif to progress6.gif under iconpath on the classpath.
       	String iconfile = iconpath + "progress" + i + ".gif";
			URL fileLocation = loader.getResource(iconfile);
			icons[i] = new ImageIcon(fileLocation);
		}
       progressLabel  = new JLabel(icons[0]);
       Box smallBox = Box.createHorizontalBox();
       smallBox.add(Box.createHorizontalStrut(hStrutSize));
       smallBox.add(progressLabel);
       smallBox.add(Box.createHorizontalStrut(hStrutSize));
       bigBox.add(smallBox);

       bigBox.add(Box.createVerticalStrut(vStrutSize));

       cancelButton = new JButton("Cancel");
       cancelButton.addActionListener(cancelListener);
       bigBox.add(cancelButton);

       bigBox.add(Box.createVerticalStrut(vStrutSize));

       // The delay of 0.4 s becomes a 400 ms timer period.
       timer = new Timer((int)(delay*1000), timerListener);

       getContentPane().add(bigBox, BorderLayout.CENTER);

       pack();
       // Centers the dialog on the frame; pack() above must run first so its size is known.
       int x = myFrame.getX()+myFrame.getWidth()/2-this.getWidth()/2;
       int y = myFrame.getY()+myFrame.getHeight()/2-this.getHeight()/2;
       this.setLocation(x,y);
	}
	/**
	 *  startOperation() resets all of the counters and Timer to their start values and
	 *  Shows the Wait Dialog. This starts the asychronous updating of the Icons.
	 *
	 */
	public void startOperation(){
		progressLocation = 0;
		timeCount = 0;
       timer.start();
       // Blocks here until cancelOperation or operationComplete hides the dialog.
       this.show();
	}

	/**
	 *  cancelOperation stops the Timer and hides the wait dialog.
	 *
	 */
	public void cancelOperation(){
		timer.stop();
		progressLocation = 0;
		// Stays true until operationComplete, so callers can check wasOperationCanceled after show
		// returns.
		operationCanceled = true;
		this.hide();
	}
	/**
	 *  operationComplete stops the Timer and hides the wait dialog .
	 *
	 */
	public void operationComplete(){
		timer.stop();
		progressLocation = 0;
		operationCanceled = false;
		me.hide();
	}

	/**
	 *  wasOperationCanceled returns true if the operation being waited for has sent
	 *  the cancelOperation() method to WaitDialog.
	 *
	 *  @return The operationCanceled value. True if the  operation was canceled.
	 *
	 */
	public boolean wasOperationCanceled(){
		return operationCanceled;
	}

}
