/*
 * Shows and edits a query's automatic-update settings in a non-modal dialog: which line to
 * auto-submit, how often, and whether results are e-mailed or saved to a folder. initialize()
 * copies the query's QueryDescriptor into plain fields, builds every panel, and wires listeners
 * that only update those fields and enable or disable controls. Nothing reaches the descriptor
 * until OK runs updateQueryDescriptor(), which checks the choices, writes them back and offers to
 * save the query. Cancel discards the edits and sets the query to null, so getQuery() lets a
 * caller tell the two outcomes apart.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.MoreOptionPanes;
import com.lorvetec.swingtools.SwingTools;
import com.lorvetec.swingtools.TablePane;
import com.lorvetec.swingtools.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.calsalix.bqutils.FileUtils;
import org.calsalix.query.InvalidQueryLineException;
import org.calsalix.query.Query;

class QueryDescriptorDialog extends JDialog
{
    /**
     * Owning frame: it supplies the file manager's root node, the help dialog and saveFile, and
     * the dialog is centred on it.
     */
    private BQFrame      myFrame  = null;
    Query myQuery = null;
    private View queryView = null;
    
    private boolean autoSubmit = false;
    /**
     * 1-based index of the query line to auto-submit; the line-number combo keeps it in 1..size().
     */
    int lineNum = 1;
    /**
     * Holds one of the Calendar field constants DAY_OF_YEAR, WEEK_OF_YEAR or MONTH, chosen by the
     * Daily, Weekly and Monthly buttons.
     */
    private int increment = Calendar.WEEK_OF_YEAR;
    int incrementNumber = 1;
    /**
     * A Calendar day constant such as Calendar.MONDAY, not a 0-based index; setDay and getDay
     * convert it to and from dayStrings.
     */
    private int weekly_DayOfWeek = Calendar.MONDAY;
    int monthly_DayOfMonth = 1;
    private boolean sendEmail = false;
    private boolean saveToFile = false;
    private String emailAddress = null;
    private String saveDirectory = null;
    private String rootDirectory = null;
    
    /**
     * Parallel to dayStrings by index, so index 0 pairs Calendar.SUNDAY with "Sunday"; the two
     * arrays must keep the same order and length.
     */
    private int[] days = {
		    Calendar.SUNDAY,
		    Calendar.MONDAY,
		    Calendar.TUESDAY,
		    Calendar.WEDNESDAY,
		    Calendar.THURSDAY,
		    Calendar.FRIDAY,
		    Calendar.SATURDAY};
    
    private String[] dayStrings = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    
    /**
     * Holds exactly one of dailyPanel, weeklyPanel or monthlyPanel at a time; setIncrement swaps
     * it.
     */
    private JPanel referencePanel = null;

    /**
     * Shows the text of the query line picked in the line-number combo; that combo's listener
     * fills it in.
     */
    JLabel submitLine = null;
    
    private JLabel emailLabel, emailField;
    private JButton emailButton;
    private JLabel saveDirLabel, saveDirField;
    private JButton saveDirButton;
    
    private TablePane numberTable = null;
    private TablePane incrementTable = null;
    private TablePane destinationTable = null;
    private JPanel checkBoxPanel = null;    

    private JPanel dailyPanel = null;
    private JPanel weeklyPanel = null;
    private JPanel monthlyPanel = null;
    
    
  	/*
	    This class deals with the Query Descriptor window only
	 */	        
	public QueryDescriptorDialog(BQFrame frame, Query theQuery, View queryView)   
	{
	    // Passing false makes the dialog non-modal, so show() returns at once and the results
	    // arrive later through the button handlers.
	    super(frame, "Query Settings for: " + theQuery.getName(), false); // not modal
		myFrame		= frame;
		myQuery = theQuery;
		this.queryView = queryView;
		// initialize() must finish before show(), because it builds, packs and positions all the
		// content.
		initialize();
		show();
	}
	
	/**
	 * Returns null after cancel(), or after the user cancels from one of the validation prompts;
	 * otherwise returns the query passed in.
	 */
	public Query getQuery() { return this.myQuery; }

//----------------------------------------------------------------------
// INITIALIZE

	private void initialize()
	{
	    Query.QueryDescriptor descriptor = myQuery.getQueryDescriptor();
	    autoSubmit = descriptor.autoSubmitOn();
	    lineNum = descriptor.getSubmitLineNumber();
	    // keep the stored line number unless it lies outside the query
	    if (this.lineNum < 1 || this.lineNum > this.myQuery.size()) {
	        this.lineNum = this.myQuery.size();
	    }
	    increment = descriptor.getSubmitIncrement();
	    incrementNumber = descriptor.getIncrementNumber();
	    Calendar refPoint = Calendar.getInstance();
	    refPoint.setTime(descriptor.getReferencePoint());
	    // The stored reference date sets the weekday and day-of-month defaults; for a reference
	    // date on Wednesday the 15th this gives Calendar.WEDNESDAY and 15.
	    weekly_DayOfWeek = refPoint.get(Calendar.DAY_OF_WEEK);
	    monthly_DayOfMonth = refPoint.get(Calendar.DAY_OF_MONTH);
	    
	    sendEmail = descriptor.getSendEmail();
	    saveToFile = descriptor.getSaveToFile();
	    emailAddress = descriptor.getEmailAddress();
	    String separator = myFrame.getFileManagerView().getRootNode().getFileSeparator();
	    // Puts the file separator in front of the root node's name; a separator "/" and a root
	    // named "home" give "/home".
	    rootDirectory = separator + myFrame.getFileManagerView().getRootNode().toString();
	    this.saveDirectory = descriptor.getSaveDirectory();
	    // A null or blank stored folder falls back to the value FileUtils.getFileSeparator derives
	    // from rootDirectory.
	    if (saveDirectory == null || saveDirectory.trim().equals("")) {
		this.saveDirectory = FileUtils.getFileSeparator(rootDirectory);
	    }
	    
	    JLabel title = new JLabel("<html><p align=\"center\"><big><strong>Automatic-Update Settings</strong></big></p></html>", SwingConstants.CENTER);
	    
		TablePane tablePane = new TablePane( 7, 2);
		Border dataBorder = BorderFactory.createLoweredBevelBorder();
		    tablePane.addRow();
		    tablePane.addCell(new JLabel("Search Name: "), 1.0f);		
		    // The spaces on each side keep the text clear of the lowered bevel border.
		    JLabel label = new JLabel(" " + myQuery.getName() + " ");
		    label.setBorder(dataBorder);
		    tablePane.addCell(label, 0.0f);
		    
		    tablePane.addRow();
		    tablePane.addCell(new JLabel("Last Submitted: "), 1.0f);
		    label = new JLabel(" " + myQuery.getQueryDescriptor().getLastSubmitted() + " ");
		    label.setBorder(dataBorder);
		    tablePane.addCell(label, 0.0f);
		    
		    tablePane.addRow();
		    tablePane.addCell(new JLabel("Last Modified: "), 1.0f);
		    label = new JLabel(" " + myQuery.getQueryDescriptor().getLastModified() + " ");
		    label.setBorder(dataBorder);
		    tablePane.addCell(label, 0.0f);
		    
		TablePane autoTable = new TablePane( 7, 2);	
		autoTable.setBorder(new EtchedBorder());
		    autoTable.addRow();
		    autoTable.addCell(new JLabel("<html><strong><font size=\"+1\">Auto-submit is: </font></strong></html>"), 1.0f);
		    
		    // Add the ON/OFF buttons to the Auto-Submit panel
			VerticalFlowLayout vfLayout = new VerticalFlowLayout();
			vfLayout.setAlignment(0.0f, 0.5f);
			vfLayout.setVgap(1);
		    JPanel onOffPanel = new JPanel(vfLayout);
		    JRadioButton autoOnButton = new JRadioButton("On");
		    JRadioButton autoOffButton = new JRadioButton("Off");
		    ButtonGroup group = new ButtonGroup();
		    group.add(autoOnButton);
		    onOffPanel.add(autoOnButton);
		    group.add(autoOffButton);
		    onOffPanel.add(autoOffButton);
		    autoTable.addCell(onOffPanel, 0.0f);
		    autoOnButton.addActionListener(new ActionListener()
		    							{ public void actionPerformed(ActionEvent event) { setAutoSubmitOn(true); }});
		    autoOffButton.addActionListener(new ActionListener()
		    							{ public void actionPerformed(ActionEvent event) { setAutoSubmitOn(false); }});
		    // ButtonGroup.setSelected changes only the button model and fires no ActionEvent, so
		    // autoSubmit is not reapplied here; the setAutoSubmitOn call near the end of
		    // initialize applies the matching enable state.
		    if (this.autoSubmit) {
			group.setSelected(autoOnButton.getModel(), true);
		    } else {
			group.setSelected(autoOffButton.getModel(), true);
		    }
		    
		this.numberTable = new TablePane( 7, 2);
		    this.numberTable.addRow();
		    this.numberTable.addCell(new JLabel("Line number to auto-submit: "), 1.0f);
		    // Add the line number combo
		    int size = this.myQuery.size();
		    // The combo lists 1..size, so combo index i holds line i+1; this is why the selection
		    // below uses lineNum - 1.
		    Integer[] lineNums = new Integer[size];
		    for (int i = 0; i < lineNums.length; i++) {
			lineNums[i] = new Integer(i+1);
		    }
		    JComboBox lineNumBox = new JComboBox(lineNums);
		    this.submitLine = new JLabel();
		    this.submitLine.setBorder(BorderFactory.createLoweredBevelBorder());
		    this.submitLine.setPreferredSize(new Dimension(220, 25));
		    lineNumBox.addActionListener(new ActionListener() 
		    								{	public void actionPerformed(ActionEvent event) 
		    									{ 	JComboBox lineNumBox = (JComboBox) event.getSource();
		    										lineNum = ((Integer) lineNumBox.getSelectedItem()).intValue();
		    										submitLine.setText(" " + myQuery.getQueryLine(lineNum).getQueryText());
		    									}});
		    // Selecting an index fires the listener above, which sets lineNum and fills
		    // submitLine. The listener must therefore be attached first, or the preview label
		    // would start empty.
		    lineNumBox.setSelectedIndex(lineNum - 1);
		    numberTable.addCell(lineNumBox, 0.0f);
		    // Add a window-in-window to show the Query Text for the selected Line Number
		    numberTable.addCell(submitLine, 0.0f);

		this.destinationTable = new TablePane(2, 2);
				this.destinationTable.setBorder(new EtchedBorder());
				// e-mail and save to my account checkboxes
				this.checkBoxPanel = new JPanel( vfLayout );
				this.checkBoxPanel.setBorder(new EtchedBorder());
				this.checkBoxPanel.add(new JLabel("<html>What should I do<br>with your updates?</html>"));
				// The check boxes start from the stored flags. Their item listeners route every
				// change through selectEmail and selectSaveDir, which keep the flag and its
				// controls' enabled state together.
				JCheckBox emailBox = new JCheckBox("E-mail to me", sendEmail);
				JCheckBox saveDirBox = new JCheckBox("Save to my account", saveToFile);
				this.checkBoxPanel.add(emailBox);
				this.checkBoxPanel.add(saveDirBox);
				emailBox.addItemListener(	new ItemListener() 
				{public void itemStateChanged(ItemEvent e) 
				{ 
				    if (e.getStateChange() == e.SELECTED) {
					selectEmail(true);
				    } else if (e.getStateChange() == e.DESELECTED) {
					selectEmail(false);
				    }
				}});
				saveDirBox.addItemListener(new ItemListener() 
				{public void itemStateChanged(ItemEvent e) 
				{ 
				    if (e.getStateChange() == e.SELECTED) {
					selectSaveDir(true);
				    } else if (e.getStateChange() == e.DESELECTED) {
					selectSaveDir(false);
				    }
				}});	    
			// email and save to my account data pieces
			Border lowBevel = BorderFactory.createLoweredBevelBorder();
			Dimension fieldSize = new Dimension(200, 25);
			this.emailLabel = new JLabel("E-mail Address");
			this.emailField = new JLabel();
			this.emailField.setBorder(lowBevel);
			this.emailField.setPreferredSize(fieldSize);
			this.emailButton = new JButton("Change");
			emailButton.addActionListener(new ActionListener() 
			{	public void actionPerformed(ActionEvent e) 
			            { changeEmail(); }});
			this.saveDirLabel = new JLabel("Folder to save to");
			this.saveDirField = new JLabel();
			this.saveDirField.setBorder(lowBevel);
			this.saveDirField.setPreferredSize(fieldSize);
			this.saveDirButton = new JButton("Change");
			saveDirButton.addActionListener(new ActionListener() 
							{	public void actionPerformed(ActionEvent e) 
							    { changeSaveDir(); }});
			// The address and folder fields are filled in, and then selectEmail/selectSaveDir are
			// called, only after all six controls exist, because both methods enable or disable
			// them.
			this.emailField.setText(this.emailAddress);
			// The folder field shows rootDirectory followed by saveDirectory.
			this.saveDirField.setText(rootDirectory + saveDirectory);
			selectEmail(this.sendEmail);
			selectSaveDir(this.saveToFile);
			// location table to hold email and save to my account panels
			TablePane locationTable = new TablePane(2, 2);
			locationTable.addRow();
			locationTable.addCell(this.emailLabel, 0.0f);
			locationTable.addRow();
			locationTable.addCell(this.emailField, 0.0f);
			locationTable.addCell(this.emailButton, 0.0f);
			locationTable.addRow();
			locationTable.addSpacer(0, 8);
			locationTable.addRow();
			locationTable.addCell(this.saveDirLabel, 0.0f);
			locationTable.addRow();
			locationTable.addCell(this.saveDirField, 0.0f);
			locationTable.addCell(this.saveDirButton, 0.0f);
		    this.destinationTable.addRow();
		    this.destinationTable.addCell(this.checkBoxPanel);
		    this.destinationTable.addCell(locationTable);

		this.incrementTable = new TablePane(7, 2);
				// Half the destination table's width is used as a minimum for both increment
				// columns, so destinationTable must be fully populated before this line measures
				// it.
				int halfWidth = (int) (this.destinationTable.getPreferredSize().width * 0.5);
				this.incrementTable.addRow();
				this.incrementTable.addSpacer(halfWidth, 0);
				this.incrementTable.addSpacer(halfWidth, 0);
				// Day/Week/Month panel		
				VerticalFlowLayout incrementLay = new VerticalFlowLayout(0.0f, 0.5f);
				JPanel dayWeekMonthPanel = new JPanel(incrementLay);
				dayWeekMonthPanel.setBorder(new EtchedBorder());
				dayWeekMonthPanel.add(new JLabel("Get Latest Results"));
				JRadioButton dayButton = new JRadioButton("Daily");
				JRadioButton weekButton = new JRadioButton("Weekly");
				JRadioButton monthButton = new JRadioButton("Monthly");
				group = new ButtonGroup();
				group.add(dayButton);
				dayWeekMonthPanel.add(dayButton);
				group.add(weekButton);
				dayWeekMonthPanel.add(weekButton);
				group.add(monthButton);
				dayWeekMonthPanel.add(monthButton);
				dayButton.addActionListener(new ActionListener()
									{ public void actionPerformed(ActionEvent event) { setIncrement(Calendar.DAY_OF_YEAR); }});
				weekButton.addActionListener(new ActionListener()
									{ public void actionPerformed(ActionEvent event) { setIncrement(Calendar.WEEK_OF_YEAR); }});
				monthButton.addActionListener(new ActionListener()
									{ public void actionPerformed(ActionEvent event) { setIncrement(Calendar.MONTH); }});
				// As with the on/off buttons, this selection fires no listener. An increment
				// outside the three cases leaves no button selected, and setIncrement then leaves
				// referencePanel empty.
				switch (increment) {
					case Calendar.DAY_OF_YEAR:  group.setSelected(dayButton.getModel(), true);
					break;
					case Calendar.WEEK_OF_YEAR: group.setSelected(weekButton.getModel(), true);
					break;
					case Calendar.MONTH:        group.setSelected(monthButton.getModel(), true);
					break;
				}

				// Daily - Weekly - Monthly Panels
				referencePanel = new JPanel( new BorderLayout());
				// Offers 1..6 units. Each JComboBox built from this array gets its own model, so
				// the three combos select independently even though they share the array.
				Integer[] numUnits = new Integer[6];
				for (int i = 0; i < numUnits.length; i++) {
				    numUnits[i] = new Integer(i+1);
				}
				VerticalFlowLayout vfl = new VerticalFlowLayout();
				vfl.setAlignment(0.0f, 0.0f);
				// Daily panel
				dailyPanel = new JPanel(vfl);
				dailyPanel.setBorder(new TitledBorder(new EtchedBorder(), "Daily"));
				JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				JComboBox numUnitsBox = new JComboBox(numUnits);
				// All three unit combos write the same incrementNumber field, so the value saved
				// is whichever combo changed last, whichever panel is showing.
				numUnitsBox.addActionListener(new ActionListener()
				{	public void actionPerformed(ActionEvent e)
				    {	JComboBox combo = (JComboBox) e.getSource();
					incrementNumber = ((Integer) combo.getSelectedItem()).intValue();
				    }});
				comboPanel.add(new JLabel("Every "));
				comboPanel.add(numUnitsBox);
				comboPanel.add(new JLabel(" days."));
				dailyPanel.add(comboPanel);
				// Weekly panel
				weeklyPanel = new JPanel(vfl);
				weeklyPanel.setBorder(new TitledBorder(new EtchedBorder(), "Weekly"));
				numUnitsBox = new JComboBox(numUnits);
				numUnitsBox.addActionListener(new ActionListener()
				{	public void actionPerformed(ActionEvent e)
				    {	JComboBox combo = (JComboBox) e.getSource();
					incrementNumber = ((Integer) combo.getSelectedItem()).intValue();
				    }});
				comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				comboPanel.add(new JLabel("Every "));
				comboPanel.add(numUnitsBox);
				comboPanel.add(new JLabel(" weeks."));
				JPanel dayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				dayPanel.add(new JLabel("On "));
				JComboBox daySelector = new JComboBox(dayStrings);
				daySelector.addActionListener(new ActionListener()
				{	public void actionPerformed(ActionEvent e)
				    {	JComboBox combo = (JComboBox) e.getSource();
					setDay((String) combo.getSelectedItem());
				    }});
				// Fires the listener just attached, so setDay runs once and maps the name back to
				// the same Calendar constant that weekly_DayOfWeek already holds.
				daySelector.setSelectedItem(getDay(weekly_DayOfWeek));
				dayPanel.add(daySelector);
				weeklyPanel.add(comboPanel);
				weeklyPanel.add(dayPanel);
				// Monthly panel
				monthlyPanel = new JPanel(vfl);
				monthlyPanel.setBorder(new TitledBorder(new EtchedBorder(), "Monthly"));
				numUnitsBox = new JComboBox(numUnits);
				numUnitsBox.addActionListener(new ActionListener()
				{	public void actionPerformed(ActionEvent e)
				    {	JComboBox combo = (JComboBox) e.getSource();
					incrementNumber = ((Integer) combo.getSelectedItem()).intValue();
				    }});
				comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				comboPanel.add(new JLabel("Every "));
				comboPanel.add(numUnitsBox);
				comboPanel.add(new JLabel(" months."));
				dayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				dayPanel.add(new JLabel("On day "));
				// only the days every month has
				Integer[] dayNums = new Integer[28];
				for (int i = 0; i < dayNums.length; i++) {
				    dayNums[i] = new Integer(i+1);
				}
				daySelector = new JComboBox(dayNums);
				daySelector.addActionListener(new ActionListener()
				{	public void actionPerformed(ActionEvent e)
				    {	JComboBox combo = (JComboBox) e.getSource();
					monthly_DayOfMonth = ((Integer) combo.getSelectedItem()).intValue();
				    }});
				// Also fires its listener, so monthly_DayOfMonth is reassigned from the selected
				// item.
				daySelector.setSelectedItem(new Integer(monthly_DayOfMonth));
				dayPanel.add(daySelector);
				monthlyPanel.add(comboPanel);
				monthlyPanel.add(dayPanel);
				// The daily and weekly panels take the monthly panel's preferred size, so swapping
				// them in referencePanel does not change the dialog's layout size.
				dailyPanel.setPreferredSize(monthlyPanel.getPreferredSize());
				weeklyPanel.setPreferredSize(monthlyPanel.getPreferredSize());
		this.incrementTable.addRow();
		    this.incrementTable.addCell(dayWeekMonthPanel, 1.0f);
		    this.incrementTable.addCell(referencePanel, 0.0f);
		
		JPanel buttonPanel = new JPanel( new FlowLayout(FlowLayout.CENTER) );
		JButton okButton = new JButton(" OK ");
		JButton cancelButton = new JButton("Cancel");
		JButton helpButton = new JButton("Help");
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);
		okButton.addActionListener(new ActionListener() 
		{	public void actionPerformed(ActionEvent e) 
		    { updateQueryDescriptor(); }});
		cancelButton.addActionListener(new ActionListener() 
		{	public void actionPerformed(ActionEvent e) 
		    { cancel(); }});
		helpButton.addActionListener(new ActionListener() 
		{	public void actionPerformed(ActionEvent e) 
											{ showHelp(); }});
		
		VerticalFlowLayout lay = new VerticalFlowLayout();
		lay.setHorizontalFill(20020215);
		Container content = getContentPane();
		content.setLayout( lay);
			content.add(title);
			content.add(tablePane);
			content.add(autoTable);
			content.add(numberTable);
			content.add(incrementTable);
			content.add(destinationTable);
			content.add(buttonPanel);
		
		// Requires referencePanel and all three period panels to exist; this call puts the panel
		// matching the stored increment into referencePanel before pack() measures it.
		setIncrement(increment);
		selectEmail(sendEmail);
		selectSaveDir(saveToFile);
		// Applied last so the auto-submit state overrides the enable states set just above; when
		// it is off, the line, period and destination controls are all greyed out.
		setAutoSubmitOn(autoSubmit);
		// pack() must come before the centring maths, because getWidth and getHeight are zero
		// until the dialog has been sized.
		pack();
		
		// Show on top of FRAME 
		int x = myFrame.getX() + (myFrame.getWidth() / 2) - (getWidth() / 2);
		int y = myFrame.getY() + (myFrame.getHeight() / 2) - (getHeight() / 2);
		setLocation( x, y);

	}	// end initialize()
	
	//------------------------------------------------------------------
	
	final void setAutoSubmitOn(boolean turnOn)
	{
	    // Only sets the flag and the enable state of numberTable, incrementTable and
	    // checkBoxPanel. The e-mail and folder controls sit outside checkBoxPanel and are enabled
	    // by selectEmail and selectSaveDir.
	    autoSubmit = turnOn;
	    SwingTools.setEnabled(numberTable, turnOn);
	    SwingTools.setEnabled(incrementTable, turnOn);
	    SwingTools.setEnabled(checkBoxPanel, turnOn);
	}
	
	final void setIncrement(int selectedIncrement)
	{
	    	// JComponent.setVisible revalidates and repaints, so hiding and reshowing the panel
	    	// around the swap makes it lay out again with its new child.
	    	referencePanel.setVisible(false);
		// Any value other than the three handled constants leaves both increment and the
		// emptied-out content untouched.
		switch (selectedIncrement) {
			case Calendar.DAY_OF_YEAR :
				    referencePanel.removeAll();
					referencePanel.add(dailyPanel, BorderLayout.CENTER);
					increment = selectedIncrement;
			break;
			case Calendar.WEEK_OF_YEAR :
				referencePanel.removeAll();
				referencePanel.add(weeklyPanel, BorderLayout.CENTER);
				increment = selectedIncrement;
			break;
			case Calendar.MONTH :
				referencePanel.removeAll();
				referencePanel.add(monthlyPanel, BorderLayout.CENTER);
				increment = selectedIncrement;
			break;
		} 
		referencePanel.setVisible(true);
	}

	final void changeEmail()
	{
	    // The current address is offered as the default text, so pressing OK without editing keeps
	    // it.
	    String email = (String) JOptionPane.showInputDialog(this,
			    "Please enter your current E-mail address\n(This information will not be distributed to anyone).",
			    "Update E-mail address", JOptionPane.QUESTION_MESSAGE, null, null, emailAddress);
		// A null result means the input dialog was cancelled or closed, and the address is left
		// unchanged. An empty string is accepted and stored.
		if (email == null) {
			return;
		}
		this.emailAddress = email;
		this.emailField.setText(this.emailAddress);
	}

	final void changeSaveDir()
	{			
			BQFileChooser fileChooser = new BQFileChooser(myFrame, myFrame.getFileManagerView().getRootNode(), 
				"Set Updates Folder", null, null, BQFileChooser.CHOOSE_DIRECTORY);
			fileChooser.show();
			// A null or empty path is treated as no choice, and the previous folder is kept.
			String newPath = fileChooser.getFilePath();
    		fileChooser.dispose();	
			
			if (newPath == null || newPath.equals("")) {
				return;
			}
		// The stored folder is relative to rootDirectory, as the default "/" is, and the field
		// displays rootDirectory followed by it.
		this.saveDirectory = newPath;
		this.saveDirField.setText(rootDirectory + saveDirectory);
	}

	/**
	 * Keeps saveToFile and the enabled state of the folder label, field and button together; the
	 * initial setup and the check box listener both call this.
	 */
	final void selectSaveDir(boolean checked)
	{
	    this.saveToFile = checked;
		this.saveDirLabel.setEnabled(checked);
		this.saveDirField.setEnabled(checked);
		this.saveDirButton.setEnabled(checked);
	}
	
	final void selectEmail(boolean checked)
	{
	    this.sendEmail = checked;
	    	this.emailLabel.setEnabled(checked);
		this.emailField.setEnabled(checked);
		this.emailButton.setEnabled(checked);
	}
	
	/**
	 * Maps a display name back to its Calendar constant by matching the index in days; a name that
	 * is not in dayStrings leaves weekly_DayOfWeek unchanged.
	 */
	final void setDay(String dayString)
	{
		for(int i = 0; i < this.dayStrings.length; i++)
		{
			if (dayStrings[i].equals(dayString))
			{
		    		weekly_DayOfWeek = days[i];
			}
		}
	}
	
	/**
	 * Reverse of setDay: finds the index of the Calendar constant in days and returns the name at
	 * that index, or an empty string when there is no match.
	 */
	private String getDay(int oneDay)
	{
		for (int i = 0; i < this.days.length; i++) {
			if (this.days[i] == oneDay) {
			    return this.dayStrings[i];
			}
		}
		return "";
	}
	
	final void cancel()
	{
	    // Clearing myQuery makes getQuery() return null, which is how a caller can tell the dialog
	    // was cancelled.
	    this.myQuery = null;
		hide();
		dispose();
		return;
	}
	
	
	final void showHelp()
	{
		myFrame.showHelpDialog("AutomaticUpdates.html#TheAutomatic-UpdateSettingswindow");
	}

	final void updateQueryDescriptor()
	{
		// The destination checks run only when auto-submit is on; with it off, the remaining
		// settings are written without them.
		if (this.autoSubmit)
		{
			if (this.sendEmail == false && this.saveToFile == false)
			{
				int response = JOptionPane.showConfirmDialog(this,
					"Auto-Submit is turned on.\nPlease indicate where to E-mail or Save\nyour results (bottom left)\nor turn off Auto-Submit.", 
					"Please tell us where to send your results", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
				
				// Only an explicit Cancel discards the dialog. OK, or closing the prompt, returns
				// with the dialog still open so the user can fix the destination.
				if (response == JOptionPane.CANCEL_OPTION)
				{
					cancel();
					return;
				}
				return;
			}
			else if (this.sendEmail)
			{
				// A null or blank address counts as missing; the save-folder path gets no such
				// check.
				if (this.emailAddress == null || this.emailAddress.trim().equals(""))
				{
					int response = JOptionPane.showConfirmDialog(this,
						"E-mail address missing.\nTo have search results mailed to you\nplease enter your email address (at the bottom)",
						"E-mail address missing", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					
					if (response == JOptionPane.CANCEL_OPTION)
					{
						cancel();
						return;
					}
					return;
				}
			}
			
		}
		Query.QueryDescriptor descriptor = this.myQuery.getQueryDescriptor();
		descriptor.setAutoSubmit(this.autoSubmit);
		
		try {
		    // Runs before the remaining descriptor setters, so an invalid line stops the update
		    // and leaves the dialog open for another choice. The auto-submit flag, set just above,
		    // is already written by then.
		    this.myQuery.setSubmitLine(lineNum);
		} catch (InvalidQueryLineException e) {
		    JOptionPane.showMessageDialog(this, "Line Number setting is invalid.\nTry choosing another line number", "Error: Invalid Line Number", JOptionPane.WARNING_MESSAGE);
		    return;
		}
		descriptor.setSubmitLineNumber(this.lineNum);
		descriptor.setSubmitIncrement(this.increment);
		descriptor.setIncrementNumber(this.incrementNumber);
		Calendar refPoint = Calendar.getInstance();
		refPoint.setTime(new Date());
		if (this.increment == Calendar.WEEK_OF_YEAR) {
		    refPoint.set(Calendar.DAY_OF_WEEK, this.weekly_DayOfWeek);
		} else if (this.increment == Calendar.MONTH) {
		    refPoint.set(Calendar.DAY_OF_MONTH, this.monthly_DayOfMonth);
		}
		// check and make sure the reference point isn't in the future
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		while (refPoint.after(now)) {
		    if (this.increment == Calendar.WEEK_OF_YEAR) {
			refPoint.add(Calendar.WEEK_OF_YEAR, -1);
		    } else if (this.increment == Calendar.MONTH) {
			 refPoint.add(Calendar.MONTH, -1);
		    }
		}
		// The e-mail address and folder are written even when their check boxes are off, so they
		// persist for later.
		descriptor.setSendEmail(this.sendEmail);
		descriptor.setSaveToFile(this.saveToFile);
		descriptor.setEmailAddress(this.emailAddress);
		descriptor.setSaveDirectory(this.saveDirectory);
		descriptor.setReferencePoint(refPoint.getTime());
		// Called only after every other setting is written to the descriptor.
		descriptor.setNextSubmitDate();
		this.queryView.setEnabled(true);
		// The dialog is hidden before the save prompt, so only the prompt is visible while it
		// waits for an answer.
		hide();
		String[] buttons = {"Save Now", "Save Later"};
		String selection = MoreOptionPanes.showButtonChoiceDialog(this,
			"You must save this Query for\nthe settings to take effect.\nDo you want to save the Query now?",
			"Save Query now?", buttons);
		// Any answer other than "Save Now", including closing the prompt, marks the view as
		// modified, so the settings are saved with the query later rather than immediately.
		if (selection != null && selection.equals(buttons[0])) {
			myFrame.saveFile(this.queryView);
		} else {
			this.queryView.setModified(true);
		}
		dispose();

	}

}
