package com.lorvetec.swingtools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

/**
 * This class is a small extension to JPopupMenu. It adds MouseListener capability, allowing it to pop up
 * on the platform's popup trigger (e.g. a right-click) on the component it listens to.
 */
public class MousePopup extends JPopupMenu implements MouseListener {

	/**
	 * Initialisation.
	 */
	public MousePopup() {}

	/**
	 * Initialisation.
	 * 
	 * @param label the label.
	 */
	public MousePopup(String label) {
		super(label);
	}

	/**
	 * Mouse pressed.
	 * 
	 * @param event the event to handle.
	 */
	public void mousePressed(MouseEvent event) {
		// Both press and release are checked because platforms raise the popup trigger on
		// different ones.
		maybeShowPopup(event);
	}

	/**
	 * Mouse released.
	 * 
	 * @param event the event to handle.
	 */
	public void mouseReleased(MouseEvent event) {
		maybeShowPopup(event);
	}

	/**
	 * Mouse clicked (not handled).
	 * 
	 * @param e the event to handle.
	 */
	public void mouseClicked(MouseEvent e) {}

	/**
	 * Mouse entered (not handled).
	 * 
	 * @param e the event to handle.
	 */
	public void mouseEntered(MouseEvent e) {}

	/**
	 * Mouse exited (not handled).
	 * 
	 * @param e the event to handle.
	 */
	public void mouseExited(MouseEvent e) {}

	/**
	 * Shows the popup on a popup trigger and moves it back onto the screen if it would overflow.
	 * 
	 * @param e the event to handle.
	 */
	private void maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// The popup must be showing before getLocationOnScreen can be read below.
			show(e.getComponent(), e.getX() + 2, e.getY() + 2);

			Dimension popupSize = this.getPreferredSize();
			Dimension screenSize = getToolkit().getScreenSize();
			Point screenPoint = this.getLocationOnScreen();

			int newY = screenPoint.y;
			int newX = screenPoint.x;

			if (screenPoint.y + popupSize.height > screenSize.height) {
				// Shifts up by the overflow plus a 30 pixel margin: screen 768 high, popup at y
				// 700 and 100 high gives 700 - 32 - 30 = 638.
				newY = screenPoint.y - ((screenPoint.y + popupSize.height) - screenSize.height) - 30;
				// newX still holds the original x here, so a later x correction keeps this newY.
				this.setLocation(newX, newY);
			}
			if (screenPoint.x + popupSize.width > screenSize.width) {
				newX = screenPoint.x - ((screenPoint.x + popupSize.width) - screenSize.width) - 10;
				this.setLocation(newX, newY);
			}
		}
	}
}
