import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/*
  GeneLookup class
  
  This class looks up a specified ID within a specified lookup file. It was
  created since it is needed in more than one place. The following functions
  are supported:
  
  - Constructor: This requires specification of the filename to look up. The
    first columns contain the ID, and it is assumed that the following columns
    may contain the ontology and gene symbol, as was specified for the Agilent
    files. These column positions are set in the constructor.

  - getName: returns the gene name
  - getOntology: returns the gene ontology
  - getSymbol: returns the gene symbol
  
  - lookForGene: searches for the specified gene by looking through the file.
    It is assumed that the file is a tab delimited text file.
*/

public class GeneLookup {

    private String m_LookupFilename;
    private int m_OntologyColumn;
    private int m_NameColumn;

    private String m_GeneName;
    private String m_GeneSymbol;
    private String m_GeneOntology;

    private boolean m_FileIsOpen;
    private BufferedReader m_Reader;

    /**
     * Column indexes are zero-based. The ID is matched in columns 0 to 3 and lines with fewer than
     * 3 fields are skipped. The name is column 5 and the ontology column 9.
     */
    private final int MIN_COLUMNS = 3;
    private final int LAST_GENEID_COLUMN = 4;

    public GeneLookup(String a_LookupFilename){
	m_LookupFilename = a_LookupFilename;
	m_OntologyColumn = 9;
	m_NameColumn = 5;
    }

    public String getName()
    {
	return m_GeneName;
    }

    public String getOntology()
    {
	return m_GeneOntology;
    }

    public String getSymbol()
    {
	return m_GeneSymbol;
    }

    public boolean lookForGene(String a_GeneID)
    {
	int j;
	boolean returnValue = false;
	String tmpLine = "";

	// Each call reopens the file and scans it from the first line.
	initialize();

	// Cleared before every search, so a miss leaves all three empty.
	m_GeneName = "";
	m_GeneSymbol = "";
	m_GeneOntology = "";

	if(!m_FileIsOpen)
        {
	    return false;
	}
	else
        {
	    try{
		while(tmpLine != null)
            {
		    tmpLine = m_Reader.readLine();
		    String[] tokens = tmpLine.split("\t");
		    
		    int numTokens = tokens.length;
		    if (numTokens >= MIN_COLUMNS)
		    {
				for (j=0;j<LAST_GENEID_COLUMN && j<numTokens;j++)
				{
				    // Exact, case-sensitive match against the trimmed field. The first matching
				    // line wins.
				    if ( a_GeneID.compareTo(tokens[j].trim())==0 )
				    {
					    returnValue = true;
					    break;
				    }
				}
				if (returnValue==true)
				{
					// These length checks let short lines match while their missing fields stay
					// empty.
					if (tokens.length > m_OntologyColumn)
					{
					    m_GeneOntology = parseOntology(tokens[m_OntologyColumn]);
					}
	
					if (tokens.length > m_NameColumn)
					{
					    parseNameAndSymbol(tokens[m_NameColumn]);
					}
					break;

				}
			    }
		    }
	    }
        catch (Exception e){
		    // End of file reached or read error: gene not found
		}
	}

	close();

	return returnValue;
    }

    private String parseOntology(String a_InputStr)
    {
	String returnValue = "";
	String tmpStr;
	
	// Collects each outer parenthesized part, so "a (x) b (y(z))" gives "x; y(z); ". Text without
	// parentheses is returned unchanged, and an unmatched '(' stops the scan.
	int strPos1 = a_InputStr.indexOf('(');
	int strPos2;
	while (strPos1 > -1)
	{
	    strPos2 = FindClosingParen(a_InputStr, strPos1+1);
	    if (strPos2 > -1)
		{
		    tmpStr = a_InputStr.substring(strPos1+1,strPos2);
		    returnValue = returnValue + tmpStr + "; ";
		    a_InputStr = a_InputStr.substring(strPos2);
		}
	    else
		break;
		strPos1 = a_InputStr.indexOf('(');
	}
	
	if (returnValue.length() == 0)
	{
	    returnValue = a_InputStr;
	}
	
	return returnValue;
    }
    
    private int FindClosingParen(String a_InputStr, int a_StartIndex)
    {
	int returnValue = -1;
	
	// Starts at 1 because the opening parenthesis lies just before a_StartIndex. Returns -1 if it
	// is never balanced.
	int parenCount = 1;
	for (int i=a_StartIndex; i<a_InputStr.length(); i++)
	{
	    if (a_InputStr.charAt(i)=='(')
            {
		parenCount = parenCount + 1;
	    }
        else
	    if (a_InputStr.charAt(i)==')')
            {
		parenCount = parenCount - 1;
		if (parenCount == 0)
		{
		    returnValue = i;
		    break;
		}
	    }
	}
	
	return returnValue;
    }

    private void parseNameAndSymbol(String a_InputStr)
    {
	// "SYM;Some name" gives symbol "SYM" and name "Some name". Without ';' the whole text is the
	// name, and parts after the second are ignored.
	String[] tokens = a_InputStr.split(";");
	if (tokens.length>1)
        {
	    m_GeneSymbol = tokens[0];
	    m_GeneName = tokens[1];
	} else{
	    m_GeneSymbol = "";
	    m_GeneName = a_InputStr;
	}
    }

    public void initialize(){
	String tmpFilename = m_LookupFilename;
	File tmpFile = new File(tmpFilename);
	// The path is tried as given first, then under the program's folder. If neither exists, no
	// file is opened.
	if ( !tmpFile.exists() ) // Always check first with relative path
        {
	    LocatorClass locator = new LocatorClass(); // Try with full path
		tmpFilename = locator.pathString + "/" + m_LookupFilename;

		tmpFile = new File(tmpFilename);
	}
	
	//Use only if file exists
	if ( tmpFile.exists() ) {
	    try{
		m_Reader = new BufferedReader(new FileReader(tmpFilename));
	    
		m_FileIsOpen = true;
	    }catch (Exception e)
            {
		m_FileIsOpen = false;
	    }
	} else{
	    m_FileIsOpen = false;
	}
    }

    public void close(){
	try
        {
	    // Only closes a reader that initialize opened.
	    if (m_FileIsOpen)
            {
		m_Reader.close();
	    }
	} catch (Exception e){}
    }


}
