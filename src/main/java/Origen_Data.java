import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class contains the master constants and variables for the programs.
 */
public class Origen_Data implements OriogenConstants{

    // Constants
    private final String SETTINGS_FILENAME = "InputSettings.txt";


    // Run-time parameters from the input screen
    private boolean m_Transpose;
    private int m_NumGenes;
    public int m_NumTimePoints;
    private int m_NumProfiles;
    private int m_NumInitialBootStraps;
    private int m_MaxNumBootStraps;
    private double m_FDRLevel;
    private double m_S0Percentile;  /* Percentile used to calculate S0 to adjust t scores for mdFDR */
    private int m_RandomSeed = -1;
    private String m_InputFileName = "";
    private String m_OutputFileName = "SelectedGenes.txt";
    private String m_LookupFileName = "Agilent_RatOligo.txt";
    private String m_ErrorFileName;
    private int m_LogTransformType; // additional information about the data itself
    private boolean m_LongitudinalSampling;
    private boolean m_mdFdr;  /* Two pairwise multiple comparisons, parameters for mdFDR */
    private boolean m_TwoGroups;
    private List m_mdFdrComparisonList = new ArrayList();
    private String m_NumSampleSizesText;
    private int m_NumDataColumns;
    private boolean m_ResultsShown = false;
    

    // Other user-selectable run-time parameters
    private boolean m_HeaderRowPresent = false;
    private boolean m_DescColumnPresent = false;
    private int[] m_SampleSizeDefault = new int[MAX_NUM_TIME_POINTS];
    private String[] m_GroupNameArray = new String[MAX_NUM_TIME_POINTS];
    private int m_NumGenesSelected = 0;
    private int m_LinesReadAtUserBreak = 0;
    private int m_NumErrors = 0;
    private String m_TransposeInputFileName;
    private double m_SubRegionPValue = DEFAULT_SUBREGION_P_VALUE;
    private boolean m_CheckSubRegions = false;

    // Storage Arrays
    private ProfileStruct[] m_ProfileTable = new ProfileStruct[MAX_NUM_PROFILES];
    private int m_LastProfileIndex = 0;
    
    // GUI Components
    private SliderWindow m_SliderWin;
    private JPanel m_LogPanel;  // panel used to hold log of temporary stuff
    private Timer m_DeathTimer;
    private DeathTimerTask m_HideSplashTimerTask;
    private JFrame m_SplashWindow;
    private JFrame m_InputFrame;
    private ProgressWindow m_ProgressWin;
    private GeneProcessor m_GeneProcessor;
    

    /**
     * The profile table and the group names are filled eagerly, so callers may index any slot up
     * to the maximum without a null check.
     */
    public Origen_Data() {
        int i;

        // Initialize profile structs contained in the profile table
        for (i=0; i<MAX_NUM_PROFILES; i++) {
            // Profile user numbers are 1-based, so table slot i holds the profile the user sees as
            // number i+1.
            m_ProfileTable[i] = new ProfileStruct(i+1);
        }

        // Default Group Names
        for (i=0; i<MAX_NUM_TIME_POINTS; i++) {
            // Group names are likewise 1-based, as in "Group1", "Group2", and so on.
            m_GroupNameArray[i] = "Group" + (i+1);
        }
    }

    // ****************************************************
    // Property Get/Let Simple Methods
    // ****************************************************
    /**
     * @return the m_Transpose
     */
    public boolean getTranspose() {
        return m_Transpose;
    }

    /**
     * @param value the m_Transpose to set
     */
    public void setTranspose(boolean value) {
        m_Transpose = value;
    }

    /**
     * @return the m_NumGenes
     */
    public int getNumGenes() {
        return m_NumGenes;
    }

    /**
     * @param value the m_NumGenes to set
     */
    public void setNumGenes(int value) {
        m_NumGenes = value;
    }

    /**
     * @return the m_NumTimePoints
     */
    public int getNumTimePoints() {
        return m_NumTimePoints;
    }

    /**
     * @param value the m_NumTimePoints to set
     */
    public void setNumTimePoints(int value) {
        m_NumTimePoints = value;
    }

    /**
     * @return the m_NumInitialBootStraps
     */
    public int getNumInitialBootStraps() {
        return m_NumInitialBootStraps;
    }

    /**
     * @param value the m_NumInitialBootStraps to set
     */
    public void setNumInitialBootStraps(int value) {
        m_NumInitialBootStraps = value;
    }

    /**
     * @return the m_MaxNumBootStraps
     */
    public int getMaxNumBootStraps() {
        return m_MaxNumBootStraps;
    }

    /**
     * @param value the m_MaxNumBootStraps to set
     */
    public void setMaxNumBootStraps(int value) {
        m_MaxNumBootStraps = value;
    }

    /**
     * @return the m_FDRLevel
     */
    public double getFDRLevel() {
        return m_FDRLevel;
    }

    /**
     * @param value the m_FDRLevel to set
     */
    public void setFDRLevel(double value) {
        m_FDRLevel = value;
    }

    /**
     * @return the m_S0Percentile
     */
    public double getS0Percentile() {
        return m_S0Percentile;
    }

    /**
     * @param value the m_S0Percentile to set
     */
    public void setS0Percentile(double value) {
        m_S0Percentile = value;
    }

    /**
     * @return the m_RandomSeed
     */
    public int getRandomSeed() {
        return m_RandomSeed;
    }

    /**
     * @param value the m_RandomSeed to set
     */
    public void setRandomSeed(int value) {
        m_RandomSeed = value;
    }

    /**
     * @return the m_InputFileName
     */
    public String getInputFileName() {
        return m_InputFileName;
    }

    /**
     * @param value the m_InputFileName to set
     */
    public void setInputFileName(String value) {
        m_InputFileName = value;
    }

    /**
     * @return the m_OutputFileName
     */
    public String getOutputFileName() {
        return m_OutputFileName;
    }

    /**
     * @param value the m_OutputFileName to set
     */
    public void setOutputFileName(String value) {
        m_OutputFileName = value;
    }

    /**
     * @return the m_LookupFileName
     */
    public String getLookupFileName() {
        return m_LookupFileName;
    }

    /**
     * @param value the m_LookupFileName to set
     */
    public void setLookupFileName(String value) {
        m_LookupFileName = value;
    }

    /**
     * @return the m_ErrorFileName
     */
    public String getErrorFileName() {
        return m_ErrorFileName;
    }

    /**
     * @param value the m_ErrorFileName to set
     */
    public void setErrorFileName(String value) {
        m_ErrorFileName = value;
    }

    /**
     * @return the m_LogTransformType
     */
    public int getLogTransformType() {
        return m_LogTransformType;
    }

    /**
     * @param value the m_LogTransformType to set
     */
    public void setLogTransformType(int value) {
        m_LogTransformType = value;
    }

    /**
     * @return the m_LongitudinalSampling
     */
    public boolean getLongitudinalSampling() {
        return m_LongitudinalSampling;
    }

    /**
     * @param value the m_LongitudinalSampling to set
     */
    public void setLongitudinalSampling(boolean value) {
        m_LongitudinalSampling = value;
    }

    /**
     * @return the m_mdFdr
     */
    public boolean getmdFdr() {
        return m_mdFdr;
    }

    /**
     * @param value the m_mdFdr to set
     */
    public void setmdFdr(boolean value) {
        m_mdFdr = value;
    }

    /**
     * @return the m_TwoGroups
     */
    public boolean getTwoGroups() {
        return m_TwoGroups;
    }

    /**
     * @param value the m_TwoGroups to set
     */
    public void setTwoGroups(boolean value) {
        m_TwoGroups = value;
    }

    /**
     * @return the m_SampleSizeDefault
     */
    public int[] getSampleSizeDefault() {
        return m_SampleSizeDefault;
    }

    /**
     * @param values the m_SampleSizeDefault to set
     */
    public void setSampleSizeDefault(int[] values) {
        m_SampleSizeDefault = values;
    }

    /**
     * @return the m_NumDataColumns
     */
    public int getNumDataColumns() {
        return m_NumDataColumns;
    }

    /**
     * @return the m_NumSampleSizeText
     */
    public String getNumSampleSizesText() {
        return m_NumSampleSizesText;
    }

    /**
     * @return the m_CheckSubRegions
     */
    public boolean getCheckSubRegions() {
        return m_CheckSubRegions;
    }

    /**
     * @param value the m_CheckSubRegions to set
     */
    public void setCheckSubRegions(boolean value) {
        m_CheckSubRegions = value;
    }

    /**
     * @return the m_SubRegionPValue
     */
    public double getSubRegionPValue() {
        return m_SubRegionPValue;
    }

    /**
     * @param value the m_SubRegionPValue to set
     */
    public void setSubRegionPValue(double value) {
        m_SubRegionPValue = value;
    }

    /**
     * @return the m_GroupNameArray
     */
    public String[] getGroupNameArray() {
        return m_GroupNameArray;
    }

    /**
     * @return the m_DescColumnPresent
     */
    public boolean getDescColumnPresent() {
        return m_DescColumnPresent;
    }

    /**
     * @return the m_HeaderRowPresent
     */
    public boolean getHeaderRowPresent() {
        return m_HeaderRowPresent;
    }

    /**
     * @return the m_ProfileTable
     */
    public ProfileStruct[] getProfileTable() {
        return m_ProfileTable;
    }

    /**
     * @return the m_TransposeInputFileName
     */
    public String getTransposeInputFileName() {
        return m_TransposeInputFileName;
    }

    /**
     * Capture the current values in the sample-size array as a string
     * @return String containing sample sizes as separated integers
     */
    public String createSampleSizeString() {

        String returnValue;
        int i;

        // If m_NumTimePoints is 0 the result is empty, or just " / " when two groups are set.
        returnValue = "";

        // First group
        for (i=1; i<=m_NumTimePoints; i++) {
            // Slot 0 of the sample-size array is never written here; time points are stored from
            // index 1. With three time points and two groups, the first loop reads indices 1..3
            // and the second reads 4..6, giving a string like "3,3,3 / 4,4,4".
            returnValue = returnValue + String.valueOf(m_SampleSizeDefault[i]);
            if (i < m_NumTimePoints) {
                returnValue = returnValue + ",";
            }
        }

        // Second group
        if (m_TwoGroups) {
            returnValue = returnValue + " / ";
            for (i=m_NumTimePoints+1; i<=2*m_NumTimePoints; i++) {
                returnValue = returnValue + String.valueOf(m_SampleSizeDefault[i]);
                if (i < 2*m_NumTimePoints) {
                    returnValue = returnValue + ",";
                }
            }

        }

        return returnValue;
    }

    /**
     * Create and display the input screen
     */
    public void createAndShowGUI() {

        // Create and display the SplashScreen
        m_SplashWindow = new JFrame();

        //Create and set up the content pane.
        SplashPanel splashPanel = new SplashPanel();
        splashPanel.setOpaque(true); //content panes must be opaque
        m_SplashWindow.setContentPane(splashPanel);

        //Display the window.
        m_SplashWindow.setBounds(0,0,500,500);
        m_SplashWindow.setVisible(true);
        UtilityFunctions.centerInScreen(m_SplashWindow);

        //Create the components up front, so that they will be initialized and
        //ready to go if and when the user opens them.
        JFrame.setDefaultLookAndFeelDecorated(true);
        m_SliderWin = new SliderWindow(this);

        // Create and set up the window.
        m_InputFrame = new JFrame(VERSION_STRING + " -- Inputs");
        m_InputFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Set the initial values here
        readInputSettings();

        // Create and set up the content pane.
        JComponent newContentPane = new InitialInputWindow(m_InputFrame, this);
        newContentPane.setOpaque(true); //content panes must be opaque
        m_InputFrame.setContentPane(newContentPane);

        // Start the death timer for the splash window, hides the splash after 2 seconds
        m_DeathTimer = new Timer();
        m_HideSplashTimerTask = new DeathTimerTask();
        // The timer runs on its own thread rather than the Swing event thread. After 2000 ms its
        // task hands itself to the event thread, which hides the splash screen and shows the input
        // frame.
        m_DeathTimer.schedule( m_HideSplashTimerTask, 2000);

        // Setup the progress window
        m_ProgressWin = new ProgressWindow();

         /* Center the progress window */
        UtilityFunctions.centerInScreen(m_ProgressWin);

    }

    /**
     * This panel draws the logo centred in itself. If the panel is smaller than the image, the
     * offsets go negative and the image is clipped evenly on both sides.
     */
    private class SplashPanel extends javax.swing.JPanel{

        private javax.swing.ImageIcon logo;

        // Contructor
        public SplashPanel(){
            LocatorClass locator = new LocatorClass();
            logo = new javax.swing.ImageIcon(locator.pathString + "/ORIGEN.gif");
        }

        public void paint (java.awt.Graphics g) {
            java.awt.Rectangle rect = new java.awt.Rectangle();

            // Get the total panel bounds
            this.getBounds(rect);

            int x = (rect.width - logo.getIconWidth()) / 2;
            int y = (rect.height - logo.getIconHeight()) / 2;

            //Paint it
            logo.paintIcon(this,g,x,y);

        }
 
    }

    /**
     * This runs on the Timer thread about two seconds after createAndShowGUI; there it ends the
     * timer and runs itself again on the event thread. It needs m_SplashWindow, m_SliderWin and
     * m_InputFrame to be set by then.
     */
    private class DeathTimerTask extends TimerTask
    {
        public void run()
        {
           if (!SwingUtilities.isEventDispatchThread()) {
               m_DeathTimer.cancel();
               SwingUtilities.invokeLater(this);
               return;
           }
           // First hide the splash screen
           m_SplashWindow.setVisible(false);

            // Next show the input screen and the slider window
            UtilityFunctions.centerInScreen(m_SliderWin);

            m_InputFrame.pack();
            UtilityFunctions.centerInScreen(m_InputFrame);
            m_InputFrame.setVisible(true);

            // Show the how-to-use screen
            if (HelpWindow.isHideFlagSet() == false) {
                LocatorClass locator = new LocatorClass();
                new HelpWindow(VERSION_STRING + " -- Introduction to ORIOGEN",
                        locator.pathString + "/about_help.htm", true);
            }


        }
    }

    /**
     * Allow user to change input screen
     */
    public void popupInputWindow() {

        // Once the first run is done, closing the reopened input window only hides it. The initial
        // EXIT_ON_CLOSE would otherwise end the program.
        m_InputFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        m_InputFrame.setVisible(true);

    }

    

    /**
     * Perform initialization after the initial input screen has been closed
     */
    public void initialInputWindowClosed() {

        int lastSlash;

        // Write all the input values to the text file
        saveInputSettings();

        // Create the error file name, which is the same as the one read in but with "Errors.txt"
        // instead of "SelectedGenes.txt after the path.  Have to work hard here to fins the path
        // information for both UNIX and Windows.

        // First look for Windows path separators
        lastSlash = m_OutputFileName.lastIndexOf("\\" );

        // Look for UNIX path seperators, if none found
        if (lastSlash == -1) {
            lastSlash = m_OutputFileName.lastIndexOf("/" );
        }

        if (lastSlash == -1) {
            // No path separators found, create file in current directory
            m_ErrorFileName = "Errors.txt";
        }
        else {
            // Everything up to and including the last separator is kept.
            // "C:\\data\\SelectedGenes.txt" becomes "C:\\data\\Errors.txt".
            m_ErrorFileName = m_OutputFileName.substring(0, lastSlash+1) + "Errors.txt";
        }

        // Also create input file name to be used if we are transposing the input file.  Put this
        // new file in the same directory in which the original file was found.
        lastSlash = m_InputFileName.lastIndexOf("\\" );

        // Look for UNIX path delimiters, if needed
        if (lastSlash == -1) {
            lastSlash = m_InputFileName.lastIndexOf("/");
        }

        // Assemble the file name
        if (lastSlash == -1) {
            // No path separators found, create file in current directory
            this.m_TransposeInputFileName = "TransposeInput.txt";
        }
        else {
            // The transposed copy goes next to the input file. "/home/x/in.txt" becomes
            // "/home/x/TransposeInput.txt".
            m_TransposeInputFileName = m_InputFileName.substring(0, lastSlash+1) + "TransposeInput.txt";
        }

        // Initialize the slider window
        m_SliderWin.initialize();
        m_SliderWin.setVisible(true);
        m_SliderWin.generate_sliders();

        // Reset the log window
        m_SliderWin.resetLog();

        // Display the input data in the log window
        m_SliderWin.showProfilesInLog();

        // Show the text fields at the top of the slider window
        m_SliderWin.showPanels();
 
    }

    /**
     * Check for input file and set default values. We look for the values in the InputSettings.txt
     * file from the right directory but do not fail if we cannot find it.
     */
    private void readInputSettings() {

        try (BufferedReader rdr = new BufferedReader(new FileReader(SETTINGS_FILENAME))) {
    
            String inpLine;
            double tmpDouble;

            m_InputFileName =  rdr.readLine();
            m_OutputFileName = rdr.readLine();
            inpLine =  rdr.readLine();
            m_NumTimePoints = Integer.parseInt(inpLine);
            m_NumSampleSizesText = rdr.readLine();
            inpLine =  rdr.readLine();
            m_NumInitialBootStraps = Integer.parseInt(inpLine);
            inpLine =  rdr.readLine();
            m_FDRLevel = Double.parseDouble(inpLine);
            inpLine =  rdr.readLine();
            m_LookupFileName = inpLine;
            inpLine =  rdr.readLine();
            m_RandomSeed = Integer.parseInt(inpLine);
            
            // Only accept a subregion p-value that lies in (0, 1]
            inpLine =  rdr.readLine();
            // A subregion p-value outside (0, 1] is ignored and the default 0.10 is kept.
            tmpDouble = ResultsViewer.getDoubleValue(inpLine, false);
            if (tmpDouble > 0 && tmpDouble <= 1) {
                m_SubRegionPValue = tmpDouble;
            }

            // This line is the check-subregions flag, written by saveInputSettings.
            m_CheckSubRegions = Boolean.valueOf(rdr.readLine().trim());    // CheckSubRegions flag
            inpLine =  rdr.readLine().trim();

            // readLine().trim() has already run at this point. A missing line throws before this
            // test, which ends the whole read through the outer catch, so this null check never
            // takes effect.
            if (inpLine != null) {
                try {
                    // A non-numeric log-transform line falls back to TAKE_LOG. It does
                    // not abort the remaining reads.
                    m_LogTransformType = Integer.parseInt(inpLine);
                }
                catch (NumberFormatException ex)  {
                    m_LogTransformType = TAKE_LOG;
                }
            }
            inpLine =  rdr.readLine().trim();
            
            if (inpLine != null) {
                // Boolean.valueOf is true only for "true", ignoring case. Any other text gives
                // false.
                m_Transpose = Boolean.valueOf(inpLine);
            }

            inpLine = rdr.readLine().trim();

            if (inpLine != null) {
                m_MaxNumBootStraps = Integer.parseInt(inpLine);
            }

            inpLine = rdr.readLine().trim();

            if (inpLine != null) {
                m_LongitudinalSampling = Boolean.valueOf(inpLine);
            }
            
            inpLine = rdr.readLine().trim();

            if (inpLine != null) {
                m_S0Percentile = Double.parseDouble(inpLine);
            }

            inpLine = rdr.readLine().trim();
            
            if (inpLine != null) {
                m_mdFdr = Boolean.valueOf(inpLine);
            }

            inpLine = rdr.readLine().trim();

            if (inpLine != null) {
                m_TwoGroups = Boolean.valueOf(inpLine);
            }


            rdr.close();

        } catch(Exception exc) {
            // do nothing if we cannot read the file
        }

    
    }

    /**
     * Save the input settings to a text file, which is read in at the start
     * of the next run.
     */
    private void saveInputSettings() {

        try {

            BufferedWriter writer;
            FileWriter fw;

            // Write the values to the file

            fw = new FileWriter(SETTINGS_FILENAME, false);
            writer = new BufferedWriter(fw);

            writer.write(m_InputFileName);
            writer.newLine();

            writer.write(m_OutputFileName);
            writer.newLine();

            writer.write(String.valueOf(m_NumTimePoints));
            writer.newLine();

            // This saves the formatted sample-size string, not the array, so the text stays in
            // "a,b / c,d" form for the next run.
            writer.write(createSampleSizeString());
            writer.newLine();

            writer.write(String.valueOf(m_NumInitialBootStraps));
            writer.newLine();

            writer.write(String.valueOf(m_FDRLevel));
            writer.newLine();

            writer.write(m_LookupFileName);
            writer.newLine();

            writer.write(String.valueOf(m_RandomSeed));
            writer.newLine();

            writer.write(String.valueOf(m_SubRegionPValue));
            writer.newLine();

            writer.write(String.valueOf(m_CheckSubRegions));
            writer.newLine();
            
            writer.write(String.valueOf(m_LogTransformType));
            writer.newLine();

            writer.write(String.valueOf(m_Transpose));
            writer.newLine();

            writer.write(String.valueOf(m_MaxNumBootStraps));
            writer.newLine();

            writer.write(String.valueOf(m_LongitudinalSampling));
            writer.newLine();

            writer.write(String.valueOf(m_S0Percentile));
            writer.newLine();

            writer.write(String.valueOf(m_mdFdr));
            writer.newLine();

            writer.write(String.valueOf(m_TwoGroups));
            writer.newLine();

            writer.flush();

            writer.close();

        }
        catch (Exception exc) {
            // settings are optional, ignore write failures
        }


    }


    /**
     * Count lines of data in a tab-delimited file. Returns -1 if there are any errors that prevent
     * counting the lines. Also sets parameters for number of columns of data and/or descriptions
     * @param a_FileName file to be counted
     * @param parent parent form for message boxes
     */
    public int countLines(String a_FileName, JPanel parent) {

        int returnValue;
        File tmpFile;
        String inputString;
        String[] tokens;

        tmpFile = new File(a_FileName);

        // Initialize return value
        returnValue = 0;

        // Initialize flags before reading the file
        m_HeaderRowPresent = false;
        m_DescColumnPresent = false;

        if (tmpFile.exists() ) {

            try (BufferedReader rdr = new BufferedReader(new FileReader(a_FileName))) {
                // An empty file makes inputString null, and the split then throws a
                // NullPointerException, which the catch below reports.
                inputString = rdr.readLine();

                // Split the input string on tabs and count the string elements.
                // If there's only one element, it's not a tab-delimited file.
                tokens = inputString.split("\t");
                // The error message names m_InputFileName, not a_FileName. The two can differ if
                // the caller passes another path.
                if (tokens.length < 2) {
                    JOptionPane.showMessageDialog(parent, "The file <" + m_InputFileName + "> is not a tab-delimited file.",
                        "Error", JOptionPane.ERROR_MESSAGE);

                    returnValue = -1;
                    return returnValue;

                }

                // More processing required for input file that's to be transposed
                if (m_Transpose) {

                    // All of the values on this row are actually profiles that correspond to columns
                    m_NumDataColumns = 1;
                    
                    // Read the next row, which should have the time point values and/or the profile description
                    inputString = rdr.readLine();
                    tokens = inputString.split("\t");
                    returnValue = tokens.length;

                    // Attempt to convert the last time point value to a number.  If it fails, then we have
                    // a name in this column that is actually a profile description.
                    m_DescColumnPresent = !testForNumeric(tokens[returnValue-1], parent);
                    if (m_DescColumnPresent) {
                        
                        // If detect a description has been found, read the next line, which
                        // contains the time point values.
                        inputString = rdr.readLine();
                        tokens = inputString.split("\t");
                    }

                    // Attempt to convert the first time point value to a number.  If it fails, then we have
                    // a header value in this column because the first time point value _must_ be numeric.
                    m_HeaderRowPresent =  !testForNumeric(tokens[0], parent);
                    if (m_HeaderRowPresent) {
                        // Time values in the first position means a header name before them, so
                        // decrement the number of time point values
                        returnValue--;
                    }

                    // Count the remaining lines, which have the data
                    while (((inputString = rdr.readLine()) != null)) {
                        m_NumDataColumns++;
                    }

                    // Return without doing any further processing
                    return returnValue;
                }
                else {
                    // If the third value of the first row (the second, when the row has only two) is
                    // not numeric, the first row is a header row.
                    m_HeaderRowPresent =  !testForNumeric(tokens[Math.min(2, tokens.length - 1)], parent);

                    // Number of data columns is one less than the # of elements minus one for possible description
                    m_NumDataColumns = tokens.length - 1;

                }


                while (((inputString = rdr.readLine()) != null)) {

                    // If we have not found a description yet, the first non-header row
                    // will have one if it's present.
                    if (returnValue == 0) {
                        try {

                            // Find the description by looking for a non-numeric token in the
                            // in the second column.
                            tokens = inputString.split("\t");
                            // With "g1\tDesc\t1.2\t3.4", there are 4 tokens, giving 3. The
                            // description in column 1 then brings this to 2.
                            m_NumDataColumns = tokens.length - 1;
                            Double.parseDouble(tokens[1]);

                        }
                        catch (NumberFormatException e) {
                            // If unable to convert the second token to a double, then we have encountered
                            // a label for the gene, which we will ignore.
                            m_DescColumnPresent = true;
                            m_NumDataColumns--;
                        }
                        catch (Exception e) {
                            // If we get any other type of error, then assume we have one or more empty rows
                            JOptionPane.showMessageDialog(parent, "The file <" + m_InputFileName + "> has one or more empty rows.",
                                "Error", JOptionPane.ERROR_MESSAGE);
                            returnValue = -1;
                            return returnValue;

                        }

                    }

                    // Increment return value
                    returnValue = returnValue + 1;

                }

                // Add one if no header is present, since the first line holds data
                if (m_HeaderRowPresent == false) {
                    returnValue = returnValue + 1;
                }


  
            } catch (IOException ioException) {

                JOptionPane.showMessageDialog(parent, "Error reading input file" + ioException.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
                returnValue = -1;
                return returnValue;

            } catch (NullPointerException nullException) {

                // The file ended before the lines that it needs
                JOptionPane.showMessageDialog(parent, "The file <" + a_FileName + "> has too few lines.",
                    "Error", JOptionPane.ERROR_MESSAGE);
                returnValue = -1;
                return returnValue;

            }

            // Everything Ok at this point
            
        }

        return returnValue;

    }

    /**
     * Convert a string to a double and test for success. Returns false if we could not convert.
     * @param a_InputStr
     * @return
     */
    private boolean testForNumeric(String a_InputStr, JPanel parent) {

        boolean returnValue;

        // Initialize return value

        returnValue = true;
        try {
            // The string "." indicates a missing data value and will be tested for
            // differently at a later time.  Ignore it so we don't flag it as
            // a non-numeric value.
            if (!a_InputStr.equals(".")) {
                Double.parseDouble(a_InputStr);
            }
        }
        catch (NumberFormatException e) {
            // If unable to convert to a double, then we have encountered
            // a label for the gene, which we will ignore.
            returnValue = false;
        }
        catch (Exception e) {
            // If we get any other type of error, then this is not a tab-delimited file
            JOptionPane.showMessageDialog(parent, "The file <" + m_InputFileName + "> is not a tab-delimited file.",
                "Error", JOptionPane.ERROR_MESSAGE);
            returnValue = false;
            return returnValue;

        }

        // Return value set above in the case of exceptions, otherwise, the value
        // is the initial value
        return returnValue;

    }

    /**
     * Create the string that describes the a_Row-th profile, where the first row is 0
     * @param a_Row profile index
     * @param a_UseTab use a tab character to set columns of report
     * @return Text version of profile a_Row
     */
    public String generateProfileString(int a_Row, boolean a_UseTab) {

        String returnValue;

        // Any type other than SIMPLE_ORDER or UMBRELLA is described as cyclic, including an unset
        // type of 0.
        if (m_ProfileTable[a_Row].type == SIMPLE_ORDER) {
            if (m_ProfileTable[a_Row].initialSlope == POSITIVE_SLOPE) {
                returnValue = "Increasing profile";
            } else {
                returnValue = "Decreasing profile";
            }  // if initial slope = positive slope

        } else if (m_ProfileTable[a_Row].type == UMBRELLA) {
            if (m_ProfileTable[a_Row].initialSlope == POSITIVE_SLOPE) {
                returnValue = "Umbrella profile, downturn at " + String.valueOf(m_ProfileTable[a_Row].peakIndex);
            } else {
                returnValue = "Inverted umbrella profile, upturn at " + String.valueOf(m_ProfileTable[a_Row].peakIndex);
            } // if initial slope
            
        } else {
            // Only other option now is a cyclic profile
            if (m_ProfileTable[a_Row].cyclicSlope == CYCLIC_POS) {
                returnValue = "Cyclic profile, downturn at " + m_ProfileTable[a_Row].timePointAtMax +
                    ", upturn at " + m_ProfileTable[a_Row].timePointAtMin;
            } else {
                returnValue = "Cyclic profile, upturn at " + m_ProfileTable[a_Row].timePointAtMin +
                    ", downturn at " + m_ProfileTable[a_Row].timePointAtMax;
            } // if cyclic positive slope

        } // if simple order

        if (a_UseTab) {
            // Add row number at front of string
            returnValue = (a_Row+1)+"\t" + returnValue;
        } else {
            // Add row number and add carriage return at end of string
            returnValue = "  " + (a_Row+1) + ") " + returnValue + "\n";
        }
        return returnValue;

    }
   
    /**
     * Hide or show the progress window
     * @param flag True to show, false to hide
     */
    public void showProgressWindow(boolean flag) {
        // The progress window exists only after createAndShowGUI has run. Calling these methods
        // earlier throws NullPointerException.
        m_ProgressWin.setVisible(flag);
    }

    /**
     * Update the status of the gene processing
     * @param msg1
     * @param msg2
     */
    public void updateProgress(String msg1, String msg2) {
        m_ProgressWin.updateStatus(msg1, msg2);
    }
    
    /**
     * Provide a ref. to the gene processort class so we can stop processing if asked to do so
     * by the user on the progress window.
     * @param geneProc
     */
    public void setGeneProcessor(GeneProcessor geneProc) {
        // The processor reference is passed on to the progress window for its Stop button and is
        // not kept in this class.
        m_ProgressWin.setGeneProcessor(geneProc);
    }
}
