package com.lorvetec.swingtools;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <p>
 * A helper or tool class to be used in addition to JOptionPane.
 * </p>
 * <p>
 * All methods in this class are static, so you shouldn't ever need to instantiate this class.
 * </p>
 */
public class MoreOptionPanes {

	/**
	 * Brings up a dialog with the options designated by the buttons contained in buttonLabels. With this
	 * method you may add as many (or as few) buttons as you wish. Uses the question message type and its
	 * default icon.
	 * 
	 * @param parentComponent Determines the Frame in which the dialog is displayed; if null, or if the
	 *        parentComponent has no Frame, a default Frame is used
	 * @param message The Object to display
	 * @param title The title string for the dialog
	 * @param buttonLabels An array of labels
	 * @return the label of the selected button
	 */
	public static String showButtonChoiceDialog(Component parentComponent, String message, String title,
			String buttonLabels[]) {
		// A null icon lets JOptionPane show the default icon for the question type.
		return showButtonChoiceDialog(parentComponent, message, title, JOptionPane.QUESTION_MESSAGE, null,
				buttonLabels);
	}

	/**
	 * Brings up a dialog with a specified icon, with the buttons contained in buttonLabels added. With this
	 * method you may add as many (or as few) buttons as you wish.
	 * 
	 * @param parentComponent Determines the Frame in which the dialog is displayed; if null, or if the
	 *        parentComponent has no Frame, a default Frame is used
	 * @param message The Object to display
	 * @param title The title string for the dialog
	 * @param messageType The type of message to be displayed: ERROR_MESSAGE, INFORMATION_MESSAGE,
	 *        WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
	 * @param icon The icon to display in the dialog
	 * @param buttonLabels An array of labels
	 * @return The label of the selected button, or null if the dialog is closed without making a selection.
	 *         If the array is null or empty, returns null.
	 */
	public static String showButtonChoiceDialog(Component parentComponent, String message, String title,
			int messageType, Icon icon, String[] buttonLabels) {
		// Checked first because buttonLabels[0] is read as the initial selection.
		if (buttonLabels == null || buttonLabels.length < 1)
			return null;

		// The labels are passed as option objects, so getValue() later returns the chosen label
		// itself.
		JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, icon, buttonLabels,
				buttonLabels[0]);

		JDialog dialog = pane.createDialog(parentComponent, title);
		pane.selectInitialValue();
		// createDialog gives a modal dialog, so this blocks until a button is pressed or the
		// dialog is closed.
		dialog.show();
		dialog.dispose();

		Object value = pane.getValue();

		// Null when the window is closed without pressing a button.
		if (value == null)
			return null;

		// UNINITIALIZED_VALUE means no option was set on the pane.
		if (value == JOptionPane.UNINITIALIZED_VALUE)
			return null;

		// Any other value is one of the String labels passed as options.
		return (String) value;
	}
}
