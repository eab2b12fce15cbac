package org.calsalix.gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.UIManager;

public class StartCalsaLix {
   /**
  * This is the main routine, called by the system to start the application.
  */

 public static void main(String[] args) {
     try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         BQFrame frame = new BQFrame(
             "CalsaLix");
         //put the main frame in the center of the screen and to 90% of the screen size
         float percentWidth = .9f;
         float percentHeight = .9f;
         Toolkit theKit = frame.getToolkit();
         Dimension wndSize = theKit.getScreenSize();
         // The vertical offset uses percentWidth; with both at 0.9 each offset is 5% of the
         // screen, e.g. 96 of 1920 wide.
         frame.setBounds((int) (wndSize.width*(1-percentWidth)/2), (int) (wndSize.height*(1-percentWidth)/2),
                      (int) (wndSize.width*percentWidth), (int) (wndSize.height*percentHeight));
         frame.setVisible(true);
         // Network settings are set up only after the frame is visible.
         frame.initializeNetworkSettings();
     } catch (Exception ex) {
         ex.printStackTrace();
     }
 }

}
