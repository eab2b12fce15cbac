package org.calsalix.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.calsalix.bqutils.BQUser;
import org.calsalix.stubs.StandInServer;

/**
 * Drives the program as a user does: the stand-in server in this JVM, a main window, and the
 * dialogs it opens, found among the showing windows.
 */
public class Support {
	static StandInServer server;
	static File data;
	static int users = 0;

	public static synchronized void startServer() throws Exception {
		if (server == null) {
			data = Files.createTempDirectory("standin").toFile();
			StandInServer s = new StandInServer(data);
			s.start();
			server = s;
		}
	}

	static BQFrame frame() throws Exception {
		startServer();
		BQFrame[] frame = new BQFrame[1];
		edt(() -> {
			frame[0] = new BQFrame("CalsaLix");
			frame[0].setBounds(0, 0, 1000, 800);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	/** A main window logged in to a new, empty account; returns the account's folder. */
	static File newUser(BQFrame frame) throws Exception {
		String name = "user" + (++users) + System.nanoTime() % 100000;
		edt(() -> frame.getBQFileManager().createNewAccount(new BQUser(name, "secret".toCharArray())));
		return new File(new File(data, "users"), name);
	}

	static void edt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Waits for the condition, read on the event thread, where the windows change. */
	static void waitFor(Callable condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		boolean[] met = new boolean[1];
		while (true) {
			edt(() -> {
				try {
					met[0] = ((Boolean) condition.call()).booleanValue();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			if (met[0])
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(50);
		}
	}

	/** Waits for a showing dialog with the given text in it. */
	static Window dialog(String text) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			Window[] windows = Window.getWindows();
			for (int i = windows.length - 1; i >= 0 && found[0] == null; i--)
				if (windows[i] instanceof RootPaneContainer && windows[i].isShowing() && text(windows[i]).indexOf(text) >= 0)
					found[0] = windows[i];
			return found[0] != null;
		});
		return found[0];
	}

	/** All the text that a component and the components in it show. */
	static String text(Component c) {
		StringBuffer text = new StringBuffer();
		if (c instanceof JOptionPane)
			text.append(((JOptionPane) c).getMessage()).append('\n');
		if (c instanceof JLabel)
			text.append(((JLabel) c).getText()).append('\n');
		if (c instanceof AbstractButton)
			text.append(((AbstractButton) c).getText()).append('\n');
		if (c instanceof JTextComponent)
			text.append(((JTextComponent) c).getText()).append('\n');
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				text.append(text(children[i]));
		}
		return text.toString();
	}

	static Component find(Component c, Class type, int index) {
		int[] count = { index };
		return find(c, type, count);
	}

	private static Component find(Component c, Class type, int[] count) {
		if (type.isInstance(c) && c.isShowing() && count[0]-- == 0)
			return c;
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				Component found = find(children[i], type, count);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks the button with the given text; the click runs later, as it may open a modal dialog. */
	static void click(Component c, String text) throws Exception {
		AbstractButton[] button = new AbstractButton[1];
		waitFor(() -> {
			for (int i = 0; (button[0] = (AbstractButton) find(c, AbstractButton.class, i)) != null; i++)
				if (text.equals(button[0].getText()))
					return Boolean.TRUE;
			return Boolean.FALSE;
		});
		later(() -> button[0].doClick());
	}

	/** Answers a dialog with the given text by pressing its button. */
	static void answer(String text, String button) throws Exception {
		Window dialog = dialog(text);
		click(dialog, button);
		waitFor(() -> !dialog.isShowing());
	}

	static void type(Component c, int index, String text) throws Exception {
		JTextComponent field = (JTextComponent) find(c, JTextComponent.class, index);
		edt(() -> field.setText(text));
	}

	static void select(Component c, int index, Object item) throws Exception {
		JComboBox box = (JComboBox) find(c, JComboBox.class, index);
		edt(() -> box.setSelectedItem(item));
	}

	static void closeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
