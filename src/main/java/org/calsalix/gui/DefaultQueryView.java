/*
 * Builds and runs the editing form for one Query: a numbered list of search lines, an entry box
 * that appends new lines, a roll-up pane of search settings, and a results area that previews one
 * line's output. The view observes the Query. Buttons, popup actions and settings change the Query
 * and call notifyObservers, and the change comes back through update, which repaints the lines or
 * refreshes their counts on the Swing event thread. Line data and result fetches run on daemon
 * threads through the frame's query manager, and a wait dialog covers the result fetch. initialize
 * must run first, because every handler uses myQuery, myFrame and the components it creates.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.EmbeddedRollUpPane;
import com.lorvetec.swingtools.MousePopup;
import com.lorvetec.swingtools.TablePane;
import com.lorvetec.swingtools.TextPopup;
import com.lorvetec.swingtools.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.calsalix.query.InvalidQueryLineException;
import org.calsalix.query.Query;
import org.calsalix.query.QueryLine;
import org.calsalix.query.QuerySubmitter;
import org.calsalix.query.QueryXmlConverter;

/** A Query Form - Edits a Query and a Query only - cannot Open other types of files.
  This View is responsible for manipulating the QueryLines and the SearchOptions */
public class DefaultQueryView extends QueryView implements ActionListener
{
	/**
	 * Alias for this, used inside the anonymous listeners and the nested action class where a bare
	 * this would mean the inner object.
	 */
	DefaultQueryView me = this;
	/**
	 * Owning frame; supplies the query and program managers, error display and enabling updates,
	 * so most handlers need it to be set.
	 */
	BQFrame myFrame = null;
	private JScrollPane myScrollPane = null;
	private JButton databaseHelpButton = null;

	// The QueryLines
	private TablePane queryLineTable = null;
	private TablePane addLineTable = null;
	/**
	 * Entry box for new search terms; it is never put in textAreaMap, so line-based popup actions
	 * cannot resolve a line from it.
	 */
	JTextArea addLineTextArea = null;
	private JButton searchButton = null;

	// The Options
	private EmbeddedRollUpPane rollUp = null;
	private TablePane controlPanel = null;
	private JLabel databaseLabel = null;
	/**
	 * Holds the names of the Query's formats. update replaces its model when the format set
	 * changes.
	 */
	JComboBox formatSelection = null;
	private JComboBox numItemsToDisplay = null;

		// The combiners
	private JLabel combineLabel = new JLabel("Combine all lines using: ");
	private JComboBox booleanOpCombo = null;
	private JButton combineButton = new JButton("Combine Lines");

		// The automation functionality
	private JLabel settingsLabel = new JLabel("Settings for Automated Searching: ");
	private JButton settingsButton = new JButton("Automate Search");

	// Preview Results
	private JButton clearResultsButton = null;
	private JButton editResultsButton = null;
	private JButton saveResultsButton = null;

	JPanel resultsPanel = null;
	private JButton nextSetButton = null;
	/**
	 * Component in the centre of resultsPanel; replaced on every preview and reset with a fresh
	 * empty TextDataView.
	 */
	View resultsPreview = null;

	// Setting the Searching Style
	private JDialog settingsDialog = null;

	// The Popup
	HashMap buttonMap = new HashMap();
	/**
	 * Maps each displayed line's text area to its line number; rebuilt by paintQueryLines and read
	 * by the focus listener and the popup actions.
	 */
	HashMap textAreaMap = new HashMap();
	/**
	 * Maps line number to the label showing that line's returned count, so displayQueryLineData
	 * can update counts without repainting.
	 */
	private HashMap labelMap = new HashMap();
	/**
	 * Shared context menu attached to every text area; getInvoker tells the handlers which area
	 * opened it.
	 */
	MousePopup popup = null;
	JMenu toolsMenu = null;
	private BuildingViewAction insertLineBefore;
	private BuildingViewAction insertLineAfter;
	private BuildingViewAction deleteLine;
	private BuildingViewAction previewLine;


	// Column Widths
	private int column2Width = 45;
	/**
	 * Spacer widths that fix the four column widths of the line table; col1Width and col3Width
	 * also pad the entry row.
	 */
	private int col1Width = 35;
	private int col2Width = 45;
	private int col3Width = 50;
	private int col4Width = 80;


	/**
	 * Set by previewQueryLine and read by dismissDialog from the results thread, so a completed
	 * fetch can end the wait.
	 */
	WaitDialog waitDialog = null;

	/**
	 * When true a new line is previewed at once; when false only line data is fetched and the
	 * button reads "Add Terms".
	 */
	private boolean alwaysGetResults = true;

	// ACTION HANDLERS
		// For the View Results button for each QueryLine
	private ActionListener previewButtonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			// buttonMap links each "View Results" button to its line. The start index is reset to
			// 1 first, so the preview shows the first page.
			int lineNum = ((Integer)buttonMap.get(event.getSource())).intValue();
			resetNumItemsToDisplay();
			previewQueryLine(lineNum);
		}
	};
		// For the field selector
	private ActionListener fieldListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			// Appends the code of the chosen field name to the text area that opened the popup, so
			// users can build field-qualified terms.
			JMenuItem fieldItem = (JMenuItem)event.getSource();
			String field = fieldItem.getText();
			String fieldCode = myQuery.getFieldCode(field);
			JTextArea textArea = (JTextArea)popup.getInvoker();
			textArea.setText(textArea.getText() + fieldCode);
		}
	};

	private Action traverseFocusAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			// Bound to Tab and, on line areas, to Enter, so these keys move focus instead of
			// inserting characters. Leaving a line area then fires focusLostListener.
			JComponent c = (JComponent)event.getSource();
			c.transferFocus();
		}
	};
		// For the Text Areas (for update needed)
	private FocusListener focusLostListener = new FocusAdapter()
	{
		public void focusLost(FocusEvent event)
		{
			try
			{
				// A source missing from the map unboxes null and throws. The catch then returns
				// before anything is marked modified.
				int lineNum = ((Integer)textAreaMap.get(event.getSource())).intValue();
				QueryLine ql = myQuery.getQueryLine(lineNum);
				if(ql != null)
					ql.setUpdateNeeded(true);
			}
			catch(Exception ex)
			{
				return;
			}

			// Line data is refreshed only when every line parses; -1 means no invalid line was
			// found.
			if(findInvalidQueryLines() < 0)
			{
				getQueryData();
			}
			setModified(true);
		}
	};

	private Action searchAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			// Bound to Enter in the entry box, so pressing Enter submits the terms like the Search
			// button.
			searchButtonPushed();
		}
	};

	/** Initialize is run as soon as the Query object is parsed into a
	  QueryFrame */
	public void initialize(Query query, BQFrame gui)
	{
		// myQuery must be set before createPopupMenu and createNumReturnedArray run, since both
		// read it.
		myQuery = query;
		myFrame = gui;
		super.setFileName(myQuery.getName());
		super.setFilePath(myQuery.getQueryDescriptor().getFilePath());

		// Hidden while the component tree is built and shown again by centerView at the end.
		me.setVisible(false);
		me.setLayout(new BorderLayout());

		// Registers for Query changes. From here on, notifyObservers calls elsewhere reach update.
		myQuery.addObserver(this);

		// Set up the popup
		popup = createPopupMenu();
		// The Tools menu is disabled for the entry box because its actions look the invoker up in
		// textAreaMap, which has no entry for that box.
		popup.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				if(popup.getInvoker() == addLineTextArea)
					toolsMenu.setEnabled(false);
				else
					toolsMenu.setEnabled(true);

				toolsMenu.setSelected(false);
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}
			public void popupMenuCanceled(PopupMenuEvent e){}
		});

		VerticalFlowLayout vfLayout = new VerticalFlowLayout();
		vfLayout.setAlignment(0f, 0f);
		vfLayout.setHorizontalFill(20020215);
		JPanel mainPane = new JPanel(vfLayout);

		// The database name is fixed at build time; only the lines, format and counts are
		// refreshed later.
		databaseLabel = new JLabel("<html><font size = \"+1\"> " + myQuery.getDatabase() + " </font></html>");
		databaseLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		databaseHelpButton = new JButton("Database Help");
		databaseHelpButton.addActionListener(this);
		TablePane databaseLabelTable = new TablePane(5, 2);
		databaseLabelTable.setAlignmentX(LEFT_ALIGNMENT);
		databaseLabelTable.addRow();
		databaseLabelTable.addCell(new JLabel("<html><font size = \"+1\"> Database: </font></html>"));
		databaseLabelTable.addCell(databaseLabel);
		databaseLabelTable.addSpacer(30, 0);
		databaseLabelTable.addCell(databaseHelpButton);
		mainPane.add(databaseLabelTable);

		// A - The table of QueryLines
		queryLineTable = new TablePane(5, 4);
		queryLineTable.setAlignmentX(LEFT_ALIGNMENT);
		mainPane.add(queryLineTable);
		// Entry row: a spacer the width of the number column, then the text area, then a gap and
		// the Search button, so the row lines up with the table above.
		addLineTable = new TablePane(5, 2);
		addLineTable.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "   Enter search terms:"));
		addLineTable.setAlignmentX(LEFT_ALIGNMENT);
		addLineTable.addRow();
		addLineTable.addSpacer(col1Width, 0);
		addLineTextArea = new JTextArea(1, column2Width);
		addLineTextArea.setLineWrap(true);
		addLineTextArea.setWrapStyleWord(true);
		// Enter here runs searchAction instead of inserting a newline, making the box a one-line
		// submit field.
		// A keymap of its own: the one it starts with is shared by every JTextArea.
		addLineTextArea.setKeymap(JTextComponent.addKeymap(null, addLineTextArea.getKeymap()));
		addLineTextArea.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), traverseFocusAction);
		addLineTextArea.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), searchAction);
		addLineTextArea.addMouseListener(popup);
		addLineTable.addCell(addLineTextArea);
		addLineTable.addSpacer(col3Width, 0);
		searchButton = new JButton("Search");
		searchButton.addActionListener(this);
		addLineTable.addCell(searchButton);
		mainPane.add(addLineTable);

		// B - Adjust Settings
		rollUp = new EmbeddedRollUpPane("<html><b>&nbsp;Adjust Search Settings " + "</b></html>"); 
		controlPanel = new TablePane(12, 4);
		controlPanel.setAlignmentX(LEFT_ALIGNMENT);
		controlPanel.addRow();
		controlPanel.addCell(
			new JLabel("View results every time we add new terms?"),
			0.0F);
		JPanel yesNoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JRadioButton yesButton = new JRadioButton("Yes");
		JRadioButton noButton = new JRadioButton("No");
		ButtonGroup group = new ButtonGroup();
		group.add(yesButton);
		yesNoPanel.add(yesButton);
		group.add(noButton);
		yesNoPanel.add(noButton);
		controlPanel.addCell(yesNoPanel, 0.0F);
		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setAlwaysGetResults(true);
			}
		});
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setAlwaysGetResults(false);
			}
		});
		// Matches the radio buttons to the current flag without calling setAlwaysGetResults, so
		// the button text is left unchanged.
		if (alwaysGetResults)
			group.setSelected(yesButton.getModel(), true);
		else
			group.setSelected(noButton.getModel(), true);
		controlPanel.addRow();
		controlPanel.addCell(
			new JLabel("Current Format:"),
			0.0F);
																										// The selection is set before the listener is added,
																										// so building the combo does not trigger
																										// formatChanged.
																										formatSelection = new JComboBox(myQuery.getAllFormats().keySet().toArray());
																										String currentFormat = myQuery.getCurrentFormat();
																										formatSelection.setSelectedItem(currentFormat);
																										formatSelection.addActionListener(this);
																										controlPanel.addCell(formatSelection, 0.0F);
		controlPanel.addRow();
		controlPanel.addCell(
			new JLabel("# of Items to Display:"),
			0.0F);
		// Start must be 1 before the display-count combo is filled, since
		// setNumItemsToDisplayComboBox works out the count from start and end.
		myQuery.setStartDisplayNum(1);
																										numItemsToDisplay = new JComboBox(createNumReturnedArray());
																										numItemsToDisplay.setMaximumRowCount(9);
																										setNumItemsToDisplayComboBox();
																										controlPanel.addCell(numItemsToDisplay, 0.0F);
		controlPanel.addRow();
		controlPanel.addCell(combineLabel, 0.0F);
		booleanOpCombo = new JComboBox(Query.getBooleanOperators());
		controlPanel.addCell(booleanOpCombo, 0.0F);
		combineButton.addActionListener(this);
		controlPanel.addCell(combineButton, 0.0F);
		controlPanel.addRow();
		controlPanel.addCell(settingsLabel, 0.0F);
		controlPanel.addSpacer();
		settingsButton.addActionListener(this);
		controlPanel.addCell(settingsButton);
		// Gives the combine and automate buttons equal width in their column.
		combineButton.setPreferredSize(settingsButton.getPreferredSize());
		rollUp.setContentPane(controlPanel);
		mainPane.add(rollUp);

		// C - Preview the results
		JPanel resultsTitlePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
																										clearResultsButton = new JButton("Clear Results");
																										clearResultsButton.addActionListener(this);
																										resultsTitlePanel.add(clearResultsButton);
																										editResultsButton = new JButton("Edit Results");
																										editResultsButton.addActionListener(this);
																										resultsTitlePanel.add(editResultsButton);
																										saveResultsButton = new JButton("Save Results");
																										saveResultsButton.addActionListener(this);
																										resultsTitlePanel.add(saveResultsButton); 
		resultsPanel = new JPanel(new BorderLayout());
		resultsPanel.setBorder(
			new TitledBorder(
				BorderFactory.createEtchedBorder(),
				"   Results:"));
		resultsPanel.add(resultsTitlePanel, BorderLayout.NORTH);
		JPanel nextSetPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
																										nextSetButton = new JButton("View Next Set");
																										nextSetButton.addActionListener(this);
																										nextSetPanel.add(nextSetButton);
		resultsPanel.add(nextSetPanel, BorderLayout.SOUTH);

		// Needs the four results buttons to exist already, because it disables them.
		resetPreview();

		JPanel insideScroll = new JPanel(new BorderLayout());
		insideScroll.add(mainPane, BorderLayout.NORTH);
		insideScroll.add(resultsPanel, BorderLayout.CENTER);
		me.add(insideScroll, BorderLayout.CENTER);
		// Marks every loaded line as needing an update so the first data fetch recomputes them
		// all.
		for(int i=1; i<=myQuery.size(); i++)
			myQuery.getQueryLine(i).setUpdateNeeded(true);
		paintQueryLines();
		// Data is fetched only for a non-empty query whose lines all parse.
		if(findInvalidQueryLines() < 0 && myQuery.size() > 0)
			getQueryData();
		// Building the view is not a user edit, so the modified flag is cleared after setup.
		me.setModified(false);
		me.centerView();

		// Deferred to the event queue so focus is requested after the current layout work has been
		// handled.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				addLineTextArea.requestFocus();
			}
		});
	}

	/** Builds the choices for the number of items to display, limited by
	  the maximum the query can display */
	private String[] createNumReturnedArray()
	{
		// The options form an ascending list. Scanning from the top, the first value that fits
		// sets the array size, and every lower value then fits too. Example: max 75 gives the
		// first fit at 50 (index 5) and the result {"1","2","5","10","20","50"}. A max below 1
		// matches nothing and the result is null.
		int maxNumDisplayable = myQuery.getMaxNumDisplayable();
		String[] possibilites = {"1", "2", "5", "10", "20", "50", "100", "500", "1000"};
		String[] numReturnedArray = null;
		for(int i=(possibilites.length - 1); i>=0; i--)
		{
			int aNumber = Integer.parseInt(possibilites[i]);
			if(maxNumDisplayable >= aNumber)
			{
				if(numReturnedArray == null)
					numReturnedArray = new String[i + 1];
				numReturnedArray[i] = possibilites[i];
			}
		}
		return(numReturnedArray);
	}

	private void setNumItemsToDisplayComboBox()
	{
		// The listener is detached so that item changes and setSelectedItem below do not call
		// numItemsToDisplayChanged while the combo is rebuilt.
		numItemsToDisplay.removeActionListener(this);

		String[] newChoices = createNumReturnedArray();
		// The choices are always a prefix of the same fixed list, so an equal length means the
		// items are identical and no rebuild is needed.
		if(newChoices.length != numItemsToDisplay.getItemCount())
		{
			numItemsToDisplay.removeAllItems();
			for(int i=0; i<newChoices.length; i++)
				numItemsToDisplay.addItem(newChoices[i]);
		}
		// Current page size. Example: start 11 and end 30 give 30 - 10 = 20.
		int numToDisplay = ((myQuery.getEndDisplayNum() - (myQuery.getStartDisplayNum() - 1)));
		String choice = "1";
		// Picks the largest allowed choice not above the current size, or "1" if none fits.
		// Example: size 20 with choices up to 10 selects "10".
		for(int i=newChoices.length - 1; i>=0; i--)
			if(numToDisplay >= Integer.parseInt(newChoices[i]))
			{
				choice = newChoices[i];
				numItemsToDisplay.setSelectedItem(newChoices[i]);
				break;
			}
		// End is recomputed from the chosen size. Example: choice 10 with start 11 gives end 20.
		myQuery.setEndDisplayNum(Integer.parseInt(choice) + (myQuery.getStartDisplayNum() - 1));

		numItemsToDisplay.addActionListener(this);
	}

	/**
	 * A real edit closes any open settings dialog and stamps the descriptor's last-modified date.
	 * The frame always re-evaluates its enabled actions.
	 */
	public void setModified(boolean mod)
	{
		super.setModified(mod);
		if(mod)
		{
			if(settingsDialog != null)
			{
				settingsDialog.hide();
				settingsDialog.dispose();
			}
			myQuery.getQueryDescriptor().setLastModified(new Date());
		}
		myFrame.setEnabling();
	}

	public void close()
	{
		if(settingsDialog != null)
		{
			settingsDialog.hide();
			settingsDialog.dispose();
		}
	}

	// GETTERS/SETTERS

	public boolean getAlwaysGetResults() {
		return (alwaysGetResults);
	}

	/**
	 * Also switches the main button label so it shows whether pressing it will preview results.
	 */
	public void setAlwaysGetResults(boolean getResults) {
		this.alwaysGetResults = getResults;
		if (alwaysGetResults)
			searchButton.setText("Search");
		else
			searchButton.setText("Add Terms");
		searchButton.revalidate();
	}

	/**
	 * Disables the buttons that act on results, since the new preview is empty.
	 */
	private void resetPreview()
	{
		resultsPanel.setVisible(false);
		if(resultsPreview != null)
		{
			resultsPanel.remove(resultsPreview);
		}

		clearResultsButton.setEnabled(false);
		editResultsButton.setEnabled(false);
		saveResultsButton.setEnabled(false);
		nextSetButton.setEnabled(false);

		// A new empty TextDataView takes the centre slot. The edit and save handlers depend on
		// this after they hand the old preview to the frame.
		resultsPreview = new TextDataView();
		resultsPanel.add(resultsPreview, BorderLayout.CENTER);
		resultsPanel.setVisible(true);
	}

	// OVERRIDDEN METHODS FROM VIEW

	public void update(final Observable theQuery, final Object thingChanged)
	{
		// Observer calls can arrive from any thread, so all component work is posted to the event
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Only the Query bound in initialize is accepted; any other observable is reported
				// and ignored.
				if(theQuery != myQuery)
				{
					JOptionPane.showMessageDialog(null, "Invalid Query associated with this window!", "ERROR!", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				// The argument decides the refresh. The current format string re-selects it in the
				// combo, the format map rebuilds the combo's model, a QueryLine updates only the
				// counts, and anything else, such as the Query itself, repaints every line. A null
				// argument does nothing.
				if(thingChanged != null)
				{
					if(myQuery.getCurrentFormat().equals(thingChanged))
					{
						formatSelection.setSelectedItem(myQuery.getCurrentFormat());
						setModified(true);
					}
					else if(myQuery.getAllFormats().equals(thingChanged))
					{
						formatSelection.setModel(new DefaultComboBoxModel(myQuery.getAllFormats().keySet().toArray()));
						formatSelection.setSelectedItem(myQuery.getCurrentFormat());
						setModified(true);
					}
					else if(thingChanged instanceof QueryLine)
					{
						displayQueryLineData();
					}
					else
						paintQueryLines();
				}
			}
		});
	}

	/** Instantiates a the Query from the InputStream or simply reuses
	  the old query */
	public void displayContent(Object content) throws UnknownFileTypeException
	{
		// A stream is parsed as query XML and closed; any failure in parsing or closing becomes an
		// UnknownFileTypeException. An existing Query is used as it is.
		Query newQuery = null;
		if(content instanceof InputStream)
		{
			// Try to parse the InputStream into a Query
			try
			{
				newQuery = QueryXmlConverter.readQuery((InputStream)content);
				((InputStream)content).close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw(new UnknownFileTypeException("Error reading Query", ex));
			}
		}
		else if(content instanceof Query)
		{
			newQuery = (Query)content;
		}
		else
		{
			throw(new UnknownFileTypeException("File format not understood."));
		}
		if(newQuery != null)
		{
			// The frame is the top-level window only when that window is a BQFrame; otherwise
			// frame stays null.
			Container c = getTopLevelAncestor();
			BQFrame frame = null;
			if(c != null)
			{
				try
				{
					frame = (BQFrame)c;
				}
				catch(ClassCastException ex)
				{
					frame = null;
				}
			}
			// Rebuilds the whole view around the new query.
			this.initialize(newQuery, frame);
		}
	}

	/** Dumps what should be a complete XML representation of content to a stream */
	public void dumpContentToStream(OutputStream out) throws IOException
	{
		// Queries and QueryDescriptors can be written to XML
		QueryXmlConverter.writeQuery(myQuery, out);
	}

	/**
	 * Keeps the Query's name in step with the view's file name and counts the rename as a change.
	 */
	public void setFileName(String fileName) {
		super.setFileName(fileName);
		if (myQuery != null)
			myQuery.setName(fileName);
		setModified(true);
	}

	/**
	 * Keeps the descriptor's file path in step with the view and counts the change.
	 */
	public void setFilePath(String path) {
		super.setFilePath(path);
		if (myQuery != null)
			myQuery.getQueryDescriptor().setFilePath(path);
		setModified(true);
	}

	/**
	 * The query manager call runs on its own thread so the event thread is not held during the
	 * request.
	 */
	final void getQueryData()
	{
		Thread dataThread = new Thread(new Runnable()
		{
			public void run()
			{
				myFrame.getQueryManager().getQueryData(myQuery);
			}
		});
		// Daemon, so a request still running does not keep the program alive.
		dataThread.setDaemon(true);
		dataThread.start();
	}
			
	/**
	 * Preview order: reject a blank line, reject any unparsable line, set the submit line, replace
	 * the results view, fetch on a background thread, then show the wait dialog until the fetch
	 * ends or is canceled.
	 */
	final void previewQueryLine(int lineNum)
	{
		QueryLine ql = myQuery.getQueryLine(lineNum);
		String submitText = ql.getQueryText();
		if(submitText == null || submitText.equals(""))
		{
			myFrame.displayError(new InvalidQueryLineException("Cannot submit a blank line"));
			return;
		}
		// findInvalidQueryLines returns -1 or a line number of at least 1, so any positive value
		// names the first bad line.
		int badQueryLine = findInvalidQueryLines();
		if(badQueryLine > 0)
		{
			reportInvalidQueryLine(badQueryLine);
			return;
		}

																										try
																										{
																											// A line number the Query rejects ends the preview
																											// before any component is changed.
																											myQuery.setSubmitLine(lineNum);
																										}
																										catch(InvalidQueryLineException ex)
																										{
																											myFrame.displayError("Invalid line number: " + lineNum);
																											return;
																										}

		// The old preview is detached before the new one is added to the same centre slot.
		if(resultsPreview != null)
			resultsPanel.remove(resultsPreview);

		// Enables the Clear Results, Edit Results, Save Results and View Next Set buttons
		String extension = myQuery.getExtensionForFormat();
		// The results view type is chosen from the file extension of the query's current format.
		resultsPreview = myFrame.getProgramManager().getViewForExtension(extension);
		resultsPreview.setMyGUI(myFrame);

		resultsPanel.add(resultsPreview, BorderLayout.CENTER);
		// Errors are printed rather than passed on, so dismissDialog and centerView still run
		// after a failed fetch.
		Thread resultsThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					myFrame.getQueryManager().getQueryResults(myQuery, resultsPreview);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						dismissDialog();
					}
				});
				me.centerView();
			}
		});
		resultsThread.setDaemon(true);
		waitDialog = new WaitDialog(myFrame, "Please Wait", "Connecting to Server", 45);
		resultsThread.start();

		// Enabled once a fetch is under way. resetPreview disables them again.
		clearResultsButton.setEnabled(true);
		editResultsButton.setEnabled(true);
		saveResultsButton.setEnabled(true);
		nextSetButton.setEnabled(true);

		// The cancel check below runs after startOperation returns.
		waitDialog.startOperation();


		// Stop fetching and clear the preview if the user canceled the wait
																										if(waitDialog.wasOperationCanceled())
																										{
																											// On cancel the fetch thread is interrupted and the
																											// partial preview is replaced by an empty one.
																											resultsThread.interrupt();
																											resetPreview();
																										}

		waitDialog.hide();
		waitDialog.dispose();
	}

	/**
	 * Posted to the event thread by the results thread when the fetch ends, so it runs while the
	 * wait dialog is showing.
	 */
	final void dismissDialog()
	{
		if(waitDialog == null)
			return;
		waitDialog.operationComplete();
		waitDialog.hide();
	}

	/**
	 * Scrolls so the results area sits about mid-viewport, but only when the view is inside a
	 * JViewport and the move is large enough to matter.
	 */
	final void centerView()
	{
		me.setVisible(false);

		Thread centerViewThread = new Thread()
		{
			public void run()
			{
				// The scroll is posted to the event thread so it runs after the current layout
				// changes.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Reads the view's own parent, which is a JViewport only when the view
						// sits in a scroll pane.
						Container c = getParent();
						if(c instanceof JViewport)
						{
							JViewport myViewport = (JViewport)c;
							int rpY = (int)(resultsPanel.getLocation().getY());
							int viewportHeight = myViewport.getHeight();
							int viewHeight = me.getHeight();
							
							// Example: results at y=600 in a viewport 400 high give a new top of
							// 400. A negative result, or a view shorter than the viewport, scrolls
							// to the top.
							int newTopPosition = rpY - (viewportHeight/2);
							if(newTopPosition < 0 || viewHeight < viewportHeight)
								newTopPosition = 0;
							int oldTopPosition = (int)(myViewport.getViewPosition().getY());
							// Moves smaller than a tenth of the viewport height (40 pixels for a
							// 400-pixel viewport) are skipped to avoid small jumps.
							if(Math.abs(oldTopPosition - newTopPosition) < (viewportHeight/10))
							{
								me.setVisible(true);
								return;
							}
							Point destination = new Point(0, newTopPosition);
							myViewport.setViewPosition(destination);
						}
					}
				});
			}
		};
		centerViewThread.setDaemon(true);
		centerViewThread.setPriority(Thread.MIN_PRIORITY);
		centerViewThread.start();
		// Runs at once, while the scroll itself waits on the event queue.
		me.setVisible(true);
	}

	/**
	 * Rebuilds the line table from the Query each time. All rows and components are recreated, so
	 * every reference held in the maps is replaced.
	 */
	final void paintQueryLines()
	{
		me.setVisible(false);

		// The maps are cleared with the table because their keys are the components or numbers of
		// the old rows.
		queryLineTable.removeAll();
		textAreaMap.clear();
		labelMap.clear();
		buttonMap.clear();
		// The first row holds only spacers and sets the four column widths for all rows below.
		queryLineTable.addRow();
		queryLineTable.addSpacer(col1Width, 0);
		queryLineTable.addSpacer(col2Width, 0);
		queryLineTable.addSpacer(col3Width, 0);
		queryLineTable.addSpacer(col4Width, 0);
		queryLineTable.addRow();

		queryLineTable.addCell(new JLabel("#"));
		queryLineTable.addCell(new JLabel("Search History"), 0.0F);
		queryLineTable.addCell(new JLabel("<html>Number<br>returned</html>"));

		QueryLine[] lines = myQuery.getAllQueryLines();
		for(int i=0; i<lines.length; i++)
		{
			QueryLine ql = lines[i];
			queryLineTable.addRow();
			queryLineTable.addCell(new JLabel("" + ql.getLineNumber()));
			JTextArea column2 = new JTextArea(1, column2Width);
			column2.setLineWrap(true);
			column2.setWrapStyleWord(true);
			// The text area shares the line's Document, so typing changes the QueryLine directly
			// with no copy-back step.
			column2.setDocument(ql.getQueryLineDocument());
			column2.addMouseListener(popup);
			column2.addFocusListener(focusLostListener);
			column2.setKeymap(JTextComponent.addKeymap(null, column2.getKeymap()));
			column2.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), traverseFocusAction);
			column2.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), traverseFocusAction);
			// Both maps are keyed by line number. A line insert or delete therefore needs a
			// repaint so popup actions and counts find the right line.
			textAreaMap.put(column2, new Integer(ql.getLineNumber()));
			queryLineTable.addCell(column2, 0.0F);
			JLabel column3 = null;
			// A negative count means no count is known yet, shown as a blank.
			if(ql.getNumReturned() > -1)
				column3 = new JLabel("" + ql.getNumReturned());
			else
				column3 = new JLabel(" ");
			labelMap.put(new Integer(ql.getLineNumber()), column3);
			queryLineTable.addCell(column3);
			JButton column4 = new JButton("View Results");
			column4.addActionListener(previewButtonListener);
			buttonMap.put(column4, new Integer(ql.getLineNumber()));
			queryLineTable.addCell(column4);
		}
		// Automation needs at least one line, and combining needs at least two.
		if(myQuery.size() > 0)
		{
			settingsLabel.setEnabled(true);
			settingsButton.setEnabled(true);
		}
		else
		{
			settingsLabel.setEnabled(false);
			settingsButton.setEnabled(false);
		}
		if(myQuery.size() > 1)
		{
			combineLabel.setEnabled(true);
			booleanOpCombo.setEnabled(true);
			combineButton.setEnabled(true);
		}
		else
		{
			combineLabel.setEnabled(false);
			booleanOpCombo.setEnabled(false);
			combineButton.setEnabled(false);
		}
		me.revalidate();

		me.setVisible(true);
	}

	/**
	 * The menu holds the Tools submenu for line actions, followed by one item per query field,
	 * sorted by name.
	 */
	private MousePopup createPopupMenu()
	{
		TextPopup popupMenu = new TextPopup();
			// View Results, Add Line After, Add Line Before, Delete Line
		toolsMenu = new JMenu("Tools");
		// The four actions share BuildingViewAction, which tells them apart by their NAME values,
		// so the names must stay distinct.
		insertLineBefore = new BuildingViewAction(this, "Insert Line Before", null,	"Insert a new QueryLine.", null, "", 0, null);
		JMenuItem newMenuItem = new JMenuItem(insertLineBefore);
		toolsMenu.add(newMenuItem);
		insertLineAfter = new BuildingViewAction(this, "Insert Line After", null,	"Insert a new QueryLine.", null, "", 0, null);
		newMenuItem = new JMenuItem(insertLineAfter);
		toolsMenu.add(newMenuItem);
		deleteLine = new BuildingViewAction(this, "Delete Line", null, "Delete this QueryLine.", null, "", 0, null);
		newMenuItem = new JMenuItem(deleteLine);
		toolsMenu.add(newMenuItem);
		previewLine = new BuildingViewAction(this, "View Results", null, "View the results of this Line.", null, "", 0, null);
		newMenuItem = new JMenuItem(previewLine);
		toolsMenu.add(newMenuItem);
		popupMenu.addSeparator();
		popupMenu.addSeparator();
		popupMenu.add(toolsMenu);
		popupMenu.addSeparator();
		popupMenu.addSeparator();

																										// Create Fields Menu
																										JMenuItem menuItem = null;
																										// Field names come from the Query's field map keys;
																										// fieldListener turns the chosen name back into a
																										// code.
																										ArrayList allFields = new ArrayList(myQuery.getAllFields().keySet());
																										Collections.sort(allFields);
																										Iterator it = allFields.iterator();
																										while(it.hasNext())
																										{
																											menuItem = new JMenuItem((String)it.next());
																											menuItem.addActionListener(fieldListener);
																											popupMenu.add(menuItem);
																										}
		return(popupMenu);
	}

	/**
	 * Updates counts without rebuilding the table. It assumes line numbers run 1..n in array
	 * order, matching the labelMap keys.
	 */
	final void displayQueryLineData()
	{
		QueryLine[] lines = myQuery.getAllQueryLines();
		for(int i=0; i<lines.length; i++)
		{
			// The count is written as it is. Unlike paintQueryLines, a negative value is not
			// replaced by a blank.
			JLabel label = (JLabel)labelMap.get(new Integer(i+1));
			label.setText("" + lines[i].getNumReturned());
		}
	}

	/** This method returns a positive integer of the line number
	  if there is no problem it returns a -1.  If there is a problem
	  it is not responsible for notifying gui, that's the job of caller*/
	final int findInvalidQueryLines()
	{

		boolean valid = false;

		// Declared outside the try so the catch can report which line failed.
		int i=1;
		try
		{
			int querySize = myQuery.size();
			for(; i<=querySize; i++)
			{
				QueryLine ql = myQuery.getQueryLine(i);
				QuerySubmitter.parseQueryLine(ql);
			}
			return(-1);
		}
		catch(Exception ex)
		{
			// An exception from size() also lands here and returns 1.
			return(i);
		}
	}  

	/**
	 * The message covers only line references, though any parse failure leads here.
	 */
	private void reportInvalidQueryLine(int badQueryLine)
	{
		myFrame.displayError("Invalid line reference in Line " + badQueryLine + "\n" +
		"Make sure line " + badQueryLine + " only refers to lines before it ( < " + badQueryLine + " )");
	}

	/**
	 * Merges the query's lines with the selected operator, asks observers to repaint, then
	 * refreshes the line data.
	 */
	private void combineButtonPushed()
	{
		String booleanOp = (String)booleanOpCombo.getSelectedItem();
		myQuery.summateQueryLines(booleanOp);
		myQuery.notifyObservers(myQuery);
		getQueryData();
	}

	/**
	 * Kept in a field so setModified and close can close it.
	 */
	private void settingsButtonPushed()
	{
		settingsDialog = new QueryDescriptorDialog(myFrame, myQuery, me);
	}

	/**
	 * Moves the preview into its own view in the frame, then puts an empty preview in its place.
	 */
	private void editResultsButtonPushed()
	{
		if(resultsPreview == null)
			return;
		// Detached from this panel before the frame adds it, since a component can have only one
		// parent.
		resultsPanel.remove(resultsPreview);
		myFrame.addView(resultsPreview);
		resetPreview();
	}

	/**
	 * Same handover as editing, followed by a save prompt for the moved view.
	 */
	private void saveResultsButtonPushed()
	{
		if(resultsPreview == null)
			return;
		resultsPanel.remove(resultsPreview);
		myFrame.addView(resultsPreview);
		myFrame.saveAsFile(resultsPreview);
		resetPreview();
	}

	/**
	 * Drops the current preview in favour of an empty one; the Query's display range is left as it
	 * is.
	 */
	private void clearResultsButtonPushed()
	{
		resetPreview();
	}

	/**
	 * Advances the page window by the selected size and previews the same submit line again.
	 * Example: start 1, end 20 and "20" selected give start 21, end 40.
	 */
	private void nextSetButtonPushed()
	{
		// 1 - Get the results submitted for the last one
		// 2 - fire again with the incremented one
		// 3 - display results
		String displayNum = (String)numItemsToDisplay.getSelectedItem();
		int numViewed = Integer.parseInt(displayNum);
		myQuery.setStartDisplayNum(myQuery.getEndDisplayNum() + 1);
		myQuery.setEndDisplayNum(myQuery.getEndDisplayNum() + numViewed);
		// The submit line is reused, and the start index is not reset as it is for the line
		// buttons.
		previewQueryLine(myQuery.getSubmitLineNumber());
	}

	/**
	 * Appends the entry text as a new line, clears the box and repaints, then previews or only
	 * fetches data depending on alwaysGetResults.
	 */
	final void searchButtonPushed()
	{
		String lineText = addLineTextArea.getText();
		if(lineText == null || lineText.equals(""))
		{
			myFrame.displayError("Cannot submit a blank line.");
			return;
		}
		// The line is added before validation, so a bad line still stays in the query and is
		// reported afterwards.
		QueryLine ql = myQuery.addQueryLine();
		ql.setQueryText(lineText);
		addLineTextArea.setText("");
		addLineTextArea.requestFocus();
		// Repaints the table so the new line appears before it is checked.
		myQuery.notifyObservers(myQuery);
		int badQueryLine = findInvalidQueryLines();
		if(badQueryLine < 0)
		{
			// A preview starts at item 1; with previews off only the line counts are refreshed.
			if (alwaysGetResults) {
																										resetNumItemsToDisplay();
																										previewQueryLine(ql.getLineNumber());
			} else {
				// Only update the query line data, without previewing results
			getQueryData();
			}
		}
		else
		{
			reportInvalidQueryLine(badQueryLine);
		}
		setModified(true);
	}

	/**
	 * Opens the database help page. If the browser cannot be launched, the link is copied to the
	 * system clipboard instead.
	 */
	private void databaseHelpButtonPushed()
	{
		String url = myQuery.getHelpURL();
		boolean success = BrowserControl.displayURL(url);
		if (!success) {
			// getSystemClipboard may be unavailable in restricted settings, hence the null check.
			Clipboard clipboard = getToolkit().getSystemClipboard();
			if (clipboard != null) {
				clipboard.setContents(new StringSelection(url), null);
			}
			myFrame.displayError("CalsaLix could not open your browser to display the database help.\n" +
				"The link " + url + "\nwas copied to your clipboard: paste it into your browser's address bar.");
		}
	}

	/**
	 * A new format can have a different maximum display count, so the count combo is rebuilt and
	 * the end index clamped.
	 */
	private void formatChanged()
	{
		// 1 - Change the Query
		// 2 - Run setNumItemsToDisplayComboBox()
		String newFormat = (String)formatSelection.getSelectedItem();
		myQuery.setCurrentFormat(newFormat);
		setNumItemsToDisplayComboBox();
		setModified(true);
	}

	/**
	 * End is start plus the chosen size minus one. Example: start 21 and "50" give end 70.
	 */
	private void numItemsToDisplayChanged()
	{
		String displayNum = (String)numItemsToDisplay.getSelectedItem();
		myQuery.setEndDisplayNum(Integer.parseInt(displayNum) + (myQuery.getStartDisplayNum() - 1));
		setModified(true);
	}

	/**
	 * Returns to the first page while keeping the chosen page size.
	 */
	final void resetNumItemsToDisplay()
	{
		myQuery.setStartDisplayNum(1);
		numItemsToDisplayChanged();
	}
		
	/** Handles actions related to this window */
	public void actionPerformed(ActionEvent event) {
		// Sources are matched by identity against the view's own buttons and combos; unknown
		// sources are ignored.
		Object source = event.getSource();
		if(source == combineButton)
			combineButtonPushed();
		else if (source == searchButton)
			searchButtonPushed();
		else if (source == settingsButton)
			settingsButtonPushed();
		else if (source == clearResultsButton)
			clearResultsButtonPushed();
		else if (source == editResultsButton)
			editResultsButtonPushed();
		else if (source == saveResultsButton)
			saveResultsButtonPushed();
		else if (source == nextSetButton)
			nextSetButtonPushed();
		else if (source == databaseHelpButton)
			databaseHelpButtonPushed();
		else if(source == formatSelection)
			formatChanged();
		else if(source == numItemsToDisplay)
			numItemsToDisplayChanged();
	}

	/** The actions of the Tools popup menu for a QueryLine */
	static class BuildingViewAction extends AbstractAction
	{
		/**
		 * The owning view, giving access to its popup, line map and Query.
		 */
		private final DefaultQueryView m_pView;

		/**
		 * Only non-empty or non-zero arguments are stored, so unset Action keys keep their
		 * defaults.
		 */
		BuildingViewAction(DefaultQueryView view, String name, String icon, String shortDescription,
			KeyStroke acceleratorKey, String longDescription, int mnemonic, String actionCommandKey)
		{
			m_pView = view;
			if (name != null && !name.equals(""))
			{
				putValue(NAME, name);
			}
			if (shortDescription != null && !shortDescription.equals(""))
			{
				putValue(SHORT_DESCRIPTION, shortDescription);
			}
			if (acceleratorKey != null)
			{
				putValue(ACCELERATOR_KEY, acceleratorKey);
			}
			if (longDescription != null && !longDescription.equals(""))
			{
				putValue(LONG_DESCRIPTION, longDescription);
			}
			if (mnemonic != 0)
			{
				putValue(MNEMONIC_KEY, new Integer(mnemonic));
			}
		}
	
		/**
		 * Finds the line through the text area that opened the popup, applies the action matching
		 * this NAME, then notifies observers so the table is repainted.
		 */
		public void actionPerformed(ActionEvent event)
		{
			// Called in any case in which insert line before or after, delete line or view results is called
			String name = (String)getValue(Action.NAME);
			// The Tools menu is disabled for the entry box, so the invoker is normally a line area
			// held in textAreaMap.
			JTextArea textArea = (JTextArea)m_pView.popup.getInvoker();
			// Marked modified before the operation, so even a failed action counts as a change.
			m_pView.me.setModified(true);
			try
			{
				// Insert Before inserts at the current number, pushing the current line down.
				if(name.equals(m_pView.insertLineBefore.getValue(Action.NAME)))
				{
					int lineNum = ((Integer)m_pView.textAreaMap.get(textArea)).intValue();
					m_pView.myQuery.insertQueryLine(lineNum);
				}
				else if(name.equals(m_pView.insertLineAfter.getValue(Action.NAME)))
				{
					int lineNum = ((Integer)m_pView.textAreaMap.get(textArea)).intValue() + 1;
					m_pView.myQuery.insertQueryLine(lineNum);
				}
				else if(name.equals(m_pView.deleteLine.getValue(Action.NAME)))
				{
					int lineNum = ((Integer)m_pView.textAreaMap.get(textArea)).intValue();
					m_pView.myQuery.deleteQueryLine(lineNum);
				}
				else if(name.equals(m_pView.previewLine.getValue(Action.NAME)))
				{
					int lineNum = ((Integer)m_pView.textAreaMap.get(textArea)).intValue();
					m_pView.previewQueryLine(lineNum);
				}
			}
			catch(InvalidQueryLineException ex)
			{
				// A rejected line number is only printed; the notification below still runs.
				ex.printStackTrace();
			}
			// Notifies with the Query itself, which update answers with a full repaint.
			m_pView.myQuery.notifyObservers(m_pView.myQuery);
		}
	}

} // end
