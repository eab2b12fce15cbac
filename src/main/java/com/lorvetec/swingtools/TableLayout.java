package com.lorvetec.swingtools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A simple, table-based layout manager (see TablePane for a Swing panel using it). This LayoutManager uses
 * a system of rows and columns in which cells containing the contents of those cells are placed. It is
 * similar to the java.awt.GridLayout, but different in that the individual table cells may differ in size,
 * and may be left empty. Each column is as wide as its widest component and each row as tall as its
 * tallest component.
 */
public class TableLayout implements LayoutManager, Serializable {
	/**
	 * Each column gets hgap on both sides, so neighbours sit 2*hgap apart. vgap works the same way
	 * for rows.
	 */
	private int hgap = 0;
	private int vgap = 0;
	private int rows = 0;
	private int cols = 0;
	/**
	 * Cells filled so far in the current row by add(); addRow() resets it.
	 */
	private int colCount = 0;

	/**
	 * Creates a TableLayout with the default height and width glues (0 each).
	 */
	public TableLayout() {
		this(0, 0);
	}

	/**
	 * Sets up the TableLayout with the given height and width glues. Negative values are treated as 0.
	 * 
	 * @param hgap the width of the spacers between columns
	 * @param vgap the width of the spacers between rows
	 */
	public TableLayout(int hgap, int vgap) {
		if (hgap < 0)
			hgap = 0;

		if (vgap < 0)
			vgap = 0;

		this.hgap = hgap;
		this.vgap = vgap;
	}

	/**
	 * Returns the width of the horizontal spacers.
	 * 
	 * @return width of the horizontal gaps
	 */
	public int getHgap() {
		return hgap;
	}

	/**
	 * Sets the width of the horizontal spacers.
	 * 
	 * @param hgap width of the horizontal gaps
	 */
	public void setHgap(int hgap) {
		if (hgap < 0)
			hgap = 0;

		this.hgap = hgap;
	}

	/**
	 * Returns the width of the vertical spacers.
	 * 
	 * @return width of the vertical gaps
	 */
	public int getVgap() {
		return vgap;
	}

	/**
	 * Sets the width of the vertical spacers.
	 * 
	 * @param vgap width of the vertical gaps
	 */
	public void setVgap(int vgap) {
		if (vgap < 0)
			vgap = 0;

		this.vgap = vgap;
	}

	/**
	 * Placement follows add order only: component i goes to row i / cols, column i % cols. The
	 * name is ignored.
	 */
	public void addLayoutComponent(String name, Component comp) {}

	/**
	 * BUG: This method should remove the component from the table as well, but doesn't.
	 */
	public void removeLayoutComponent(Component comp) {}

	/**
	 * Finds the preferredSize for the Container. This uses the widths of the components in the table to find
	 * a preferredSize for the table columns; similarly, it finds a preferredSize for the height of the
	 * table's rows.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		// The tree lock keeps the component list from changing while it is read.
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = insets.left + insets.right;
			int ncomponents = parent.getComponentCount();

			// Grow the row count until all components fit.
			for (; ncomponents > rows * Math.max(cols, 1); rows++)
				;

			for (int column = 0; column < cols; column++) // for each column...
			{
				int widest = 0;

				for (int cell = column; cell < ncomponents; cell += cols) {
					if (cell < ncomponents) {
						Component comp = parent.getComponent(cell);
						int wide = comp.getPreferredSize().width;
						if (wide > widest) // save wide comps
						widest = wide;
					}
				}

				// With widths 50 and 30 and hgap 5, the width is 50+10 + 30+10 + 10 = 110 plus
				// insets.
				width += widest + hgap * 2; // Add widest component & spacers to total
			}

			width += hgap * 2;

			int height = insets.top + insets.bottom;

			for (int row = 0; row < rows; row++) // for each row...
			{
				int tallest = 0;

				for (int cell = row * cols; cell < (row + 1) * cols; cell++) {
					if (cell < ncomponents) {
						Component comp = parent.getComponent(cell);
						int high = comp.getPreferredSize().height;
						if (high > tallest) // check for taller cols
						tallest = high;
					}
				}

				height += tallest + vgap * 2; // add tallest and glues to total
			}

			height += vgap * 2;

			return new Dimension(width, height);
		}
	}

	/**
	 * returns the MINIMUM *usable* size. It does not (and cannot) shrink components. What it does do is
	 * return a size which shows components of their minimum height and width values. It will return a width
	 * which is the widest component of each column, added to the column glue and borders.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = insets.left + insets.right;
			int ncomponents = parent.getComponentCount();

			// Grow the row count until all components fit.
			for (; ncomponents > rows * Math.max(cols, 1); rows++)
				;

			for (int column = 0; column < cols; column++) // for each column...
			{
				int widest = 0;

				for (int cell = column; cell < ncomponents; cell += cols) {
					if (cell < ncomponents) {
						Component comp = parent.getComponent(cell);
						int wide = comp.getMinimumSize().width;
						if (wide > widest) // store wide comps
						widest = wide;
					}
				}

				width += widest + hgap * 2; // Add to total
			}

			width += hgap * 2;

			int height = insets.top + insets.bottom;

			for (int row = 0; row < rows; row++) // for each row...
			{
				int tallest = 0;

				for (int cell = row * cols; cell < (row + 1) * cols; cell++) {
					if (cell < ncomponents) {
						Component comp = parent.getComponent(cell);
						int high = comp.getMinimumSize().height;
						if (high > tallest) // check for taller cols
						tallest = high;
					}
				}

				height += tallest + vgap * 2; // add tallest to total
			}

			height += vgap * 2;

			return new Dimension(width, height);
		}
	}

	/**
	 * Lays out the components of the Container in their table cells at their preferred sizes.
	 */
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();

			// A table with components gets at least 1x1, so the cell += cols step below never
			// stays at zero.
			if (ncomponents > 0 && cols == 0)
				cols = 1;

			if (ncomponents > 0 && rows == 0)
				rows = 1;

			// Rows grow until every component has a cell: 7 components in 3 columns give 3 rows.
			for (; ncomponents > rows * cols; rows++)
				;

			// Initial List size setting
			int[] columnWidth = new int[cols];
			int[] rowHeight = new int[rows];

			// Track max height and width of each component in
			// each of the columns and rows
			for (int column = 0; column < columnWidth.length; column++) // run through the columns
			{
				int widest = 0;

				for (int cell = column; cell < ncomponents; cell += cols) // check each component
				{
					Component comp = parent.getComponent(cell);
					int wide = comp.getPreferredSize().width;
					if (wide > widest) // cache the widest
					widest = wide;
				}

				columnWidth[column] = widest; // set this columns' width
			}

			for (int row = 0; row < rowHeight.length; row++) // run through the rows
			{
				int tallest = 0;

				for (int cell = row * cols; cell < (row + 1) * cols; cell++) // check all comps
				{
					if (cell < ncomponents) {
						Component comp = parent.getComponent(cell);
						int high = comp.getPreferredSize().height;
						if (high > tallest)
							tallest = high;
					}
				}

				rowHeight[row] = tallest; // set this row's tallest
			}

			// Cells are created row by row, so tableCells[i] belongs to component i.
			Rectangle[] tableCells = new Rectangle[cols * rows];
			int cellNum = 0;
			int startY = 0; // Y coord of table's top edge
			int startX = 0; // X coord of table's left edge

			parent.getPreferredSize();
			Dimension neededSize = preferredLayoutSize(parent);
			// Spare height is split by the parent's alignment: height 300, needed 200 and
			// alignment 0.5 give startY 50. A parent that is too small anchors the table at the
			// top.
			startY = (int) ((parent.getHeight() - neededSize.height) * parent.getAlignmentY());
			if (startY < 0)
				startY = 0;

			startX = (int) ((parent.getWidth() - neededSize.width) * parent.getAlignmentX());
			if (startX < 0)
				startX = 0;

			// Note: all columns and rows share horizontal and vertical glue.
			int y = insets.top + startY + vgap;
			int r = 0;

			for (; r < rows; r++) // run through
			{ // the rows
				int x = insets.left + startX + hgap;
				int c = 0;

				for (; c < cols; c++) // run through the columns
				{
					int w = columnWidth[c];
					int h = rowHeight[r];

					tableCells[cellNum] = new Rectangle(x, y, w, h); // make the Rectangle/cell
					cellNum++;
					x += w + hgap * 2; // move to the next column
				}

				y += rowHeight[r] + vgap * 2; // move down to next row
			}

			for (int i = 0; i < ncomponents; i++) // set the bounds of each component
			{
				Component comp = parent.getComponent(i); // in its respective cell.
				Dimension size = comp.getPreferredSize();

				// Components keep their preferred size and are not stretched. Spare cell space is
				// split by the component's alignment: a cell 100 wide, a component 40 wide and
				// alignX 0.5 give an offset of 30. Oversized components overflow right and down.
				int difX = tableCells[i].width - size.width; // for differences
				int difY = tableCells[i].height - size.height; // between the cell and
				// the component

				if (difY < 0) // if content is too large...
				difY = 0; // align it to the cell's top

				if (difX < 0) // If still too large...
				difX = 0; // align it to the cell's left

				float alignX = comp.getAlignmentX();
				float alignY = comp.getAlignmentY();

				difX = (int) (difX * alignX);
				difY = (int) (difY * alignY);

				comp.setBounds(tableCells[i].x + difX, tableCells[i].y + difY, size.width, size.height);
			}
		}
	}

	/**
	 * Causes the TableLayout to add another row. The rest of the current row is filled with blank
	 * components first.
	 */
	public void addRow(Container parent) {
		// Pads the row so the next component starts a new row; with cols 0 nothing is padded.
		while (colCount < cols)
			addBlank(parent);

		rows++;
		colCount = 0;
	}

	/**
	 * Adds a component to the next cell of the current row. A first row is created if there is none, and a
	 * column is added (padding the other rows with blanks) if the current row is full. A null child adds a
	 * blank cell.
	 */
	public void add(Container parent, Component child) {
		if (rows < 1)
			addRow(parent);

		colCount++;

		// A row longer than every earlier row widens the whole table.
		if (colCount > cols)
			addColumn(parent);

		if (child == null)
			child = new Blank();

		parent.add(child);
	}

	/**
	 * PRIVATE. Used to add a column to the table, including all the blank components for its cells.
	 */
	private void addColumn(Container parent) {
		// A Blank goes at the end of each earlier row so later components shift and keep their
		// row-major index. The last row is skipped because the new child fills it. Rows
		// [a,b],[c,d] plus e become a,b,Blank,c,d,e.
		cols++;

		// iterate down the length of the table
		for (int i = cols - 1; i < cols * rows - cols; i += cols)
			parent.add(new Blank(), i);
	}

	/**
	 * Adds a blank component of size 0,0 to the next cell.
	 */
	public void addBlank(Container parent) {
		add(parent, new Blank());
	}

	/**
	 * Adds a blank component of the given size to the next cell.
	 * 
	 * @param width width of the blank.
	 * @param height height of the blank.
	 */
	public void addBlank(Container parent, int width, int height) {
		add(parent, new Blank(width, height));
	}

	/**
	 * Sets the number of columns to columns.
	 * 
	 * @param columns the new column count, if >= 0
	 */
	public void setColumns(int columns) {
		if (columns >= 0)
			cols = columns;
	}

	/**
	 * Sets the number of rows to rows.
	 * 
	 * @param rows the number of rows, if >= 0
	 */
	public void setRows(int rows) {
		if (rows >= 0)
			this.rows = rows;
	}

	public String toString() {
		return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + ",rows=" + rows + ",cols=" + cols
				+ "]";
	}

	/**
	 * An invisible component of fixed size used to pad table cells.
	 */
	public static class Blank extends Component {
		/**
		 * All three size getters return this same object, so min, preferred and max sizes are
		 * always equal.
		 */
		private Dimension size = null;

		/**
		 * The size of the component is set to 0,0, effectively hiding the component.
		 */
		public Blank() {
			size = new Dimension(0, 0);
		}

		/**
		 * The size of the component is set to Dimension (width, height)
		 * 
		 * @param width width.
		 * @param height height.
		 */
		public Blank(int width, int height) {
			size = new Dimension(width, height);
		}

		/**
		 * The size of the component is set to size
		 * 
		 * @param size the Dimension of the component
		 */
		public Blank(Dimension size) {
			this.size = size;
		}

		public Dimension getMinimumSize() {
			return size;
		}

		public Dimension getPreferredSize() {
			return size;
		}

		public Dimension getMaximumSize() {
			return size;
		}
	}
}
