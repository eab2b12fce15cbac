package com.lorvetec.swingtools;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class is an extension of JPanel, using TableLayout as its fixed layout. The default TableLayout gap
 * values are 0.
 */
public class TablePane extends JPanel {
	public final static float RIGHT = 1.0f;
	public final static float LEFT = 0.0f;
	public final static float CENTER_X = 0.5f;
	public final static float TOP = 0.0f;
	public final static float BOTTOM = 1.0f;
	/**
	 * Slightly off 0.5 so it compares unequal to CENTER_X; the alignment methods use == to tell
	 * the axis. TOP equals LEFT and BOTTOM equals RIGHT.
	 */
	public final static float CENTER_Y = 0.500001f;
	private TableLayout myLayout = null;
	private float defaultAlignmentX = CENTER_X;
	private float defaultAlignmentY = CENTER_Y;

	/**
	 * Constructs an empty JPanel and uses a double buffer by default. The default layout manager in use is
	 * TableLayout. Horizontal and vertical gaps are set to 0.
	 */
	public TablePane() {
		this(0, 0, true);
	}

	/**
	 * Constructs an empty JPanel and uses a double buffer by default. The default layout manager in use is
	 * TableLayout.
	 * 
	 * @param hgap horizontal gap of TableLayout.
	 * @param vgap vertical gap of TableLayout.
	 */
	public TablePane(int hgap, int vgap) {
		this(hgap, vgap, true);
	}

	/**
	 * Constructs an empty JPanel with a layout manager of TableLayout and the specified buffering strategy.
	 * 
	 * @param isDoubleBuffered, true if the components of this panel should be double buffered.
	 */
	public TablePane(boolean isDoubleBuffered) {
		this(0, 0, isDoubleBuffered);
	}

	/**
	 * Constructs an empty JPanel with a layout manager of TableLayout and the specified buffering strategy.
	 * 
	 * @param isDoubleBuffered, true if the components of this panel should be double buffered.
	 * @param hgap horizontal gap of TableLayout.
	 * @param vgap vertical gap of TableLayout.
	 */
	public TablePane(int hgap, int vgap, boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		myLayout = new TableLayout(hgap, vgap);
		// setLayout is overridden to do nothing, so the layout has to be installed through super.
		super.setLayout(myLayout);
		// TableLayout uses the panel's own alignment to place the table in extra space: centred
		// across, at the top.
		setAlignmentX(CENTER_X);
		setAlignmentY(TOP);
	}

	/**
	 * Gets the horizontal gap of TableLayout.
	 * 
	 * @return TableLayout hgap >= 0.
	 */
	public int getHgap() {
		return myLayout.getHgap();
	}

	/**
	 * Sets the horizontal gap of TableLayout.
	 * 
	 * @param hgap TableLayout hgap >= 0.
	 */
	public void setHgap(int hgap) {
		myLayout.setHgap(hgap);
	}

	/**
	 * Gets the vertical gap of TableLayout.
	 * 
	 * @return TableLayout vgap >= 0.
	 */
	public int getVgap() {
		return myLayout.getVgap();
	}

	/**
	 * Sets the vertical gap of TableLayout.
	 * 
	 * @param vgap TableLayout vgap >= 0.
	 */
	public void setVgap(int vgap) {
		myLayout.setVgap(vgap);
	}

	/**
	 * Set the default alignment for all components added in the future to this TablePane. The defaults are
	 * CENTER_X and CENTER_Y. Accepted values are the constants LEFT, RIGHT, CENTER_X (setting the horizontal
	 * default) and CENTER_Y (setting the vertical default); other values are ignored.
	 * 
	 * @param align the default alignment for new components added
	 */
	public void setDefaultAlignment(float align) {
		// 0f and 1f match LEFT or RIGHT first, so they always set the horizontal default; only
		// CENTER_Y reaches the vertical one.
		if (align == RIGHT || align == LEFT || align == CENTER_X)
			defaultAlignmentX = align;
		else if (align == LEFT || align == RIGHT || align == CENTER_Y)
			defaultAlignmentY = align;
	}

	/**
	 * Set the default alignment for all components added in the future to this TablePane. Horizontal and
	 * vertical alignment can be chosen independently. Values outside [0f..1f] (inclusive) are ignored.
	 */
	public void setDefaultAlignment(float horizontal, float vertical) {
		if (horizontal >= 0f && horizontal <= 1f)
			defaultAlignmentX = horizontal;

		if (vertical >= 0f && vertical <= 1f)
			defaultAlignmentY = vertical;
	}

	/**
	 * Causes the TableLayout to add another row. The rest of the current row is filled with blank
	 * components first.
	 */
	public void addRow() {
		myLayout.addRow(this);
	}

	/**
	 * Add a component to the next position in the table. It is placed in the current row. If the Component
	 * is a JComponent, the alignX and alignY values of the component are set to the default.
	 */
	public void addCell(Component component) {
		// Only JComponents get the defaults; other components keep their own alignment. A null
		// component becomes a blank cell.
		if (component instanceof JComponent) {
			JComponent jcomp = (JComponent) component;
			jcomp.setAlignmentX(defaultAlignmentX);
			jcomp.setAlignmentY(defaultAlignmentY);
		}
		myLayout.add(this, component);
	}

	/**
	 * Adds a Component to the layout, specifying one of the Component's alignments. LEFT, RIGHT and CENTER_X
	 * set the horizontal alignment, CENTER_Y sets the vertical alignment; the other alignment uses the
	 * default. Any other value sets both alignments to the defaults.
	 * 
	 * @param component the component to add
	 * @param alignment the x or y alignment for component
	 */
	public void addCell(Component component, float alignment) {
		if (component instanceof JComponent) {
			JComponent jcomp = (JComponent) component;
			// As in setDefaultAlignment, 0f and 1f are read as horizontal, so TOP and BOTTOM
			// cannot be given here.
			if (alignment == RIGHT || alignment == LEFT || alignment == CENTER_X) {
				jcomp.setAlignmentX(alignment);
				jcomp.setAlignmentY(defaultAlignmentY);
			} else if (alignment == LEFT || alignment == RIGHT || alignment == CENTER_Y) {
				jcomp.setAlignmentY(alignment);
				jcomp.setAlignmentX(defaultAlignmentX);
			} else {
				jcomp.setAlignmentX(defaultAlignmentX);
				jcomp.setAlignmentY(defaultAlignmentY);
			}
		}
		myLayout.add(this, component);
	}

	/**
	 * Adds a Component to the layout, specifying the Component's alignment. Acceptable values are: LEFT,
	 * RIGHT, BOTTOM, TOP, CENTER_Y, CENTER_X, and alignments that are from 0f..1f (inclusive).
	 * 
	 * @param component the component to add
	 * @param horizontalAlign the x alignment for component
	 * @param verticalAlign the y alignment for component
	 */
	public void addCell(Component component, float horizontalAlign, float verticalAlign) {
		if (component instanceof JComponent) {
			JComponent jcomp = (JComponent) component;
			jcomp.setAlignmentX(horizontalAlign);
			jcomp.setAlignmentY(verticalAlign);
		}
		myLayout.add(this, component);
	}

	/**
	 * Adds an invisible spacer component, useful to "balloon" the table to a large size.
	 */
	public void addSpacer() {
		myLayout.addBlank(this);
	}

	/**
	 * Adds an invisible spacer component, useful to "balloon" the table to a large size.
	 */
	public void addSpacer(int width, int height) {
		myLayout.addBlank(this, width, height);
	}

	/**
	 * Remove all components...and set the rows and columns back to 0.
	 */
	public void removeAll() {
		// With rows at 0, the next addCell starts a fresh first row.
		super.removeAll();
		myLayout.setColumns(0);
		myLayout.setRows(0);
	}

	/**
	 * Ignored; the layout is always TableLayout.
	 */
	public void setLayout(LayoutManager mgr) {}
}
