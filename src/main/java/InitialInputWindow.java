/*
 * Builds the first settings form of the ORIOGEN analysis: input and output files, dose/time point
 * count, sample sizes, bootstrap counts, FDR level, s0 percentile, random seed, log transform,
 * longitudinal sampling and transpose. The constructor lays out the controls, copies the current
 * values from the shared Origen_Data document into fields with getValuesFromMainDoc, shows them
 * with setValuesInControls, and enables or disables controls with setDependentControls.
 * actionPerformed handles every button, combo box and check box, and keeps the matching fields in
 * step with the controls. Pressing OK runs setAndVerifySettings, which parses and checks every
 * entry and, only when all checks pass, writes the settings back to the document, hides the frame
 * and calls initialInputWindowClosed.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InitialInputWindow extends JPanel
                             implements ActionListener, OriogenConstants{
	
	private Origen_Data m_MainDoc;
    private boolean m_LongitudinalSampling;// TRUE if replicates are repeated measures of the same individuals
    
    private boolean m_mdFdr; // true for the multiple pairwise analysis type
    private boolean m_Transpose; // true to use transposed input data file
    
    private String m_InputFileName;
    private String m_OutputFileName;

    /**
     * Holds the count parsed from the time points field, both when the sample-size dialogs run and
     * on OK, and stays valid after a failed check.
     */
    public  int m_NumTimePoints;
    private int m_NumDataColumns;
    private int m_NumInitialBootStraps;
    private int m_MaxNumBootStraps;
    private int m_LogTransformType;
    private double m_FDRLevel;
    private double m_S0Percentile;
    /**
     * -1 marks the automatic seed choice, both when loaded from the document and when sent back to
     * it.
     */
    private int m_RandomSeed=-1;
    /**
     * Filled by processSampleSizes from index 1 upward, so index 0 is never read by this class.
     */
    private int [] m_SampleSizeDefault = new int[MAX_NUM_TIME_POINTS];
    private String m_NumSampleSizesText;// actual sample sizes in immediate window format.

    /**
     * Set from countLines on OK and passed to the document only when every check passes.
     */
    private int m_NumGenes;

	private JLabel analysisTypeLabel;
    private JLabel inputFileNameLabel;
    private JLabel   transposeLabel;
    private JLabel outputFileNameLabel;
    private JLabel numTimePointsLabel;
    private JLabel numSampleSizesLabel;
    private JLabel numBootStrapsLabel;
    private JLabel maxBootStrapsLabel;
    private JLabel firstPvalueLabel;
    private JLabel s0PercentileLabel;
    private JLabel  randomSeedLabel;
    private JLabel  LogTransformTypeLabel;
	private JLabel  longitudinalLabel;
	
	private JButton browseInputButton;
    private JButton browseOutputButton;
    private JButton   sampleSizeButton;
    
    private JFrame johnFrame;//needed for setVisible(false)
    
    
    private String analysisTypeString = "Analysis Type: ";
    private String inputFileNameString = "Input File Name: ";
    private String  transposeString = "Transpose Input File";
    private String outputFileNameString = "Output File Name: ";
    private String numTimePointsString = "Total number of dose groups or time points: ";
    private String numSampleSizesString = "Vector of sample sizes per dose/time point: ";
    private String numBootStrapsString = "Number of initial bootstrap samples: ";
    private String maxBootStrapsString = "Maximum number of bootstrap samples: ";
    private String firstPvalueString = "FDR level for performing the actual test: ";
    private String s0PercentileString = "Percentile to use for s0 adjustment(%):";
    private String randomSeedString = "Bootstrap random seed: ";
    private String LogTransformTypeString="Are data already log transformed?";
    private String longitudinalString= "Longitudinal sampling";
    
    private JComboBox analysisTypeCombo;
    private JTextField inputFileNameField;
    private JCheckBox  transposeCheckBox;
    private JTextField outputFileNameField;
    private JTextField numTimePointsField;
    private JTextField numSampleSizesField;
    private JTextField numBootStrapsField;
    private JTextField maxBootStrapsField;
    private JTextField firstPvalueField;
    private JTextField s0PercentileField;
    private Box   randomSeedBox;
    private JRadioButton automaticRandomButton;
    private JRadioButton manualRandomButton;
    private JTextField randomSeedField;
    private JComboBox LogTransformTypeComboBox;
    private JCheckBox longitudinalCheckBox;
    



	// constructor
	public  InitialInputWindow( JFrame frame, Origen_Data mainDoc)
	{
		
		// get values from main doc
		m_MainDoc = mainDoc;
        // Read here because the longitudinal check box built below takes its initial state from
        // this field.
        m_LongitudinalSampling = m_MainDoc.getLongitudinalSampling();
        
        setLayout(new BorderLayout());
        
        johnFrame = frame;
		
		
        // make labels
        analysisTypeLabel = new JLabel( analysisTypeString );
        analysisTypeLabel.setToolTipText("The type of analysis to perform");
        
        inputFileNameLabel = new JLabel( inputFileNameString );
        inputFileNameLabel.setToolTipText("The file containing the source data");
        
        outputFileNameLabel = new JLabel( outputFileNameString );
        outputFileNameLabel.setToolTipText("The file where the fitted results will be stored.");
        
        numTimePointsLabel = new JLabel( numTimePointsString );
        numTimePointsLabel.setToolTipText("The number of time points that make up a profile");
        
        numSampleSizesLabel = new JLabel( numSampleSizesString );
        numSampleSizesLabel.setToolTipText("The number of samples in the source data. This data must be entered as a vector (e.g. \"4,4,4,4\")");
        
        numBootStrapsLabel = new JLabel ( numBootStrapsString );
        numBootStrapsLabel.setToolTipText("The number of initial boot strap points used for the analysis.");
        
        maxBootStrapsLabel = new JLabel ( maxBootStrapsString );
        maxBootStrapsLabel.setToolTipText("The maximum number of boot straps used when selecting significant genes.");
        
        firstPvalueLabel = new JLabel ( firstPvalueString );
        firstPvalueLabel.setToolTipText("The FDR level to use when selecting significant genes.");
        
        s0PercentileLabel = new JLabel (s0PercentileString);
        s0PercentileLabel.setToolTipText("Percentile of standard error values used to moderate effects of low variance values");

        randomSeedLabel = new JLabel ( randomSeedString );
        randomSeedLabel.setToolTipText("The seed value used to generate the randomized bootstrap values.");
        
        LogTransformTypeLabel = new JLabel (LogTransformTypeString);
        LogTransformTypeLabel.setToolTipText("Specify the type of log transpose to apply or already applied to the data");
        
        longitudinalLabel = new JLabel(longitudinalString);
        longitudinalLabel.setToolTipText("Replicates pertain to the same individuals (repeated measures)");
        
         transposeLabel = new JLabel(transposeString);
         transposeLabel.setToolTipText("Data in input file is transposed so that each gene's data is listed in a column");
        
        // make textFields
        inputFileNameField = new JTextField(40);
        outputFileNameField  = new JTextField(40);
        
        numTimePointsField = new JTextField( 40 );
        
        numSampleSizesField = new JTextField(40);
        
        numBootStrapsField = new JTextField( 40 );
        
        maxBootStrapsField = new JTextField( 40 );
        
        firstPvalueField = new JTextField(40);
        
        s0PercentileField = new JTextField(40);
        
        randomSeedField = new JTextField(10);
        // box that will contain the line
        randomSeedBox = Box.createHorizontalBox();
        
        
        // make the radio buttons for the random seed
        automaticRandomButton = new JRadioButton("Automatic  ", false);
        manualRandomButton = new JRadioButton("Manual  ", true);
  
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(automaticRandomButton);
        radioGroup.add(manualRandomButton);
        
        randomSeedBox.add(automaticRandomButton);
        randomSeedBox.add(manualRandomButton);
        randomSeedBox.add(randomSeedField);
        
        
        // assign these two buttons to two action commands
        automaticRandomButton.setActionCommand ("autoRandom");
        automaticRandomButton.addActionListener(this);
        manualRandomButton.setActionCommand("manualRandom");
        manualRandomButton.addActionListener(this);

        
        analysisTypeCombo = new JComboBox();
        // The combo lists the options in constant order, so an item's index matches the analysis
        // type constants used in setValuesInControls.
        for (int i=0; i < STR_ANALYSIS_TYPE_OPTIONS.length; i++) {
        	analysisTypeCombo.addItem(STR_ANALYSIS_TYPE_OPTIONS[i]);
        }
        analysisTypeCombo.setActionCommand("m_AnalysisType");
        analysisTypeCombo.addActionListener(this);
        
        LogTransformTypeComboBox= new JComboBox();
        for (int i = 0;i<STR_LOG_TRANSFORM_OPTIONS.length;i++){
        	LogTransformTypeComboBox.addItem(STR_LOG_TRANSFORM_OPTIONS[i]);
        }
        LogTransformTypeComboBox.setActionCommand("m_TakeLog");
        LogTransformTypeComboBox.addActionListener(this);
        
        // A check box's initial state here is provisional; setValuesInControls later overwrites it
        // with the values loaded from the document.
        longitudinalCheckBox = new JCheckBox("Longitudinal sampling", m_LongitudinalSampling);
        longitudinalCheckBox.setActionCommand("m_LongitudinalSampling");
        longitudinalCheckBox.addActionListener(this);
        
        // m_Transpose still has its default false at this point, because getValuesFromMainDoc runs
        // only at the end of the constructor.
        transposeCheckBox = new JCheckBox("Transpose input file", m_Transpose);
        transposeCheckBox.setActionCommand("m_Transpose");
        transposeCheckBox.addActionListener(this);
        
        // make the buttons
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        ok.setActionCommand("ok");
        
        JButton help = new JButton("Help");
        help.addActionListener(this);
        help.setActionCommand("help");
        
        // make the side buttons
        browseInputButton = new JButton("Browse...");
        // The browse buttons get no explicit action command, so Swing uses their text "Browse..."
        // as the command; actionPerformed matches that text and then tells the two buttons apart
        // by event source.
        browseInputButton.addActionListener(this);
        browseInputButton.setToolTipText("Browse for input file");
        browseOutputButton = new JButton("Browse...");
        browseOutputButton.addActionListener(this);
        browseOutputButton.setToolTipText("Browse for output file");
        // This button is recognised by its source in actionPerformed, not by its command.
        sampleSizeButton   = new JButton("Enter Sample Sizes...");
        sampleSizeButton.addActionListener(this);
        sampleSizeButton.setToolTipText("Enter the sample sizes for each dose/time point");
        
       	// associate labels with fields
        analysisTypeLabel.setLabelFor(analysisTypeCombo);
        inputFileNameLabel.setLabelFor( inputFileNameField );
        outputFileNameLabel.setLabelFor( outputFileNameField );
        numTimePointsLabel.setLabelFor    ( numTimePointsField );
        numSampleSizesLabel.setLabelFor   ( numSampleSizesField );
        numBootStrapsLabel.setLabelFor    ( numBootStrapsField );
        maxBootStrapsLabel.setLabelFor    (maxBootStrapsField );
        firstPvalueLabel.setLabelFor( firstPvalueField  );
        s0PercentileLabel.setLabelFor (s0PercentileField);
        randomSeedLabel.setLabelFor( randomSeedBox);
        LogTransformTypeLabel.setLabelFor(LogTransformTypeComboBox);
        transposeLabel.setLabelFor(transposeCheckBox);
        
        // make the panel that contains the buttons
        JPanel sideButtonPane = new JPanel( new GridLayout(14, 1, 20, 20) );
        
        JSeparator sep= new JSeparator();
		sep.setVisible(false);
		sideButtonPane.add(sep);
		sideButtonPane.add( browseInputButton );
		sideButtonPane.add( browseOutputButton );
        
		sep= new JSeparator();
		sep.setVisible(false);
		sideButtonPane.add(sep);
		sideButtonPane.add( sampleSizeButton );
		
        
        // make the panel
        JPanel labelPane = new JPanel( new GridLayout( 0,1,13, 20) );
        labelPane.add( analysisTypeLabel );
        labelPane.add( inputFileNameLabel );
        labelPane.add( outputFileNameLabel );
        labelPane.add( numTimePointsLabel );
        labelPane.add( numSampleSizesLabel );
        labelPane.add( numBootStrapsLabel );

        labelPane.add( maxBootStrapsLabel );
        labelPane.add( firstPvalueLabel );
        labelPane.add( s0PercentileLabel );
        labelPane.add( randomSeedLabel );
        labelPane.add( LogTransformTypeLabel );
        labelPane.add(longitudinalLabel);
        labelPane.add(transposeLabel);
        labelPane.add(new JSeparator(SwingConstants.HORIZONTAL));
        
        JPanel fieldPane = new JPanel( new GridLayout( 0,1,13, 20) );
        fieldPane.add( analysisTypeCombo );
        fieldPane.add( inputFileNameField );
        fieldPane.add( outputFileNameField  );
        fieldPane.add( numTimePointsField );
        fieldPane.add( numSampleSizesField );
        fieldPane.add( numBootStrapsField );
  
        fieldPane.add( maxBootStrapsField );
        fieldPane.add( firstPvalueField  );
        fieldPane.add( s0PercentileField);
        fieldPane.add( randomSeedBox );
        fieldPane.add( LogTransformTypeComboBox );
        fieldPane.add(longitudinalCheckBox);
        fieldPane.add(transposeCheckBox);
       
        fieldPane.add(new JSeparator(SwingConstants.HORIZONTAL));
        
        // make the panel that contains the buttons
        JPanel buttonPane = new JPanel( new GridLayout(1, 0, 50, 20) );
		sep= new JSeparator();
		sep.setVisible(false);
		buttonPane.add(sep);
		buttonPane.add( ok  );
		buttonPane.add( help  );
		sep= new JSeparator();
		sep.setVisible(false);
		buttonPane.add(sep);

      
        setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
          
        // add stuff to the window
        add(labelPane, BorderLayout.WEST);
		add(fieldPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);
		add(sideButtonPane, BorderLayout.EAST);
		
		// set the icon
		LocatorClass locator = new LocatorClass();
		// The icon image is loaded from the directory that LocatorClass gives.
		java.awt.Image image = Toolkit.getDefaultToolkit().getImage(locator.pathString + "/GRAPH05.GIF");
		if( image != null ) { frame.setIconImage(image); }

		// set the values
		getValuesFromMainDoc();
		setValuesInControls();
		setDependentControls();
	}
	
	// handle the buttons
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Each branch below handles one control; the string commands are the ones set in the
		// constructor, and the sample-size button is matched by source.
		if( "ok".equals(e.getActionCommand()) )
		{
			setAndVerifySettings();
		}
		else if( "Browse...".equals(e.getActionCommand()) )
		{
			JFileChooser fc = new JFileChooser();

			if( e.getSource() == browseInputButton ) {
				m_InputFileName = inputFileNameField.getText().trim();
				
				// if the file exists, set it as the selected file
				File file = new File( m_InputFileName );
				// An existing file from the text field is preselected so the chooser opens at it;
				// a missing path leaves the chooser at its default directory.
				if( file.exists() ) {
					fc.setSelectedFile( file );
					fc.setCurrentDirectory( file );
				}
				
				// Custom approve text for the input file; the output file below uses the standard
				// save dialog.
				int returnVal = fc.showDialog( this, "Select Input File" );
				
				if( returnVal == JFileChooser.APPROVE_OPTION ) {
					m_InputFileName = fc.getSelectedFile().getAbsolutePath();
					inputFileNameField.setText( m_InputFileName );
				}
			}
			else if( e.getSource() == browseOutputButton ) {
				m_OutputFileName = outputFileNameField.getText().trim();
				
				// if the file exists, set it as the selected file
				File file = new File( m_OutputFileName );
				if( file.exists() ) {
					fc.setSelectedFile( file );
					fc.setCurrentDirectory( file );
				}
				
				int returnVal = fc.showSaveDialog( this );
				
				if( returnVal == JFileChooser.APPROVE_OPTION ) {
					m_OutputFileName = fc.getSelectedFile().getAbsolutePath();
					outputFileNameField.setText( m_OutputFileName );
				}
			}
		}
		else if( e.getSource() == sampleSizeButton )
		{
			String tmpStr;
			int i;
			
			// The parse also updates m_NumTimePoints as a side effect. Counts of 1 or less open no
			// dialogs, and a count that is not a number is reported.
			try {
				m_NumTimePoints = Integer.parseInt( numTimePointsField.getText().trim() );
			}
			catch( NumberFormatException exc ) {
				JOptionPane.showMessageDialog( this,
						"Error in user input. You must enter numerical values",
						"Error",
						JOptionPane.ERROR_MESSAGE );
				return;
			}
			if( m_NumTimePoints > 1 )
			{
				// Builds a comma-separated list from one dialog per time point; for 3 points with
				// answers 4, 5 and 4 the text becomes "4,5,4", with no comma after the last value.
				// The answers are not checked here; processSampleSizes checks them on OK.
				m_NumSampleSizesText = "";
				for( i=0; i < m_NumTimePoints; i++ )
				{
					tmpStr = JOptionPane.showInputDialog( this, "Enter sample size for time point " + (i + 1),"" );
				  	// Cancelling any dialog discards the answers already collected.
				  	if( tmpStr == null ) { 
				  		m_NumSampleSizesText = ""; 
				  		break; }
				  	m_NumSampleSizesText += tmpStr;
				  	if ( i < (m_NumTimePoints - 1) ) m_NumSampleSizesText += ",";
				}
			  	// An empty result leaves the sample sizes field as it was.
			  	if( m_NumSampleSizesText.length() > 0 )
			  		numSampleSizesField.setText( m_NumSampleSizesText );
			}
		}
		else if( "help".equals(e.getActionCommand()) )
		{
			LocatorClass locator = new LocatorClass();
			new HelpWindow( "ORIOGEN Help", locator.pathString + "/Initial_help.htm" );
		}
		else if( "autoRandom".equals(e.getActionCommand()) )
		{
			randomSeedField.setVisible(false);
			// Repaints the panel at once so the hidden field disappears from the seed row.
			paintAll(getGraphics());			
			
		}
		else if( "manualRandom".equals(e.getActionCommand()) )
		{
			randomSeedField.setVisible(true);			
			paintAll(getGraphics());
		}
		else if( "m_TakeLog".equals(e.getActionCommand()))
		{
			// Stored as the selected index and sent to the document as the log transform type on
			// OK.
			m_LogTransformType = LogTransformTypeComboBox.getSelectedIndex();			
		}
		else if ("m_LongitudinalSampling".equals(e.getActionCommand()))
		{
			m_LongitudinalSampling = longitudinalCheckBox.isSelected();
		}
		else if ("m_Transpose".equals(e.getActionCommand()))
		{
			m_Transpose = transposeCheckBox.isSelected();
		}
		else if ("m_AnalysisType".equals(e.getActionCommand()))
		{
			String tmpStr = analysisTypeCombo.getSelectedItem().toString();
			// Case-insensitive text match; the multiple pairwise type is found by the item text,
			// not by its index.
			m_mdFdr = tmpStr.toLowerCase().contains("multiple pairwise");
			setDependentControls();
		}
		
		
	}
	
	/**
	 * Checks the entries in a fixed order; each failure shows a message (or none, where a helper
	 * returns an invalid value) and returns early. The transpose flag is set on the document
	 * before the checks, but every other setting is written only after all checks pass.
	 */
	private void setAndVerifySettings()
	{
	    boolean manualRandomSeedSelected = false;
		// set the global variables
		m_InputFileName = inputFileNameField.getText().trim();
		m_OutputFileName = outputFileNameField.getText().trim();
		
		if ( m_InputFileName.length() == 0 ) {
			JOptionPane.showMessageDialog( this,
					"You must enter a path and filename in the Input File Name field.",
					"Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}

		if ( m_OutputFileName.length() == 0 ) {
			JOptionPane.showMessageDialog( this,
					"You must enter a path and filename in the Output File Name field.",
					"Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}
		

		// Check for valid input filename and get number of genes at same time. countLines reads
		// the file in the layout that the transpose box gives.
		m_MainDoc.setTranspose(m_Transpose);
		m_NumGenes = m_MainDoc.countLines(m_InputFileName,this);
		// A negative count also ends the method, but no message is shown here.
		if (m_NumGenes < 1) {
			if (m_NumGenes == 0) {
				JOptionPane.showMessageDialog( this,
						"The file <" + m_InputFileName + "> does not exist or is not a tab-delimited file.",
						"Error",
						JOptionPane.ERROR_MESSAGE );
			}
			return;
		}

		// Any parsing failure in this block, including one thrown by processSampleSizes, jumps to
		// the catch below.
		try{					
			
			m_NumTimePoints = Integer.parseInt( numTimePointsField.getText().trim() );
			m_NumSampleSizesText = numSampleSizesField.getText();

			
			// Accepts 2 to 29. Sizes are stored from index 1 of the 30-slot m_SampleSizeDefault array.
			if ( m_NumTimePoints <= 1 || m_NumTimePoints > 29 ) {
				JOptionPane.showMessageDialog( this,
						"The number of dose groups or time points must greater than 1 and less than 30.",
						"Error",
						JOptionPane.ERROR_MESSAGE );
				return;
			}

			// Process the sample sizes
			int numDataColumns = m_MainDoc.getNumDataColumns();
			// processSampleSizes shows its own message and returns false on a sum, count or size
			// error.
			if(!processSampleSizes(numDataColumns))return;

						
			m_NumInitialBootStraps = Integer.parseInt( numBootStrapsField.getText().trim() );
			m_MaxNumBootStraps = Integer.parseInt( maxBootStrapsField.getText().trim() );
			// A negative result counts as invalid and ends the method with no further message
			// here; the same holds for the s0 percentile.
			m_FDRLevel = ResultsViewer.getDoubleValue( firstPvalueField.getText().trim(), true );
			// Verify m_FDRLevel was a valid number
			if( m_FDRLevel < 0.0 ) { return; }
			
			m_S0Percentile = ResultsViewer.getDoubleValue( s0PercentileField.getText().trim(), true );
			// Verify m_S0Percentile was a valid number
			if( m_S0Percentile < 0.0 ) { return; }
			
			if(automaticRandomButton.isSelected())
			{
				m_RandomSeed = -1; 
			}
			else{
				// The flag is set before the seed is parsed, so the catch can show the
				// seed-specific message when this parse fails.
				manualRandomSeedSelected = true;
				m_RandomSeed = Integer.parseInt( randomSeedField.getText().trim() );
			}
			
		}
		catch( Exception exc ){
			// The seed message is chosen only when manual seeding was reached; earlier failures
			// get the general message.
			if (manualRandomSeedSelected)
				JOptionPane.showMessageDialog(this,
								"Error in user input. You must enter a numeric integer value for the manual random seed value ",
								"Error",
								JOptionPane.ERROR_MESSAGE );
			else{
				JOptionPane.showMessageDialog(this,
						"Error in user input. You must enter numerical values",
						"Error",
						JOptionPane.ERROR_MESSAGE);
			}
			return;

		}
			
		// verify bootstraps are OK
		if ( m_NumInitialBootStraps < 1 ) {
			JOptionPane.showMessageDialog( this,
					"The number of bootstraps must be greater than 0.",
					"Error",
					JOptionPane.ERROR_MESSAGE );
			return;
				}
		// verify that max number is larger than initial number of bootstraps
		if ( !m_mdFdr) {
			if ( m_MaxNumBootStraps < m_NumInitialBootStraps ) {
				JOptionPane.showMessageDialog( this,
						"The maximum number of bootstraps must be greater than 0.",
						"Error",
						JOptionPane.ERROR_MESSAGE );
				return;
				}
		}

		// check the FDR level
		if ( m_FDRLevel <= 0 || m_FDRLevel > 1.01 )
		{			
			JOptionPane.showMessageDialog( this,
					"The FDR level must be between 0 and 1.",
					"Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}
		// Verify that all sample sizes are equal if using longitudinal sampling
		if (m_LongitudinalSampling) {
			for (int i=2; i<=m_NumTimePoints; i++) {
				if (m_SampleSizeDefault[i] != m_SampleSizeDefault[i-1]){
					JOptionPane.showMessageDialog( this,
							"For longitudinal sampling all sample sizes must be the same",
							"Error",
							JOptionPane.ERROR_MESSAGE );
						return;
				}
			}
		}

		
		// check to see if the file exists
		int response = JOptionPane.YES_OPTION;
		File file1 = new File(m_OutputFileName);
		if (file1.exists()) {
			response = JOptionPane.showConfirmDialog(this,
					"The file " + m_OutputFileName + " will be overwritten. " +
					"Are you sure you want to continue?",
					"Warning",
					JOptionPane.YES_NO_OPTION);
			// check response (if no then return)
			if (response == JOptionPane.NO_OPTION) {
				return;
			}
						
		}
		// is the file read only
		if (UtilityFunctions.checkReadOnly(file1)) {
			JOptionPane.showMessageDialog( this,
					"The file " + file1.toString()
					+ " is read-only. Please change the file attribute or select a new file name.",
					"Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}
		
		// at  this point all is good, so we can set the data into the main doc
		m_MainDoc.setInputFileName(m_InputFileName);
	    m_MainDoc.setOutputFileName(m_OutputFileName);
	    m_MainDoc.setLookupFileName("");
	    m_MainDoc.setNumTimePoints(m_NumTimePoints);
	    m_MainDoc.setSampleSizeDefault(m_SampleSizeDefault);
	    m_MainDoc.setNumInitialBootStraps(m_NumInitialBootStraps);
	    m_MainDoc.setMaxNumBootStraps(m_MaxNumBootStraps);
	    m_MainDoc.setFDRLevel(m_FDRLevel);
	    m_MainDoc.setS0Percentile(m_S0Percentile);
	    m_MainDoc.setRandomSeed(m_RandomSeed);
	    m_MainDoc.setLogTransformType(m_LogTransformType);
	    m_MainDoc.setLongitudinalSampling(m_LongitudinalSampling);
	    m_MainDoc.setTranspose(m_Transpose);
	    m_MainDoc.setmdFdr(m_mdFdr);
	    m_MainDoc.setNumGenes(m_NumGenes);
	
	    // instruct the main window to show the next window
	    johnFrame.setVisible(false);
		m_MainDoc.initialInputWindowClosed();
   
	}

	/**
	 * Called at start-up and whenever the analysis type changes; the multiple pairwise type
	 * disables the maximum bootstrap, longitudinal and s0 percentile controls.
	 */
	private void setDependentControls()
	{
		// disable these for the multiple pairwise analysis
		maxBootStrapsLabel.setEnabled(!m_mdFdr);
		maxBootStrapsField.setEnabled(!m_mdFdr);
		longitudinalLabel.setEnabled(!m_mdFdr);
		longitudinalCheckBox.setEnabled(!m_mdFdr);
		s0PercentileLabel.setEnabled(!m_mdFdr);
		s0PercentileField.setEnabled(!m_mdFdr);
	}
	// method for setting values in the window
	private void setValuesInControls( )
	{
		inputFileNameField.setText( m_InputFileName );
		outputFileNameField.setText( m_OutputFileName );
		numTimePointsField.setText( String.valueOf(m_NumTimePoints) );
		numSampleSizesField.setText( m_NumSampleSizesText );
		numBootStrapsField.setText( String.valueOf(m_NumInitialBootStraps) );
		firstPvalueField.setText(String.valueOf(m_FDRLevel));
		// A seed of -1 selects Automatic and hides the seed field; any other value selects Manual
		// and shows the number in the field.
		if(m_RandomSeed==-1)
		 {
			automaticRandomButton.setSelected(true);
			randomSeedField.setVisible(false);
		 }
		else{
			manualRandomButton.setSelected(true);
			randomSeedField.setText(String.valueOf(m_RandomSeed));
			}
		// The stored log transform type is used directly as a combo index, so it must lie within
		// the option list.
		LogTransformTypeComboBox.setSelectedIndex(m_LogTransformType);
		transposeCheckBox.setSelected(m_Transpose);
		maxBootStrapsField.setText(String.valueOf(m_MaxNumBootStraps));
		longitudinalCheckBox.setSelected(m_LongitudinalSampling);
		s0PercentileField.setText(String.valueOf(m_S0Percentile));
		if (m_mdFdr) {
			// MDFDR_ANALYSIS must index the option whose text contains "multiple pairwise".
			// Selecting an index fires actionPerformed, which recomputes m_mdFdr from the item text
			// and calls setDependentControls.
			analysisTypeCombo.setSelectedIndex(MDFDR_ANALYSIS);
		}
		else
		{
			analysisTypeCombo.setSelectedIndex(STANDARD_ANALYSIS);
		}
	}

	
	// method to get values from the main doc to the dialog box
	private void getValuesFromMainDoc()
	{
		m_LongitudinalSampling = m_MainDoc.getLongitudinalSampling();
		m_mdFdr = m_MainDoc.getmdFdr();
		m_Transpose = m_MainDoc.getTranspose();
		
		m_InputFileName=m_MainDoc.getInputFileName()  ;
		m_OutputFileName=m_MainDoc.getOutputFileName();
		m_NumTimePoints=m_MainDoc.getNumTimePoints();
		m_NumInitialBootStraps=m_MainDoc.getNumInitialBootStraps();
		m_MaxNumBootStraps=m_MainDoc.getMaxNumBootStraps();
		m_LogTransformType=m_MainDoc.getLogTransformType();
		m_FDRLevel=m_MainDoc.getFDRLevel();
		m_S0Percentile=m_MainDoc.getS0Percentile();
		m_RandomSeed=m_MainDoc.getRandomSeed();
		m_NumSampleSizesText=m_MainDoc.getNumSampleSizesText();
			
	}
	
	// method to process the entered sample sizes
	private boolean processSampleSizes(int numDataColumns)
	
	{
		
		int x, imCounter;
		int imSum;//sum of sample sizes
		char myChar;
		int test, sampleDigit;
		String myString, digitsString;
		
		//Parse the sample sizes from the input field and transfers into an array
		x=0;
		imSum = 0;
		// Starts at 1 so sizes are stored from index 1, matching the loops over
		// m_SampleSizeDefault elsewhere.
		imCounter = 1; 
		final int length=m_NumSampleSizesText.length();
		myString = ""; digitsString ="";
		while (x < length) {
			myChar = m_NumSampleSizesText.charAt(x);
			myString = String.valueOf(myChar);
			test = Character.getType(myChar);
			if (test == Character.DECIMAL_DIGIT_NUMBER) {
				digitsString += myString;
				// The last character being a digit flushes the final number, since no separator
				// follows it.
				if (x == length - 1){
					sampleDigit = Integer.parseInt(digitsString);
					imSum += sampleDigit;
					m_SampleSizeDefault[imCounter] = sampleDigit;
					imCounter++; 
				} 
				x++;
			} else {
				// Every non-digit character acts as a separator; two in a row, as in "4,,4" or "4,
				// 4", parse an empty string and throw NumberFormatException, which the caller's
				// catch reports as a general input error.
				sampleDigit = Integer.parseInt(digitsString);
				imSum += sampleDigit;
				m_SampleSizeDefault[imCounter] = sampleDigit;
				imCounter++; 
				digitsString =""; 
				x++;
			}
		}
		// The message names rows or columns to match the transpose setting.
		if ( imSum != numDataColumns) {
			if (m_Transpose) {
			JOptionPane.showMessageDialog( this,
					"The sum of the sample sizes (" + imSum + ") does not equal the number of input data rows ("
					+ numDataColumns + ").",
					"Error",
					JOptionPane.ERROR_MESSAGE );}
			else {
			JOptionPane.showMessageDialog( this,
					"The sum of the sample sizes (" + imSum + ") does not equal the number of input data columns ("
					+ numDataColumns + ").",
					"Error",
					JOptionPane.ERROR_MESSAGE );}
			numSampleSizesField.grabFocus();
			return false; }

		 // make sure the sample size string has the correct number of digits
		if ( imCounter-1 != m_NumTimePoints ) {
			JOptionPane.showMessageDialog( this,
					"The sample size input string does not have the correct number of time points (" + m_NumTimePoints + ").",
					"Error",
					JOptionPane.ERROR_MESSAGE );
				numSampleSizesField.grabFocus();
				return false; }

		// make sure all sample sizes are greater than 1
		for( int i=1; i<=m_NumTimePoints; i++ )
		{
			if( m_SampleSizeDefault[i] <= 1 ) {
				JOptionPane.showMessageDialog( this,
						"All samples sizes must be greater than one.",
						"Error",
						JOptionPane.ERROR_MESSAGE );
					numSampleSizesField.grabFocus();
					return false; }
		}
		return true;
	}
    
}
