package com.lorvetec.swingtools;

import java.awt.Component;
import java.awt.Container;

/** Utility methods for Swing objects. */
public class SwingTools {

	/** Recursively enable or disable Swing components. */
	public static void setEnabled(Component c, boolean enabled) {

		// Every Container is walked, so all descendants get the same state.
		c.setEnabled(enabled);
		if (c instanceof Container) {

			Container contain = (Container) c;
			Component[] comps = contain.getComponents();
			for (int i = 0; i < comps.length; i++)
				setEnabled(comps[i], enabled);

			return;
		}
	}
}
