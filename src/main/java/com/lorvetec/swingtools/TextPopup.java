package com.lorvetec.swingtools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * This class is a MouseListenable text-processing popup menu with cut, copy, paste and select all items.
 * It is JPopupMenu-derived, so items may be added to and removed from it like with JPopupMenu. Register it
 * as a MouseListener on a text component to use it.
 */
public class TextPopup extends MousePopup {
	/**
	 * Looked up through the class loader, so the path is relative to the classpath root.
	 */
	private String iconpath = "com/lorvetec/swingtools/icons/";

	private AbstractAction cut;
	private AbstractAction copy;
	private AbstractAction paste;
	private AbstractAction selectAll;

	/**
	 * Initialisation.
	 */
	public TextPopup() {
		initialize();
	}

	/**
	 * Initialisation.
	 * 
	 * @param label the popup menu label.
	 */
	public TextPopup(String label) {
		super(label);
		initialize();
	}

	/**
	 * Get the cut action item.
	 * 
	 * @return the action item.
	 */
	public AbstractAction getCutAction() {
		return (cut);
	}

	/**
	 * Get the copy action item.
	 * 
	 * @return the action item.
	 */
	public AbstractAction getCopyAction() {
		return (copy);
	}

	/**
	 * Get the paste action item.
	 * 
	 * @return the action item.
	 */
	public AbstractAction getPasteAction() {
		return (paste);
	}

	/**
	 * Get the select all action item.
	 * 
	 * @return the action item.
	 */
	public AbstractAction getSelectAllAction() {
		return (selectAll);
	}

	/**
	 * Initialise the menu items, etc.
	 */
	private void initialize() {
		// The getters return these same instances, so enabling or disabling an action through them
		// also changes its menu item.
		cut = new CutAction(this);
		copy = new CopyAction(this);
		paste = new PasteAction(this);
		selectAll = new SelectAllAction(this);

		add(cut);
		add(copy);
		add(paste);
		addSeparator();
		add(selectAll);
	}

	/**
	 * The cut action.
	 */
	private static class CutAction extends AbstractAction {
		private final TextPopup owner;

		/**
		 * Initialisation.
		 * 
		 * @param owner the parent popup.
		 */
		CutAction(TextPopup owner) {
			super();
			this.owner = owner;
			putValue(Action.NAME, "Cut");
			putValue(Action.SHORT_DESCRIPTION, "Cut");
			// The CTRL shortcut is shown beside the menu item.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			putValue(Action.LONG_DESCRIPTION, "Remove the selection to the clipboard");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));

			String icon = owner.iconpath + "cut.gif";
			ClassLoader loader = getClass().getClassLoader();
			// getResource returns null when the icon is missing; the item then shows text only.
			URL fileLocation = loader.getResource(icon);

			if (fileLocation != null) {
				putValue(Action.SMALL_ICON, new ImageIcon(fileLocation));
			}
		}

		/**
		 * Perform this when the user selects the menu item.
		 * 
		 * @param ae the callback from the interface.
		 */
		public void actionPerformed(ActionEvent ae) {
			// The invoker is the component the popup was shown on, which is the one it listens to.
			// Anything other than a text component is ignored.
			Component c = owner.getInvoker();

			if (c instanceof JTextComponent) {
				JTextComponent edit = (JTextComponent) c;
				// Works on the invoker's current selection and the system clipboard.
				edit.cut();
			}
		}
	}

	/**
	 * The copy action.
	 */
	private static class CopyAction extends AbstractAction {

		private final TextPopup owner;

		/**
		 * Initialisation.
		 * 
		 * @param owner the parent popup.
		 */
		CopyAction(TextPopup owner) {
			super();
			this.owner = owner;

			putValue(Action.NAME, "Copy");
			putValue(Action.SHORT_DESCRIPTION, "Copy");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			putValue(Action.LONG_DESCRIPTION, "Copy the selection to the clipboard");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));

			String icon = owner.iconpath + "copy.gif";
			ClassLoader loader = getClass().getClassLoader();
			URL fileLocation = loader.getResource(icon);

			if (fileLocation != null) {
				putValue(Action.SMALL_ICON, new ImageIcon(fileLocation));
			}
		}

		/**
		 * Perform this when the user selects the menu item.
		 * 
		 * @param ae the callback from the interface.
		 */
		public void actionPerformed(ActionEvent ae) {
			Component c = owner.getInvoker();

			if (c instanceof JTextComponent) {
				JTextComponent edit = (JTextComponent) c;
				edit.copy();
			}
		}
	}

	/**
	 * The paste action.
	 */
	private static class PasteAction extends AbstractAction {

		private final TextPopup owner;

		/**
		 * Initialisation.
		 * 
		 * @param owner the parent popup.
		 */
		PasteAction(TextPopup owner) {
			super();
			this.owner = owner;

			putValue(Action.NAME, "Paste");
			putValue(Action.SHORT_DESCRIPTION, "Paste");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
			putValue(Action.LONG_DESCRIPTION, "Paste the clipboard contents into the document.");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_V));

			String icon = owner.iconpath + "paste.gif";
			ClassLoader loader = getClass().getClassLoader();
			URL fileLocation = loader.getResource(icon);

			if (fileLocation != null) {
				putValue(Action.SMALL_ICON, new ImageIcon(fileLocation));
			}
		}

		/**
		 * Perform this when the user selects the menu item.
		 * 
		 * @param ae the callback from the interface.
		 */
		public void actionPerformed(ActionEvent ae) {
			Component c = owner.getInvoker();

			if (c instanceof JTextComponent) {
				JTextComponent edit = (JTextComponent) c;
				edit.paste();
			}
		}
	}

	/**
	 * The select all action.
	 */
	private static class SelectAllAction extends AbstractAction {

		private final TextPopup owner;

		/**
		 * Initialisation.
		 * 
		 * @param owner the parent popup.
		 */
		SelectAllAction(TextPopup owner) {
			super();
			this.owner = owner;

			// Unlike the other actions, no icon is loaded for Select All.
			putValue(Action.NAME, "Select All");
			putValue(Action.SHORT_DESCRIPTION, "Select All");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
			putValue(Action.LONG_DESCRIPTION, "Select all text.");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		}

		/**
		 * Perform this when the user selects the menu item.
		 * 
		 * @param ae the callback from the interface.
		 */
		public void actionPerformed(ActionEvent ae) {
			Component c = owner.getInvoker();

			if (c instanceof JTextComponent) {
				JTextComponent edit = (JTextComponent) c;
				edit.selectAll();
			}
		}
	}
}
