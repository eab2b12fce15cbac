package com.lorvetec.swingtools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A LayoutManager that stacks the visible components of a container from top to bottom, each at
 * its preferred height. It keeps no state per container, so one instance can serve several.
 */
public class VerticalFlowLayout implements LayoutManager {
	private float alignX = 0.5f;
	private float alignY = 0.0f;
	private int vgap = 5;
	private int horizontalFill = 0;

	/**
	 * Components centred across, the stack at the top.
	 */
	public VerticalFlowLayout() {}

	/**
	 * @param alignX where the components sit across: 0 left, 0.5 centre, 1 right.
	 * @param alignY where the stack sits in the height: 0 top, 0.5 middle, 1 bottom.
	 */
	public VerticalFlowLayout(float alignX, float alignY) {
		setAlignment(alignX, alignY);
	}

	public void setAlignment(float alignX, float alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
	}

	/**
	 * Sets the gap between two components, and above the first and below the last.
	 */
	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	/**
	 * A non-zero value makes each component as wide as the container.
	 */
	public void setHorizontalFill(int horizontalFill) {
		this.horizontalFill = horizontalFill;
	}

	public void addLayoutComponent(String name, Component comp) {}

	public void removeLayoutComponent(Component comp) {}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			Dimension size = new Dimension(0, vgap);
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				if (comp.isVisible()) {
					Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
					size.width = Math.max(size.width, d.width);
					size.height += d.height + vgap;
				}
			}
			Insets insets = parent.getInsets();
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
			return size;
		}
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			int extra = height - (preferredLayoutSize(parent).height - insets.top - insets.bottom);
			int y = insets.top + vgap + (extra > 0 ? (int) (extra * alignY) : 0);
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				if (comp.isVisible()) {
					Dimension d = comp.getPreferredSize();
					int w = (horizontalFill != 0) ? width : Math.min(d.width, width);
					int x = insets.left + (int) ((width - w) * alignX);
					comp.setBounds(x, y, w, d.height);
					y += d.height + vgap;
				}
			}
		}
	}
}
