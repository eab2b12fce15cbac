package com.lorvetec.swingtools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a title bar above its content. Clicking the title rolls the content up (hides it)
 * or down (shows it) again.
 */
public class EmbeddedRollUpPane extends JPanel {
	private JLabel titleLabel;
	private Component content = null;

	public EmbeddedRollUpPane(String title) {
		super(new BorderLayout());
		titleLabel = new JLabel(title);
		titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		titleLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (content != null)
					content.setVisible(!content.isVisible());
				revalidate();
			}
		});
		add(titleLabel, BorderLayout.NORTH);
	}

	/**
	 * Puts the component below the title, replacing any earlier content.
	 */
	public void setContentPane(Component c) {
		if (content != null)
			remove(content);
		content = c;
		add(content, BorderLayout.CENTER);
		revalidate();
	}
}
