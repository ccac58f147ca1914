/*
 * Loads a tab-separated results file and plots each data row as a line across its time/dose
 * points, with one tab per profile number that has rows. The Open handler picks a file, clears the
 * shared lists and tabs, and calls processResults. That method reads the time-point count, the
 * profile descriptions and the data rows into m_ResultsList, then adds a ResultsGraph tab for each
 * profile number found. Each graph filters the shared m_ResultsList by its own profile number and
 * reads m_NumTimePoints directly, so both must be filled before any graph paints. The View menu
 * rewrites every row's m_Results from fitted or raw values and redraws each graph; the tab
 * listener tracks the shown graph for the title and for Save.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class ResultsViewer extends JFrame
{
	// Class Constants
	private final int FIRST_DATA_COLUMN = 6;
	/**
	 * Data tokens start after six leading fields (index, initial index, gene id, description,
	 * profile, p value), at token 6. When the header has a Q Value column they start at token 7,
	 * and token 6 is skipped.
	 */
	private final int FIRST_DATA_COLUMN_WITH_QVALUE = 7;

	// Class Attributes
	public int m_NumTimePoints;
	/**
	 * Last results path: the Open dialog preselects it, processResults reads it, and the Summary
	 * Statistics item opens it through the shell.
	 */
	public String m_OutputFileName;
	/**
	 * Holds a ResultDataStruct for every accepted row of every profile. Graphs filter it by
	 * profile number, and findClosestLine returns positions in it.
	 */
	private ArrayList m_ResultsList = new ArrayList();
	/**
	 * One entry per ResultsGraph tab, so the View handler can switch each graph's mode.
	 */
	private ArrayList m_GraphList = new ArrayList();
	private JMenuBar m_MenuBar;
	private JRadioButtonMenuItem m_ViewRawMenuItem;
	private JRadioButtonMenuItem m_ViewFittedMenuItem;
	private JMenuItem m_ViewResultsFileMenuItem;

	private JTabbedPane m_TabbedPane;
	/**
	 * Null until the tab listener runs; Save does nothing and the View handler skips the title
	 * while it is null.
	 */
	private ResultsGraph m_SelectedGraph;
	private TabChangeListener m_TabListener;
	public OpenMenuHandler m_OpenMenuHandler;
	/**
	 * Descriptions in file order: entry k-1 belongs to profile k (see GetProfileDesc).
	 */
	private ArrayList m_ProfileDescList = new ArrayList();
	private JFrame m_ResultsWindow;  // This frame, used as the parent of the file dialog
	
	// Class Constructor
	public ResultsViewer()
	{
		m_SelectedGraph = null;
		m_ResultsWindow = this;
		m_OutputFileName = "";
		
    	// Initialize the Menu
    	JMenu fileMenu = new JMenu("File");
            	fileMenu.setMnemonic('F');
      	JMenuItem saveMenuItem = new JMenuItem("Save Image to File");
        	saveMenuItem.setMnemonic('S');
        	saveMenuItem.setToolTipText("Save the graph image to a JPG file");
        	fileMenu.add(saveMenuItem);
      	JMenuItem openMenuItem = new JMenuItem("Open");
        	openMenuItem.setMnemonic('O');
        	openMenuItem.setToolTipText("Open a new file");
        	fileMenu.add(openMenuItem);
        	SaveMenuHandler saveMenuHandler = new SaveMenuHandler();
        	saveMenuItem.addActionListener(saveMenuHandler);
        	m_OpenMenuHandler = new OpenMenuHandler();
        	openMenuItem.addActionListener(m_OpenMenuHandler);
        JMenu viewMenu = new JMenu("View");
        	viewMenu.setMnemonic('V');
        	m_ViewFittedMenuItem = new JRadioButtonMenuItem("Plots of Fitted Means");
        		m_ViewFittedMenuItem.setMnemonic('F');
        		m_ViewFittedMenuItem.setToolTipText("Show the fitted mean values on the graph");
        		viewMenu.add(m_ViewFittedMenuItem);
          	m_ViewRawMenuItem = new JRadioButtonMenuItem("Plots of Raw Means");
        		m_ViewRawMenuItem.setMnemonic('R');
        		m_ViewRawMenuItem.setToolTipText("Show the raw mean values on the graph");
        		viewMenu.add(m_ViewRawMenuItem);
        	viewMenu.addSeparator();
        	m_ViewResultsFileMenuItem = new JMenuItem("Summary Statistics");
        	    m_ViewResultsFileMenuItem.setMnemonic('E');
        		m_ViewResultsFileMenuItem.setToolTipText("View the contents of the summary statistics file in Excel or Notepad");
        		viewMenu.add(m_ViewResultsFileMenuItem);
        	ViewMenuHandler viewMenuHandler = new ViewMenuHandler();
        	m_ViewFittedMenuItem.addActionListener(viewMenuHandler);
        	m_ViewRawMenuItem.addActionListener(viewMenuHandler);
			ViewFileMenuHandler viewFileMenuHandler = new ViewFileMenuHandler();
			m_ViewResultsFileMenuItem.addActionListener(viewFileMenuHandler);
        JMenu helpMenu = new JMenu("Help");
        	helpMenu.setMnemonic('H');
        	JMenuItem helpContentsMenuItem = new JMenuItem("Graph Help");
        		helpContentsMenuItem.setMnemonic('G');
        		helpContentsMenuItem.setToolTipText("Get help on this screen");
        		helpMenu.add(helpContentsMenuItem);
        		HelpMenuHandler helpMenuHandler = new HelpMenuHandler();
        		helpContentsMenuItem.addActionListener(helpMenuHandler);
        // The group makes the two view items exclusive, so exactly one mode is selected.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(m_ViewFittedMenuItem);
        viewGroup.add(m_ViewRawMenuItem);
        // Fitted is the default because parseString loads fitted values into m_Results and graphs
        // start with the "Fitted Mean Values" label.
        m_ViewFittedMenuItem.setSelected(true);
        m_MenuBar = new JMenuBar();
            m_MenuBar.add(fileMenu);
            m_MenuBar.add(viewMenu);
            m_MenuBar.add(helpMenu);
        setJMenuBar(m_MenuBar);

		// Initialize the Main Frame
		m_TabbedPane = new JTabbedPane();
		getContentPane().add(m_TabbedPane);

		// The listener is kept in a field so it can be detached. stateChanged casts the selected
		// component to ResultsGraph, so it must be off while the tabs are cleared (no selection)
		// or when a JLabel tab is added.
		m_TabListener = new TabChangeListener();  // Need to define here so I can disable later
        m_TabbedPane.addChangeListener(m_TabListener);
		
        LocatorClass locator = new LocatorClass();
        Image image = Toolkit.getDefaultToolkit().getImage(locator.pathString + "/GRAPH05.GIF");
        if (image != null)
			setIconImage(image);
    
		setSize(600, 600);
	}

	// Main
	public static void main(String[] args)
	{
		try 
		{
			// If the system look and feel cannot be set, the exception is ignored and Swing's
			// default stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
		}

		ResultsViewer vwr = new ResultsViewer();
		vwr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		vwr.center();
		vwr.setVisible(true);
		// Called directly with a null event so the file prompt appears at startup; the handler
		// never reads its event argument.
		vwr.m_OpenMenuHandler.actionPerformed(null);
	}
	
	/**
	 * Uses the frame's current bounds, so it must run after setSize. For example, a 1920x1080
	 * screen and a 600x600 frame give the location (660, 240).
	 */
	private void center() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = getBounds();
		setLocation((screen.width - rect.width) / 2, (screen.height - rect.height) / 2);
	}

	public void processResults(String a_Filename) 
	{
		// A count of 0 tells the two-argument overload to read the count from the file.
		processResults(a_Filename, 0);
	}
	
	/**
	 * Only appends tabs and rows, so a caller must first clear m_ResultsList, m_GraphList and the
	 * tabs, as OpenMenuHandler does.
	 */
	public void processResults(String a_Filename, int numTimePoints) 
	{
		boolean resultsFound = false;
		
		m_OutputFileName = a_Filename;
		m_NumTimePoints = numTimePoints;
		
		// Read in the Data File
		File outputFile = new File(a_Filename);
		if (outputFile.exists())
		{
			// Need to determine how many time points are in here
			if (m_NumTimePoints == 0)
				m_NumTimePoints = ReadNumTimePoints(a_Filename);
			
			// The count must be known before ReadDataFile, because each ResultDataStruct sizes its
			// arrays from m_NumTimePoints. If the count lookup fails it stays 0,
			// CalculateMaxNumProfiles gives 0, and only profile 0 is checked.
			ReadProfileDescriptions(a_Filename);
			ReadDataFile(a_Filename);
			
			int numProfiles = CalculateMaxNumProfiles(m_NumTimePoints);
			
			// The bound is inclusive, so profile 0 and profiles 1 through numProfiles are each
			// checked. Numbers with no rows get no tab.
			for (int i = 0; i <= numProfiles; i++)
			{
				boolean sts = FindResults(i);
				if (sts) {
					resultsFound = true;
				    ResultsGraph graph = new ResultsGraph(i, this);
				    m_GraphList.add(graph);
					m_TabbedPane.addTab("Profile #"+i, graph);
					graph.setSize(m_TabbedPane.getSize());
				}
			}
			
			// The listener is removed before the placeholder label is added, because stateChanged
			// would cast that label to ResultsGraph. The next Open re-attaches it.
			if (!resultsFound) {
				JLabel tmpLabel = new JLabel("No results found");
				m_TabbedPane.removeChangeListener(m_TabListener);
				m_TabbedPane.addTab("No Results Found", tmpLabel);
			}
			
			setVisible(true);
		}
		else
		{
			JOptionPane.showMessageDialog(this, "The output file ("+a_Filename+") was not found.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns 2(n-1) for the monotone profiles plus 2+4+...+2(n-3). For n=4: 6 + 2 = 8. For n=5: 8
	 * + 2 + 4 = 14. For n=2 or n=3 the loop adds nothing (2 and 4). For n of 1 or less it returns
	 * 0.
	 */
	private int CalculateMaxNumProfiles(int a_NumTimePoints)
	{
		int returnValue = 0;
		
		// If we have N time points, there will be 2(n-1) increasing or decreasing profiles
		// there will also be 2 U profiles with 2 time points on the left and n-1 time points on the right
		// The number of possibilities increases by two each time the size of this group gets increased by one
		// The bottom of the U can also be raised, but this is ignored for now.
		if (a_NumTimePoints > 1)
		{
			// First Step:  Calculate the increasing and decreasing profiles
			returnValue = 2 * (a_NumTimePoints -1);
			
			// Now I need to calculate the U profiles
			for (int i=1; i<a_NumTimePoints-2; i++)
				returnValue += 2*i;
		}
		
		return returnValue;
	}
	
	private void ReadDataFile(String a_Filename)
	{
		String tmpLine="";
		int firstDataColumn = FIRST_DATA_COLUMN;
		
		try
		{
			BufferedReader rdr = new BufferedReader(new FileReader(a_Filename));
			
			// Skips everything up to the first line that starts with "Index" and a tab; the rows
			// after it are the data.
			while (tmpLine.indexOf("Index\t") != 0)  // Find the Header Line
			{
				tmpLine = rdr.readLine();
				if (tmpLine == null)   // Failed to find the header line
				{
					System.out.println("No header line found in "+a_Filename);
					rdr.close();
					// With no header, the file is reopened and tmpLine is reset to "" so that
					// every line is tried as a data row from the top.
					rdr = new BufferedReader(new FileReader(a_Filename));
		    		tmpLine="";
					break;
				}
			}
			
			// indexOf must be greater than 0 here: the header starts with "Index", so the Q Value
			// label can never be at position 0.
			if (tmpLine != null) {
				int pos = tmpLine.indexOf("Q Value");
				if (pos > 0)
					firstDataColumn = FIRST_DATA_COLUMN_WITH_QVALUE; // There is a q value column in this file
			}

			// Reading stops at end of file or at the first line containing "not selected" in any
			// letter case; rows after that are never loaded.
			while (((tmpLine = rdr.readLine()) != null) && (!tmpLine.toLowerCase().contains("not selected")))  // Read each line of data
			{
				ResultDataStruct resultStruct = new ResultDataStruct(m_NumTimePoints);
				// Rows that fail to parse (too few tokens, a bad integer, an unusable p value) are
				// dropped without a message.
				boolean sts = resultStruct.parseString(tmpLine, firstDataColumn);
				if (sts)
					m_ResultsList.add(resultStruct);
			}
			
			rdr.close();
		}

		catch (Exception e)
		{
			System.out.println("Exception in ReadDataFile ("+a_Filename+"): "+e.getMessage());
		}
	}
	
	private int ReadNumTimePoints(String a_Filename)
	{
		String tmpLine="";
		int returnValue = 0;
		final String SEARCH_STR="Dose groups/Time points\t";

		try (BufferedReader rdr = new BufferedReader(new FileReader(a_Filename)))
		{
			while (tmpLine != null)
			{
				tmpLine = rdr.readLine();
				
				// If no line carries the label, readLine eventually returns null and this call
				// throws; the catch then makes the result 0.
				int strPos = tmpLine.indexOf(SEARCH_STR);
				if (strPos >= 0){  // Pattern Matched
					// Parses everything after the label and tab, so "Dose groups/Time points\t5"
					// gives 5. Any other trailing text makes parseInt throw, and the result is 0.
					returnValue = Integer.parseInt(tmpLine.substring(strPos + SEARCH_STR.length()));
					break;
				}
			}
			
			rdr.close();
		}

		catch (Exception e)
		{
			System.out.println("Exception in ReadDataFile ("+a_Filename+"): "+e.getMessage());
			returnValue = 0;
		}
		
		return returnValue;
	}
	
	private void ReadProfileDescriptions(String a_Filename)
	{
		String tmpLine="";
		m_ProfileDescList.clear();
		
		try (BufferedReader rdr = new BufferedReader(new FileReader(a_Filename)))
		{
			// The descriptions are expected at the start of the file
			do {
				// The marker must start its line. The lines after it, through the "Index" header
				// line, each contribute the text after their first tab, for example "3\tDesc"
				// gives "Desc".
				if (tmpLine.indexOf("Profile Selections:") == 0) {
					String desc;
					
					while (tmpLine.indexOf("Index\t") != 0)
					{
						tmpLine = rdr.readLine();
						// A line without a tab gives -1 here, so substring(0) keeps the whole
						// line. Reaching end of file first throws in indexOf, and the entries read
						// so far stay in the list.
						int tabPos = tmpLine.indexOf('\t');
						desc = tmpLine.substring(tabPos+1);
						m_ProfileDescList.add(desc);
					}
					
					rdr.close();
					return;
				}
				
				tmpLine = rdr.readLine();
			} while (tmpLine != null);
			
			System.out.println("No profile descriptions found in "+a_Filename);
			rdr.close();
		}

		catch (Exception e)
		{
			System.out.println("Exception in ReadProfileDescriptions ("+a_Filename+"): "+e.getMessage());
		}
	}

	/**
	 * Linear scan that reports whether any loaded row carries the given profile number.
	 */
	private boolean FindResults(int a_ProfileNum)
	{
		boolean returnValue = false;
		
		// Run through the m_ResultsList
		for (int i=0; i<m_ResultsList.size(); i++)
		{
			ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);
			
			if (resultStruct.m_ProfileNum == a_ProfileNum)
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	// Event Handling Classes
	private class SaveMenuHandler implements ActionListener  
	{
		public void actionPerformed(ActionEvent event)
		{
			if (m_SelectedGraph != null) 
			{
				JFileChooser fileChooser = new JFileChooser();
				JpgFileFilter filter = new JpgFileFilter();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setFileFilter(filter);
	
				int result = fileChooser.showSaveDialog(getContentPane());
				if (result == JFileChooser.APPROVE_OPTION) 
				{
					String filename = fileChooser.getSelectedFile().getPath();
					// getExtension gives "" when the name has no usable dot, so "plot" is saved as
					// "plot.jpg" while "plot.png" keeps its own extension.
					String ext = getExtension(fileChooser.getSelectedFile());
					if (ext.length() == 0) 	// User didn't include an extension
						filename += ".jpg";	// Add the extension
					m_SelectedGraph.saveComponentAsJPEG(filename);
				}
				
				getContentPane().invalidate();
			}
		}
	}

	private class OpenMenuHandler implements ActionListener  {
		public void actionPerformed(ActionEvent event)
		{
			JFileChooser fc = new JFileChooser();

			File file = new File(m_OutputFileName);
			// Preselects the previous file. JFileChooser uses the parent folder when
			// setCurrentDirectory is given a file.
			if (file.exists()) {
				fc.setSelectedFile(file);
				fc.setCurrentDirectory(file);
			}
			int returnVal = fc.showDialog(m_ResultsWindow, "Select Results File");
        	if (returnVal == JFileChooser.APPROVE_OPTION) 
        	{
	            m_OutputFileName = fc.getSelectedFile().getAbsolutePath();
				m_ResultsList.clear();
				m_GraphList.clear();
				m_ProfileDescList.clear();
				m_SelectedGraph = null;
				
				// Clear the Frame
				m_TabbedPane.removeChangeListener(m_TabListener);
				// The listener is off during removeAll: removing tabs fires change events with no
				// selected component, and stateChanged would then call profileNum on null.
				m_TabbedPane.removeAll();
				// Re-attached before processResults, so adding the first tab, which selects it,
				// sets m_SelectedGraph and the title.
				m_TabbedPane.addChangeListener(m_TabListener);
				
				// Process the File
				processResults(m_OutputFileName);
			}
		}
	}
	
	private class ViewFileMenuHandler implements ActionListener  
	{
		public void actionPerformed(ActionEvent event)
		{
			try 
			{
				Runtime rt = Runtime.getRuntime();
				// Asks Windows' rundll32 ShellExec_RunDLL to open the file with its associated
				// program. If exec throws, for example where rundll32 does not exist, a message is
				// shown.
				rt.exec(new String[] { "rundll32", "shell32.dll", "ShellExec_RunDLL", m_OutputFileName });
			}		
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(null, "This option is not available on this system");
			}
		}
	}
	
	private class ViewMenuHandler implements ActionListener  
	{
		public void actionPerformed(ActionEvent event)
		{
			boolean viewRawData = false;
			String suffix = "";
			String prefix = "";
			
			// The mode is chosen from which menu item fired; any source other than the raw item
			// means fitted.
			if (event.getSource() == m_ViewRawMenuItem) {
				viewRawData = true;
				prefix = "Raw Means";
			}
			else {
				viewRawData = false;
				prefix = "Fitted Means";
			}
			
			// m_SelectedGraph is set only by the tab listener, and stays null until a graph is shown.
			if (m_SelectedGraph != null)
				suffix = GetProfileDesc(m_SelectedGraph.profileNum());

			// Rows are switched first because every graph draws from m_Results, which
			// toggleViewResults overwrites.
			for (int i=0; i<m_ResultsList.size(); i++)
			{
				ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);
				
				resultStruct.toggleViewResults(viewRawData);
			}
			for (int i=0; i<m_GraphList.size(); i++)
			{
				ResultsGraph tmpGraph = (ResultsGraph)m_GraphList.get(i);
				
				tmpGraph.ChangeView(viewRawData);
				
				// Only the shown graph updates the frame title; the others just repaint.
				if (tmpGraph == m_SelectedGraph) {
					setTitle(prefix + " for Profile #"+m_SelectedGraph.profileNum() + suffix);
				}
			}
		}
	}
	
	private String GetProfileDesc(int a_ProfileNum) {
		String returnValue = "";
		
		// Profile 0, negative numbers and numbers past the list give "". For profile 3 with five
		// descriptions the result is " (" + entry 2 + ")".
		if (a_ProfileNum > 0 && m_ProfileDescList.size() >= a_ProfileNum) {
			returnValue = " (" + m_ProfileDescList.get(a_ProfileNum-1) + ")";
		}
		
		return returnValue;
	}

	private class HelpMenuHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			LocatorClass locator = new LocatorClass();
		    // Opens the help page found in the directory given by LocatorClass.pathString.
		    new HelpWindow("", locator.pathString + "/graph_help.htm");
		}
	}

     private class TabChangeListener implements ChangeListener
     {
          public void stateChanged(ChangeEvent event)
          {
          	String prefix;

          	if (m_ViewRawMenuItem.isSelected())
          		prefix = "Raw Means";
          	else
            	prefix = "Fitted Means";
  				// Requires every tab to be a ResultsGraph while this listener is attached; that is
  				// why it is detached around clearing and for the placeholder label.
  				m_SelectedGraph = (ResultsGraph)m_TabbedPane.getSelectedComponent();
  				String suffix = GetProfileDesc(m_SelectedGraph.profileNum());
  				setTitle(prefix + " for Profile #"+m_SelectedGraph.profileNum() + suffix);
          }
     }

     public class JpgFileFilter extends FileFilter
     {
		public boolean accept(File f)
		{
			// Directories are accepted so the user can browse into folders.
			if (f.isDirectory())
				return true;

			// getExtension lowercases, so "JPG" and "Jpeg" names also match.
			String extension = getExtension(f);
			if (extension.length() > 0)
			{
				if (extension.equals("jpg") || extension.equals("jpeg"))
					return true;
				else
					return false;
			}

			return false;
		}

		public String getDescription()
		{
			return "Images (JPG)";
		}
     }
 
     private String getExtension(File f)
     {
		String ext = "";
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// i > 0 rejects names that only start with a dot (".jpg" gives ""), and the upper bound
		// rejects a trailing dot ("a." gives ""). "Graph.JPG" gives "jpg".
		if (i > 0 && i < s.length() - 1)
			ext = s.substring(i+1).toLowerCase();
		
		return ext;
     }
     
	/**
	 * One data row. m_FittedResults and m_RawResults keep the parsed values, and m_Results holds a
	 * copy of whichever set the current view draws.
	 */
	public class ResultDataStruct
	{
		// Class Attributes
		public int m_Index;
		public int m_InitialIndex;
		public String m_GeneId;
		public int m_ProfileNum;
		public double m_PValue;
		public double[] m_FittedResults;
		public double[] m_RawResults;
		public double[] m_Results;
		public String m_GeneDesc;

        private int m_NumTimePoints;
	
		// Class Constructor
   		public ResultDataStruct(int numTimePoints)
		{
   			m_NumTimePoints = numTimePoints;
   			m_FittedResults = new double[numTimePoints];
   			m_RawResults = new double[numTimePoints];
   			m_Results = new double[numTimePoints];
		}
   		
   		// Class Methods
   		public boolean parseString(String a_String, int a_FirstDataColumn)
   		{
   			boolean returnValue = true;
   			int index=0;
   			// For n time points, fitted values occupy n tokens from a_FirstDataColumn and raw
   			// means the next n. minLength also requires a further n tokens that are never read.
   			// Example, n=4 and first column 6: fitted tokens 6-9, raw tokens 10-13, at least 18
   			// tokens.
   			int lastFittedPoint = m_NumTimePoints + a_FirstDataColumn;
   			int lastRawMean = (m_NumTimePoints * 2) + a_FirstDataColumn;
   			int minLength = (m_NumTimePoints * 3) + a_FirstDataColumn;

   			try
   			{
   				String[] tokens = a_String.split("\t");
				int i;
				index = 0;
				
				// A short row returns before any field is set.
				if (tokens.length < minLength) {
					return false;
				}

   				m_Index = Integer.parseInt(tokens[index++]);
   				m_InitialIndex = Integer.parseInt(tokens[index++]);
   				m_GeneId = tokens[index++];
   				m_GeneDesc = tokens[index++];
   				m_ProfileNum = Integer.parseInt(tokens[index++]);
   				// An unparseable p value comes back as -Double.MAX_VALUE (with a dialog, since
   				// showError is true), so the negative test below rejects it along with any truly
   				// negative value.
   				m_PValue = getDoubleValue(tokens[index++], true);
   				if (m_PValue < 0.0)
   					returnValue = false;
   				else
   				{
					// Read the fitted results, then the raw means
					for (i=a_FirstDataColumn; i<lastFittedPoint; i++)
					{
						// m_Results starts as the fitted values, matching the default view.
						m_FittedResults[i-a_FirstDataColumn] = getDoubleValue(tokens[i], false);
						m_Results[i-a_FirstDataColumn] = m_FittedResults[i-a_FirstDataColumn];
					}
					for (i=lastFittedPoint; i<lastRawMean; i++)
					{
						m_RawResults[i-lastFittedPoint] = getDoubleValue(tokens[i], false);				
					}
   				}
   			}
   			catch (Exception e)
   			{
   				// A bad integer or token causes a rejection here. Fields set before the failure
   				// stay, but the caller drops the row.
   				returnValue = false;
   			}
   			
   			return returnValue;
   		}
   		
		/**
		 * Copies element by element instead of swapping references, so m_FittedResults and
		 * m_RawResults keep their own values and each switch can be reversed.
		 */
		public void toggleViewResults(boolean a_ViewRawData)
		{
			if (a_ViewRawData)
			{
				for (int i=0; i<m_NumTimePoints; i++)
				{
					m_Results[i] = m_RawResults[i];
				}
			}
			else
			{
				for (int i=0; i<m_NumTimePoints; i++)
				{
					m_Results[i] = m_FittedResults[i];
				}
			}
		}
   		
   		/**
   		 * Builds the text for the selection dialog; the description line is added only when the
   		 * description is non-empty.
   		 */
   		public String describeGene()
   		{
 			String returnValue = "Gene ID: "+m_GeneId;

 			if (m_GeneDesc.length() > 0)
  				returnValue += "\nDescription: "+m_GeneDesc;
   			
   			return returnValue;
   		}
	}
	
	/**
	 * Tries Double.parseDouble first. It then tries DecimalFormat in the default locale, which
	 * accepts grouping separators and stops at the first unparseable character (for example
	 * "12abc" gives 12). If both fail it returns -Double.MAX_VALUE as a failure marker.
	 */
	public static double getDoubleValue(String a_Str, boolean a_ShowError)
	{
		double returnValue=-Double.MAX_VALUE;
		
		try 
 		{
			returnValue = Double.parseDouble(a_Str);
		} 
 		catch (Exception ex) 
 		{
 			try 
 			{
 				DecimalFormat fmt = new DecimalFormat();
 				Number num = fmt.parse(a_Str);
 				returnValue = num.doubleValue();
 			} 
 			catch (ParseException ex2) 
 			{
 				if (a_ShowError)
 					JOptionPane.showMessageDialog(null, "Could not parse string <"+a_Str+">");
			}
		}
		
		return returnValue;
	}

	/**
	 * Tab page for one profile. Its GraphPanel draws axes and one polyline per matching row and
	 * turns mouse clicks into a highlighted row.
	 */
	public class ResultsGraph extends JPanel
	{
		// Class Attributes
		private int m_ProfileNum;
		private GraphPanel m_GraphPanel;
		private double m_YScaleFactor;
		private double m_YOffset;
		private double m_XScaleFactor;
		private double m_XOffset;
		/**
		 * Cached panel size. paint recomputes the scaling whenever the real size differs, and
		 * ChangeView zeroes m_height to force that.
		 */
		private int m_height;
		private int m_width;
		private double m_MinY;
		private double m_MaxY;
		private boolean m_SavingImage;
		private boolean m_ViewRawData;
		private ResultsGraph m_ThisGraph;
		/**
		 * Holds a row's m_Index (its Index column value), not its position in m_ResultsList.
		 */
		private int m_SelectedResult;
		private String m_YAxisStr;
		private JFrame m_ParentFrame;
		
		/**
		 * Pixel margins: the bottom strip holds the x labels, and the y axis is drawn at x =
		 * DEAD_X_REGION.
		 */
		final int DEAD_Y_REGION = 40;
		final int DEAD_X_REGION = 60;
		final int TICK_HEIGHT = 10;
		final int MAX_COLORS = 7;
		
		private Color[] m_ColorArray;

		// Class Constructor
		public ResultsGraph(int profileNum, JFrame parentFrame)
		{
			m_ThisGraph = this;
			m_ParentFrame = parentFrame;
			m_SelectedResult = -1;      // 0 or greater means a result has been selected and should be highlighted when painting
			m_YAxisStr = "Fitted Mean Values";
			
			m_ColorArray = new Color[MAX_COLORS];
			m_ColorArray[0] = Color.BLUE;
			m_ColorArray[1] = Color.GREEN;
			m_ColorArray[2] = Color.ORANGE;
			m_ColorArray[3] = Color.RED;
			m_ColorArray[4] = new Color(0,128,200);
			m_ColorArray[5] = new Color(128,128,0);
			m_ColorArray[6] = new Color(0, 100, 0);
			
			m_ProfileNum = profileNum;
			m_GraphPanel = new GraphPanel();
			// A single-column grid makes the GraphPanel fill the whole tab.
			setLayout(new GridLayout(0, 1, 0, 0));
			add(m_GraphPanel);

			setVisible(true);
		}
		
		// Inner Classes
		private class GraphPanel extends JPanel
		{
			// Class Constructor
			public GraphPanel()
			{
                addMouseListener(new MouseAdapterClass());
			}
			
			// Private Inner Classes
            // Mouse Adapter Inner Class
            private class MouseAdapterClass  implements MouseListener {
				public void mousePressed(MouseEvent evt) {}
				public void mouseReleased(MouseEvent evt) {}
				/**
				 * A click inside the x range selects the nearest segment of this profile, with no
				 * distance limit. A click outside that range clears the highlight.
				 */
				public void mouseClicked(MouseEvent e) {
					// Need to check which line was clicked on
					int index = findClosestLine(e.getX(), e.getY());
					
	            	if (index > -1)
	            	{
	            		// findClosestLine returns a list position, which is turned into the row's
	            		// Index value because paint compares m_Index.
	            		ResultDataStruct rds = (ResultDataStruct)m_ResultsList.get(index);
	            		m_SelectedResult = rds.m_Index;
	    	            m_ThisGraph.repaint();
	            		JOptionPane.showMessageDialog(getContentPane(), rds.describeGene(), "Selected (Highlighted) Gene", JOptionPane.INFORMATION_MESSAGE);
	            	}
	            	else
	            	{
	            		m_SelectedResult = -1;
	    	            m_ThisGraph.repaint();
	            	}
				}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
			}

			public void paint(Graphics g)
			{
				int colorIndex=0;
				double yValue;
				DecimalFormat decFormat = new DecimalFormat("0.00");
				super.paint(g);
				Graphics2D g2d = (Graphics2D)g;
				
				g2d.setStroke(new BasicStroke(2));
				Dimension size = m_GraphPanel.getSize();
				// Scaling depends on the panel size, so it is rebuilt only when the size changes
				// or ChangeView has zeroed m_height.
				if ((size.height != m_height) || (size.width != m_width)) {
					m_height = size.height;
					m_width = size.width;
					calculateScaling();
				}

				// Draw Label Info
				Rectangle rect = getBounds();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, rect.width, rect.height);
				g.setColor(Color.BLACK);
				
				// Draw the X and Y Axes
				g.drawLine(DEAD_X_REGION, size.height - DEAD_Y_REGION, size.width, size.height - DEAD_Y_REGION);
				g.drawLine(DEAD_X_REGION, size.height - DEAD_Y_REGION, DEAD_X_REGION, 0);
				
				// Draw the notches and labels along the X Axis
				int startX, startY, endX, endY;
				for (int i=0; i<m_NumTimePoints; i++)
				{
					// Point k (1-based) is drawn at k*m_XScaleFactor + m_XOffset. With width 600
					// and 4 points: scale 133.33, offset -6, ticks at 127, 260, 394 and 527.
					startX = (int)((i+1)*m_XScaleFactor + m_XOffset);
					startY = size.height-DEAD_Y_REGION+TICK_HEIGHT;
					endY = size.height-DEAD_Y_REGION-TICK_HEIGHT;
					g.drawLine(startX, startY, startX, endY);
					
					g.drawString(String.valueOf(i+1), startX - 2, startY+13);
				}
				
				// Draw the "Time/Dose Point" label
				startX  = (int)(((m_NumTimePoints+1)/2.0 * m_XScaleFactor + m_XOffset) - 5.0);
				// The label is centred near the middle point: for the same example, (2.5*133.33 -
				// 6) - 5 truncates to 322, and it is drawn at x 287.
				startY = size.height - 4;
				g.drawString("Time/Dose Points", startX-35, startY);
	
				// Draw the "Mean Values" label
				startX = 3;
				// The y label is written one character per row, 15 px apart, and centred in the
				// plot height. "Fitted Mean Values" (18 characters) in a 640 px panel starts at
				// (600-270)/2 = 165.
				startY = (size.height - DEAD_Y_REGION - (m_YAxisStr.length() * 15))/2;
				if (startY < 0)
					startY = 0;
				
				for (int i=0; i<m_YAxisStr.length(); i++)
				{
					endY = startY + i*15;
					g.drawString(m_YAxisStr.substring(i,i+1), startX, endY);
				}
				
				// Draw the notches along the Y Axis
				for (int i=1; i<6; i++)
				{
					startX = 50;
					endX = 70;
					// Notches sit at fifths of the lower five sixths of the plot height. With a
					// 600 px plot height they are at y 500, 400, 300, 200 and 100.
					startY = (size.height - DEAD_Y_REGION) * (6-i) / 6;
					g.drawLine(startX, startY, endX, startY);
				
					// The labels run from m_MinY at the lowest notch to m_MaxY at the highest, in
					// quarter steps. This matches calculateScaling, which puts the minimum at 5/6
					// of the plot height and the maximum at 1/6.
					yValue = m_MinY + (m_MaxY - m_MinY) * (i-1) / 4.0;
					String yStr = decFormat.format(yValue);
					g.drawString(yStr, 20, startY + 4);
				}
				
				// Print each line
				g2d.setStroke(new BasicStroke(1));
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				for (int i=0; i<m_ResultsList.size(); i++)
				{
					ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);
					
					if (resultStruct.m_ProfileNum == m_ProfileNum)
					{
						// Check if this is the selected result
						if (resultStruct.m_Index == m_SelectedResult)
							g2d.setStroke(new BasicStroke(4));

						// Colours are given in the order this profile's rows appear, so the eighth
						// row uses the first colour again.
						g.setColor(m_ColorArray[colorIndex]);
						
						for (int j=1; j<m_NumTimePoints; j++)
						{
							startX = (int)(j*m_XScaleFactor + m_XOffset);
							endX = (int)((j+1)*m_XScaleFactor + m_XOffset);
							startY = (int)(resultStruct.m_Results[j-1] * m_YScaleFactor + m_YOffset);
							endY = (int)(resultStruct.m_Results[j] * m_YScaleFactor + m_YOffset);
							
							g.drawLine(startX, startY, endX, endY);
						}
						// Take care of Stroke
						if (resultStruct.m_Index == m_SelectedResult)
							g2d.setStroke(new BasicStroke(1));
						
						// The stroke is widened only for the selected row and reset after it, so
						// the other lines stay thin.
						colorIndex++;
						if (colorIndex >= MAX_COLORS)
							colorIndex = 0;
					}
				}
				
			}
			
			private int findClosestLine(int a_X, int a_Y)
			{
				int returnValue = -1;
				double minDist=100000000.0;
				double tmpDist;
				int startX, startY, endX, endY;
				
				// X should range from XScaleFactor + XOffset to NumTimePts*XScaleFactor + XOffset
				if (a_X < m_XScaleFactor + m_XOffset)
					return -1;
				// Clicks left of the first point or right of the last point select nothing.
				if (a_X > m_NumTimePoints*m_XScaleFactor + m_XOffset)
					return -1;
				
				for (int i=0; i<m_ResultsList.size(); i++)
				{
					ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);
					
					if (resultStruct.m_ProfileNum == m_ProfileNum)
					{
						for (int j=1; j<m_NumTimePoints; j++)
						{
							startX = (int)(j*m_XScaleFactor + m_XOffset);
							endX = (int)((j+1)*m_XScaleFactor + m_XOffset);
							startY = (int)(resultStruct.m_Results[j-1] * m_YScaleFactor + m_YOffset);
							endY = (int)(resultStruct.m_Results[j] * m_YScaleFactor + m_YOffset);
							
							tmpDist = findDistance(a_X, a_Y, startX, startY, endX, endY);
							// Segments whose closest point lies outside them return -1 and are
							// skipped. A click exactly on a segment gives 0, which the > 0 test
							// also skips.
							if ((tmpDist > 0.0) && (tmpDist < minDist)) {
								minDist = tmpDist;
								returnValue = i;
							}
						}
					}
				}
				
				return returnValue;
			}
			
			private double findDistance(int x3, int y3, int x1, int y1, int x2, int y2)
			{
				// Returns the squared distance from (x3,y3) to the closest point on the line between (x1, y1) and (x2, y2)
				// Returns a -1 if the closest point does not lie on the line segment
				double u = (double)(((x3-x1) * (x2-x1)) + ((y3-y1) * (y2-y1))) / (((x2-x1) * (x2-x1)) + ((y2-y1) * (y2-y1)));
				
				// u is where the click projects onto the segment: 0 at the start, 1 at the end.
				// For segment (0,0)-(10,0) and point (4,3), u = 40/100 = 0.4, the closest point is
				// (4,0), and the result is 9. A zero-length segment gives NaN, which fails every
				// comparison.
				if ((u < 0) || (u > 1))
					return -1;
				
				double newX = x1 + u*(x2-x1);
				double newY = y1 + u*(y2-y1);
				double returnValue = (newX-x3)*(newX-x3) + (newY-y3)*(newY-y3);
				
				return returnValue;
			}
		}
		
		// Class Methods
		private void calculateScaling()
		{
			// The range comes from m_RawResults of this profile's rows in either view, so fitted
			// lines are drawn against the raw range.
			double minValue=9999.9;
			double maxValue=-9999.9;
			final double Y_AXIS_FACTOR = 1.5;
			
			for (int i=0; i<m_ResultsList.size(); i++)
			{
				ResultDataStruct resultStruct = (ResultDataStruct)m_ResultsList.get(i);
				
				if (resultStruct.m_ProfileNum == m_ProfileNum)
				{
					for (int j=0; j<m_NumTimePoints; j++)
					{
						// A profile with no rows leaves the start values in place, and the
						// flat-range rule below then sets max to min + 0.01.
						if (resultStruct.m_RawResults[j] < minValue) 
							minValue = resultStruct.m_RawResults[j];
						if (resultStruct.m_RawResults[j] > maxValue) 
							maxValue = resultStruct.m_RawResults[j];
					}
				}
			}
			
			// Some of the profiles typically only have a single gene assigned.  In this case, the max will probably equal the min
			// I'll check this and fudge the max slightly just to ensure this doesn't cause a crash
			if (maxValue < (minValue + 0.01))
				maxValue = minValue + 0.01;
			
			// All lines will pass through point (0, m_YOffset)
			m_YScaleFactor = (-1.0*(m_height - DEAD_Y_REGION)) / ((maxValue - minValue) * Y_AXIS_FACTOR);
			// The y axis is inverted (negative factor) and spans the range times 1.5. For plot
			// height 600 and a range of 2 to 6: factor -75 and offset 550, so 6 maps to 100 and 2
			// to 400.
			m_YOffset = (m_height - DEAD_Y_REGION)/6.0 - m_YScaleFactor*maxValue;
			
			// The width is split into n + 0.5 steps. The offset shifts point 1 half a step right
			// of the y axis.
			m_XScaleFactor = m_width / (m_NumTimePoints + 0.5);
			m_XOffset = DEAD_X_REGION - (int)(m_XScaleFactor/2.0);
			
			m_MinY = minValue;
			m_MaxY = maxValue;
		}
		
		public void ChangeView(boolean a_ViewRawData)
		{
			m_ViewRawData = a_ViewRawData;
			
			// Change the Y Axis Label
			if (m_ViewRawData)
				m_YAxisStr = "Raw Mean Values";
			else
				m_YAxisStr = "Fitted Mean Values";

			m_height = 0;   // Forces the scaling to be recalculated on repaint
			// Repaints at once through this component's own Graphics, so the new label and scaling
			// show without waiting for the repaint queue.
			m_ThisGraph.paintAll(m_ThisGraph.getGraphics());
		}
		
		public void saveComponentAsJPEG(String filename)
		{
			Dimension size = m_GraphPanel.getSize();
			// The image matches the panel's current size, and the panel's normal paint draws into
			// it, so the file shows what is on screen.
			BufferedImage myImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = myImage.createGraphics();
			getContentPane().setBackground(Color.WHITE);
			m_SavingImage = true;
			m_GraphPanel.paint(g2);
			m_SavingImage = false;
		
			try (OutputStream out = new FileOutputStream(filename))
			{
				// Encodes with the com.sun JPEG codec. Any failure is printed and reported in a
				// dialog, and the graph is left unchanged.
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
				encoder.encode(myImage);
				out.close();
			} 
			catch (Exception e) 
			{
				System.out.println(e);
				JOptionPane.showMessageDialog(this, "The image could not be saved: " + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			}  
		}

		/**
		 * Used by the frame for the title and to look up the profile description.
		 */
		public int profileNum()
		{
			return m_ProfileNum;
		}
	}
}
