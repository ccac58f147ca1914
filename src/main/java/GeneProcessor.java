/*
 * Reads a tab-separated table of genes with replicate values per time point, optionally
 * transposing it first. For each gene it scores a set of order-restricted profiles (simple order,
 * umbrella, cyclic) against the time-point means and uses a residual bootstrap to turn the best
 * score into a p-value. An adaptive loop rereads the input, doubling the bootstrap count for genes
 * still undecided. After each pass, confidence intervals on the p-values are compared with step-up
 * thresholds to accept or reject genes. In pairwise mode the pairwise calculator decides instead.
 * Accepted and rejected genes are written to two files and a raw file, and q-values are then
 * inserted into the result files. Per-gene member arrays are overwritten at every step, so calls
 * must follow readNextLine, then summary, then the profile methods, then selectBestProfile;
 * m_InBootstrap switches the profile methods between observed and bootstrap arrays.
 */
import edu.ucla.stat.SOCR.distributions.BinomialDistribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Runs on its own thread. The profile table, profile counts, group names and comparison list must
 * be set through the setters before start(), because run reads them directly.
 */
public class GeneProcessor extends Thread implements OriogenConstants
{
	/**
	 * Standard errors and variances per time point, indexed 1..m_NumTimePoints; the Boot fields
	 * hold the same for the current bootstrap sample so the observed values survive the bootstrap
	 * loop.
	 */
	private ThetaHat m_StdErr;
	private ThetaHat m_StdErrBoot;
	private ThetaHat m_Variance;
	private ThetaHat m_VarianceBoot;

	/**
	 * The small holder classes below each wrap a value or array, so a method can write a result
	 * that its caller reads afterwards.
	 */
	public class DblValue
	{
		public double value;
	};

	private class Pvt
	{
		public double pvt;
	}
	private class Crit
	{
		/**
		 * Indexed by 1-based profile number, so at most 200 profiles fit. crit2 and crit3 break
		 * ties in selectBestProfile.
		 */
		public double [] crit = new double [201];
		public double [] crit2 = new double [201];
		public double [] crit3 = new double [201];
	}
	private class Sum
	{
		public double x;
	}
	private class Hp
	{
		/**
		 * These holders are used from index 1, so they fit at most 30 time points.
		 */
		public double [] hp = new double[31];
	}
	private class SimpOrderW
	{
		public double [] W = new double[31];
	}
	private class SimpOrderM2
	{
		public double m2;
	}
	private class ThatMax
	{
		public double thatMax;
	}
	private class RmeanOrMax
	{
		public double [] rMeanOrMax = new double[31];
	}
	private class Weight
	{
		public double [] weight = new double[31];
	}
	private class Csnp
	{
		public double [] cs = new double[31];
	}

	/**
	 * 1-based array: index 0 is left unused, which is why the array gets one extra slot.
	 */
	public class ThetaHat
	{
		public double [] yy;

		public ThetaHat(int totalSamples)
		{
			yy = new double[totalSamples+1];
		}
	}
	/**
	 * z[timePoint][replicate], both 1-based with slot 0 unused.
	 */
	public class ThetaHatWithZData
	{
		public double [][] z;

		public ThetaHatWithZData(int array1Size, int array2Size)
		{

			z = new double[array1Size+1][array2Size+1];
		}
	}

	/**
	 * These comparators order Gene arrays by interval bounds or p-value for the step-up decisions
	 * in processGenes.
	 */
	private class LowerCiComparator implements java.util.Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Gene gene1 = (Gene)obj1;
			Gene gene2 = (Gene)obj2;

			return Double.compare(gene1.lowerCi, gene2.lowerCi);
		}
	}
	private class UpperCiComparator implements java.util.Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Gene gene1 = (Gene)obj1;
			Gene gene2 = (Gene)obj2;

			return Double.compare(gene1.upperCi, gene2.upperCi);
		}
	}
	private class PValueComparator implements java.util.Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Gene gene1 = (Gene)obj1;
			Gene gene2 = (Gene)obj2;

			return Double.compare(gene1.pValue, gene2.pValue);
		}
	}
	/**
	 * Restores input order; the subtraction cannot overflow because both indices lie in
	 * 0..m_NumGenes-1.
	 */
	private class GeneIndexComparator implements java.util.Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Gene gene1 = (Gene)obj1;
			Gene gene2 = (Gene)obj2;

			return Integer.signum(gene1.inpIndex - gene2.inpIndex);
		}
	}


	/**
	 * m_Pvt holds the observed gene's statistic (best criterion, later divided by SSE); m_Pvboot
	 * holds the same for the current bootstrap sample.
	 */
	private Pvt m_Pvt = new Pvt();
	private Pvt m_Pvboot = new Pvt();
	private Crit m_Crit = new Crit();
	private Sum m_T1 = new Sum();
	private Sum m_T2 = new Sum();
	/**
	 * Fitted-value buffers. m_Hp takes increasing fits and the final fit, and m_Hpp takes fits of
	 * reversed means, so it is stored back to front. m_Hp1 and m_Hp2 take the two halves of an
	 * umbrella, and m_Tp takes umbrella fits made while scoring profiles.
	 */
	private Hp m_Hp = new Hp();
	private Hp m_Hpp = new Hp();
	private Hp m_Hp1 = new Hp();
	private Hp m_Hp2 = new Hp();
	private Hp m_Tp = new Hp();
	/**
	 * Full cyclic fit, filled for 1..m_NumTimePoints by cyclicOrderProfile and copied into m_Hp
	 * when cyclic results are written.
	 */
	private double [] m_CyclicDataValues = new double[MAX_NUM_TIME_POINTS];
	/**
	 * Weight buffers: m_SimpOrderW for simple order and umbrella fits, m_Wp and m_Revn as scratch
	 * in getThetaHatMax, m_CyclicWt for the simple-order part of a cyclic fit.
	 */
	private SimpOrderW m_SimpOrderW = new SimpOrderW();
	private SimpOrderW m_Wp = new SimpOrderW();
	private SimpOrderW m_Revn = new SimpOrderW();
	private SimpOrderW m_CyclicWt = new SimpOrderW();
	private SimpOrderM2 m_SimpOrderM2 = new SimpOrderM2();
	private ThatMax m_ThatMax = new ThatMax();
	/**
	 * Scratch for simpleOrder: running weighted means and their weights, sorted by sorter to take
	 * maxima and minima.
	 */
	private RmeanOrMax m_RMean = new RmeanOrMax();
	private RmeanOrMax m_RMax = new RmeanOrMax();
	private Weight m_Weight1 = new Weight();
	private Weight m_Weight2 = new Weight();
	private Csnp m_Csnp = new Csnp();
	private Csnp m_Csn = new Csnp();
	/**
	 * Scratch for the interior-peak case of umbl.
	 */
	private ThetaHat m_THat1;
	private ThetaHat m_THat2;
	private ThetaHat m_THat3;
	/**
	 * m_YBar holds observed time-point means, and m_YnBar holds their negation, so decreasing
	 * profiles can be fitted as increasing ones. The S variants hold the same for the bootstrap
	 * sample.
	 */
	private ThetaHat m_YBar;
	private ThetaHat m_YBarCyclic;
	private ThetaHat m_YnBar;
	private ThetaHat m_YBarS;
	private ThetaHat m_YnBarS;

	/**
	 * Raw values per time point for the observed data and for the bootstrap sample, passed to
	 * summary together with the means.
	 */
	private ThetaHatWithZData m_RawData;
	private ThetaHatWithZData m_BootRawData;

	/**
	 * m_YData holds the current gene in column order with missing values as Double.MAX_VALUE.
	 * m_YDataAdj holds the same values packed with the missing entries removed.
	 */
	private ThetaHat m_YData;
	private ThetaHat m_YDataAdj;
	/**
	 * Volatile so that a stopProcessing call from another thread is seen by the gene loop.
	 */
	private volatile boolean m_StopProcessing;
	private double s0;
	/**
	 * Per-time-point variance offset added to each gene's variances: a chosen percentile of the
	 * variances across all genes, or zero.
	 */
	private double [] m_VarianceS0;
	private String errMsg;
	private String m_GeneID;
	private String m_GeneDesc;
	private java.io.File infile;
	/**
	 * Tokens of the last line read. The raw output reuses them, so they must still belong to the
	 * gene being written.
	 */
	private String [] inputTokens;
	private int numInputTokens;
	/**
	 * Index of the first data column: 2 when a description column follows the ID, otherwise 1.
	 */
	private int inputDataStartColumn;
	private String m_RawOutputFileName;
	private String m_RawOutputTransposeFileName;
	private String m_RejectedGenesFileName;
	/**
	 * Rows are bootstrap numbers and columns are 1-based sample indices. The table is shared by
	 * all genes, so bootstrap k resamples the same positions for every gene.
	 */
	private int[][] m_BootStrapIndices;
	private boolean m_InBootstrap;
	private UtilityFunctions.RandomSeed m_RandomSeedObj;
	/**
	 * Non-missing count per time point for the current gene or bootstrap sample. readNextLine
	 * resets it from the defaults for every line.
	 */
	private int [] m_SampleSize = new int[MAX_NUM_TIME_POINTS];
	private String[] m_GroupNameArray;
	/**
	 * One QValueClass per gene, created on the first pass in input order and reused on later
	 * passes.
	 */
	private ArrayList m_QValueArray = new ArrayList();
	private mdFdrCalculator m_mdFdrCalculator = new mdFdrCalculator();
	private PrintWriter m_DebugWriter = null;
	private GeneProcessorEvent m_GeneProcessorEvent = null;
	/**
	 * Gene number at which the user confirmed a stop; zero means a fresh run.
	 */
	private int m_LinesReadAtUserBreak;
    /**
     * processGenes recounts these after each pass; run sets the selected count to -1 to signal a
     * failure.
     */
    private int m_NumGenesRejected;
    private int m_NumGenesSelected;
	private String m_OutputFileName;
	private int m_NumGenes;
	private int m_NumTimePoints;
	private boolean m_mdFdr;
	private int [] m_SampleSizeDefault;
	private List m_MdFdrComparisonList;
	private int m_LastProfileIndex;
	private ProfileStruct[] m_ProfileTable;
	private int m_NumProfiles;
	private String m_LastError;
	private Origen_Data m_MainDoc;

	public int getLinesReadAtUserBreak()
	{
		return m_LinesReadAtUserBreak;
	}

	public String getLastError()
	{
		return m_LastError;
	}

    public int getNumGenesRejected()
    {
        return m_NumGenesRejected;
    }

    public int getNumGenesSelected()
    {
        return m_NumGenesSelected;
    }

	public void setMdFdrComparisonList(List value)
	{
		m_MdFdrComparisonList = value;
	}

	public void setProfileTable(ProfileStruct[] value)
	{
		m_ProfileTable = value;
	}

	public void setLastProfileIndex(int value)
	{
		m_LastProfileIndex = value;
	}

	public void setNumProfiles(int value)
	{
		m_NumProfiles = value;
	}

	public void setGroupNameArray(String[] groupNames)
	{
		m_GroupNameArray = groupNames;
	}

	/**
	 * Marks a range of time points and whether a trend over it is significant; the
	 * findCorresponding methods turn the significance flags into a bit code.
	 */
	private class SubRegion
	{
		public int startIndex = -1;
		public int endIndex = -1;
		public double critValue;
		public int rcount = 0;
		public boolean isSignificant = true;

		public SubRegion()
		{
		}
	}

	/**
	 * Settings are copied from the document here, so changes made after construction are not seen.
	 * The seed object gets its starting value later, in processGenes.
	 */
	public GeneProcessor(GeneProcessorEvent ev, Origen_Data mainDoc)
	{
		super();
		m_GeneProcessorEvent = ev;
		m_MainDoc = mainDoc;
		m_RandomSeedObj = UtilityFunctions.getInstance().createRandomSeed();

		m_NumTimePoints = m_MainDoc.getNumTimePoints();
		m_OutputFileName = m_MainDoc.getOutputFileName();
		m_mdFdr = m_MainDoc.getmdFdr();
		m_NumGenes = m_MainDoc.getNumGenes();
		m_SampleSizeDefault = m_MainDoc.getSampleSizeDefault();

		setPriority(Thread.NORM_PRIORITY);

	}

	/**
	 * Builds the input file (a transposed copy when requested) and opens the three output files,
	 * then hands off to processGenes. Any exception is kept in m_LastError with the selected count
	 * set to -1, and the finished event fires in every case.
	 */
	public void run()
	{
		BufferedReader in = null;
		PrintWriter outWriter = null;
		PrintWriter rawOutWriter = null;
		PrintWriter rejOutWriter = null;

		m_StopProcessing = false;
		infile = createInputFile();
		m_LinesReadAtUserBreak = 0;

		// Sibling file names are formed by inserting a tag before the output file's extension.
		m_RawOutputFileName = getRawOutputFileName("(Raw)");
		m_RawOutputTransposeFileName = getRawOutputFileName("(RawTranspose)");
		m_RejectedGenesFileName = getRawOutputFileName("(RejectedGenes)");

		try
		{
			in = new BufferedReader(new FileReader(infile));

			// A fresh run truncates the outputs; a run resumed after a break appends to them.
			if(m_LinesReadAtUserBreak == 0)
			{
				m_NumGenesSelected = 0;
				m_NumGenesRejected = 0;

				outWriter = new PrintWriter(new FileOutputStream(m_OutputFileName));
				rejOutWriter = new PrintWriter(new FileOutputStream(m_RejectedGenesFileName));
				// When transposing, raw rows go to a temporary name, and closeOutputFiles
				// transposes that file back into the raw name.
				if(m_MainDoc.getTranspose())
					rawOutWriter = new PrintWriter(new FileOutputStream(m_RawOutputTransposeFileName));
				else
					rawOutWriter = new PrintWriter(new FileOutputStream(m_RawOutputFileName));
			}
			else
			{
				outWriter = new PrintWriter(new FileOutputStream(m_OutputFileName, true));
				rejOutWriter = new PrintWriter(new FileOutputStream(m_RejectedGenesFileName, true));
				if(m_MainDoc.getTranspose())
					rawOutWriter = new PrintWriter(new FileOutputStream(m_RawOutputTransposeFileName, true));
				else
					rawOutWriter = new PrintWriter(new FileOutputStream(m_RawOutputFileName, true));
			}

			processGenes(in, outWriter, rawOutWriter, rejOutWriter);
		}
		catch(java.io.IOException er)
		{
			m_LastError = "Error writing to ouput files: " + er.getMessage();
        	m_NumGenesSelected = -1;
		}
		catch(Exception ex)
		{
			m_LastError = ex.toString();
        	m_NumGenesSelected = -1;
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch(java.io.IOException er)
			{
			}
			// processGenes closes the writers itself unless an exception ended it
			if(outWriter != null)
				outWriter.close();
			if(rawOutWriter != null)
				rawOutWriter.close();
			if(rejOutWriter != null)
				rejOutWriter.close();

		}

		// Fires after success, user stop or error alike, so listeners must check the counts and
		// last error.
		m_GeneProcessorEvent.geneProcessorFinished();

	}

	/**
	 * Each call rewrites the transposed copy from the original input; processGenes calls it again
	 * to reopen the file after the variance pass. A failed transpose sets the stop flag and
	 * returns null.
	 */
	private File createInputFile()
	{
		boolean sts;
		File returnValue = null;

		if(m_MainDoc.getTranspose())
		{
			sts = transposeFile(m_MainDoc.getInputFileName(), m_MainDoc.getTransposeInputFileName(), false);
			if(!sts)
			{
				m_StopProcessing = true;
				return null;
			}
			returnValue = new File(m_MainDoc.getTransposeInputFileName());
		}
		else
			returnValue = new File(m_MainDoc.getInputFileName());

		return returnValue;
	}

	/**
	 * Only sets the flag; the gene loop notices it at its next gene and asks the user to confirm
	 * before breaking.
	 */
	public void stopProcessing()
	{
		m_StopProcessing = true;
	}

	/**
	 * Loads every line into memory, then writes column k of all lines as output row k until no
	 * line has a column k. Shorter lines give empty cells. For example, "a\tb\tc" and "d\te"
	 * become "a\td", "b\te" and "c\t". Trailing empty fields vanish because String.split drops
	 * them. The field inputTokens is used as scratch.
	 */
	private boolean transposeFile(String a_InputFileName, String a_OutputFileName, boolean a_DeleteOriginal)
	{
		String tmpStr;
		String outStr;
		boolean oneFound;
		boolean returnValue = true;
		ListIterator it = null;
		int rowCount;
		File inFile = new File(a_InputFileName);
		ArrayList inpList = new ArrayList();

		try (BufferedReader in = new BufferedReader(new FileReader(inFile));
			PrintWriter out = new PrintWriter(new FileOutputStream(a_OutputFileName)))
		{
			while((tmpStr = in.readLine())!= null)
			{
				inpList.add(tmpStr);
			}

			oneFound = true;
			rowCount = 0;
			// Each output row splits every stored line again.
			while(oneFound)
			{
				oneFound = false;
				outStr = "";
				it = inpList.listIterator();
				while(it.hasNext())
				{
					tmpStr = (String)it.next();
					inputTokens = tmpStr.split("\t");
					if(inputTokens.length > rowCount)
					{
						outStr += inputTokens[rowCount] + "\t";
						oneFound = true;
					}
					else
						outStr += "\t";
				}
				if(oneFound)
					out.println(outStr.substring(0, outStr.length()-1));
				rowCount++;
			}
			in.close();
			out.close();

			// Only the temporary transposed raw file is deleted this way; the user's input is
			// transposed with deletion off.
			if(a_DeleteOriginal)
			{
				inFile.delete();
			}
		}
		catch(java.io.IOException e)
		{
			m_GeneProcessorEvent.showProcessorError("Error transposing file: " + e.toString());
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Runs the whole analysis on the reader run opened. It closes the writers itself on normal
	 * completion, on a user stop and on a memory failure. It uses several full reads of the input:
	 * a variance pre-pass, one pass per bootstrap round and two writing passes.
	 */
	public void processGenes(BufferedReader inReader, PrintWriter outWriter, PrintWriter rawOutWriter, PrintWriter rejOutWriter)
	{
        int igne = 0, it = 0, j = 0;
        double iu = 0.0;
        int iuInt = 0;
		double rc = 0.0;
        boolean sts;
        DecimalFormat dec3Format = new DecimalFormat("0.000");
        DecimalFormat dec5Format = new DecimalFormat("0.00000");
        Gene currentGene;
        ProfileStruct selectedProfile = null;
        // Starts in input order. The step-up code re-sorts it, and GeneIndexComparator restores
        // the order before each reread, because every pass maps line igne to geneArray[igne-1].
        Gene[] geneArray = new Gene[m_NumGenes];
        double rcount = 0.0;
        int bootStrapStartIndex = 1;
        int selProfile;
        boolean cont;
        boolean setAccept;
        QValueComparator qValueComparator;
        double alpha;
        double pFDR;
        double prevQValue;
        boolean outOfMemory = false;
        PrintWriter tmpWriter = null;

		m_InBootstrap = false;

        qValueComparator = new QValueComparator();
        BinomialDistribution binomDist = new BinomialDistribution();

        alpha = m_MainDoc.getFDRLevel();

        // Length of one gene's full data vector. Sample sizes are 1-based, so slot 0 is not
        // summed.
        int totalSamplesDefault = 0;
		for(j=1;j<=m_NumTimePoints;j++)
			totalSamplesDefault += m_SampleSizeDefault[j];

        // Temp array of m_YData used in constructing bootstrap patterns
        ThetaHat yb = new ThetaHat(totalSamplesDefault);

		m_YBar = new ThetaHat(m_NumTimePoints);
		m_YBarCyclic = new ThetaHat(m_NumTimePoints);
		m_YBarS = new ThetaHat(m_NumTimePoints);
        m_YData = new ThetaHat(totalSamplesDefault);
        m_YDataAdj = new ThetaHat(totalSamplesDefault);
		m_YnBar = new ThetaHat(m_NumTimePoints);
		m_YnBarS = new ThetaHat(m_NumTimePoints);
		m_THat1 = new ThetaHat(m_NumTimePoints);
		m_THat2 = new ThetaHat(m_NumTimePoints);
		m_THat3 = new ThetaHat(m_NumTimePoints);
        m_RawData = new ThetaHatWithZData(m_NumTimePoints, totalSamplesDefault);
        m_BootRawData = new ThetaHatWithZData(m_NumTimePoints, totalSamplesDefault);
		m_StdErr = new ThetaHat(m_NumTimePoints);
		m_StdErrBoot = new ThetaHat(m_NumTimePoints);
		m_Variance = new ThetaHat(m_NumTimePoints);
		m_VarianceBoot = new ThetaHat(m_NumTimePoints);

        for(j = 0; j < m_NumGenes; j++)
        {
        	currentGene = new Gene();
        	currentGene.inpIndex = j;
        	// Every gene starts undecided.
        	currentGene.selStatus = GENE_CONTINUE;
        	currentGene.fittedMeans = new double[m_NumTimePoints+1];
        	geneArray[j] = currentGene;
        }

        int numBootStraps;
        int numInvalidBootStraps;
        int numInvalidGenes = 0;
        int numValidBootStraps;
        double randomResult = 0.0;
        int adaptiveLoop = 0;
        boolean continueAdaptiveBootstraps;
        int i;



        m_GeneProcessorEvent.showProgressWindow(true);
        yield();

        // Rounds start with the initial bootstrap count; the count doubles after each non-pairwise
        // pass.
        numBootStraps = m_MainDoc.getNumInitialBootStraps();
        continueAdaptiveBootstraps = true;

        if(m_mdFdr)
        {
        	m_GeneProcessorEvent.updateProgress("Initializing mdFDR parameters", "");
        	m_mdFdrCalculator.reset();
        	m_mdFdrCalculator.setComparisonsList(m_MdFdrComparisonList);
        	m_mdFdrCalculator.setNumGenes(m_NumGenes);
        	m_mdFdrCalculator.setNumBootStraps(m_MainDoc.getNumInitialBootStraps());
        	m_mdFdrCalculator.setRandomSeed(m_MainDoc.getRandomSeed());
        	m_mdFdrCalculator.setNumTimePoints(m_NumTimePoints);
        	m_mdFdrCalculator.setDefaultSampleSize(m_SampleSizeDefault);
        	m_mdFdrCalculator.setAlpha(m_MainDoc.getFDRLevel());
        	m_mdFdrCalculator.setGroupNameArray(m_GroupNameArray);
        }

        // Only on a fresh start are headers written and the variance offsets computed. That
        // pre-pass consumes the reader, so the input is closed and reopened before the main loop.
        if(m_LinesReadAtUserBreak == 0)
        {
        	sts = writeOutputFileHeader(outWriter);
        	sts = writeOutputFileHeader(rejOutWriter);
        	if(rawOutWriter != null)
        	{
            	sts = writeRawOutputFileHeader(rawOutWriter);
        	}


			try
			{
	        	m_GeneProcessorEvent.updateProgress("Calculating initial variance values", "");
				 m_VarianceS0 = calculateVarianceS0(inReader, totalSamplesDefault);
				inReader.close();
				File inFile = createInputFile();
				inReader = new BufferedReader(new FileReader(inFile));
			}
			catch (java.io.IOException e)
			{
				s0 = 0;
			}

         }

        // Resetting the seed makes a run with a fixed seed draw the same bootstrap indices each
        // time.
        if(m_LinesReadAtUserBreak == 0)
        {
			 m_RandomSeedObj.initialSeed = m_MainDoc.getRandomSeed();
			 m_QValueArray.clear();
		}

        m_GeneProcessorEvent.updateProgress("Creating bootstrap patterns", "");

        // In pairwise mode the calculator builds and keeps its own bootstrap indices.
        if(m_mdFdr)
        {
        	m_mdFdrCalculator.createBootstrapIndices();
        }
        else
        {
			try
			{
				// Allocated once for the maximum count, so later rounds read rows past the initial
				// count without drawing again. If memory runs out, the outputs are closed (leaving
				// headers only) and the method returns.
				m_BootStrapIndices = new int[m_MainDoc.getMaxNumBootStraps()+1][totalSamplesDefault+1];
			}
			catch(OutOfMemoryError ex)
			{
				outOfMemory = true;

				errMsg = "Not enough memory to run " + m_MainDoc.getMaxNumBootStraps() + " bootstraps.";
				appendErrorLog(errMsg);
				UtilityFunctions.showDebugMsg(errMsg);
				m_GeneProcessorEvent.logProcessorError(errMsg);
				m_BootStrapIndices = null;
				closeOutputFiles(outWriter, rejOutWriter, rawOutWriter);
				return;
			}

			// With longitudinal sampling, whole subjects are resampled. The first numReplicates
			// columns draw a subject, and each later column reuses the pick from one time point
			// back, shifted by numReplicates. With 3 replicates, a pick of 2 at column 1 becomes 5
			// at column 4 and 8 at column 7.
			int numReplicates = m_SampleSizeDefault[1];
			for(i=1;i<=m_MainDoc.getMaxNumBootStraps();i++)
			{
				for(j=1;j<=totalSamplesDefault;j++)
				{
					if(m_MainDoc.getRandomSeed() == -1)
						randomResult = Math.random();
					else
			        	randomResult = UtilityFunctions.randomNumber(m_RandomSeedObj);

					// Maps a draw in [0,1) to 1..totalSamplesDefault. With 6 samples, 0.5 gives 3,
					// and any draw below 1/6 floors to 0 and is mapped to 6, so each index keeps
					// probability 1/6.
					iu = totalSamplesDefault * randomResult;
					if(iu == 0.0)
						iuInt = totalSamplesDefault;
					else
					{
						iuInt = (int)iu;
						if(iuInt == 0)
							iuInt = totalSamplesDefault;
					}


					// Only relevant if longitudinal sampling
					if(m_MainDoc.getLongitudinalSampling())
					{
						// Fold the draw into 1..numReplicates so it names a subject.
						if(j <= numReplicates)
							iuInt = (iuInt - 1) % numReplicates + 1;
						else
							iuInt = m_BootStrapIndices[i][j-numReplicates] + numReplicates;
					}

					m_BootStrapIndices[i][j] = iuInt;
				}
			}
		}

		// Tells the raw output where the data columns begin.
		if(m_MainDoc.getDescColumnPresent())
			inputDataStartColumn = 2;
		else
			inputDataStartColumn = 1;

        m_GeneProcessorEvent.updateProgress("Starting main processing loop", "");
        adaptiveLoop = 0;

        // Each round rereads the file from the top. Decided genes still have their line read so
        // positions stay aligned; only undecided genes are recomputed.
        while(continueAdaptiveBootstraps)
        {
            m_Crit.crit[0] = -1;
            errMsg = "";
            m_GeneID = "";
            skipHeaderRow(inReader);

            for(igne=1; igne <= m_NumGenes; igne++)
            {
            	m_InBootstrap = false;
            	currentGene = geneArray[igne-1];

              	QValueClass qValue;
            	// Later rounds find the gene's q-value entry by position.
            	if(adaptiveLoop == 0)
            	{
		        	qValue = new QValueClass(igne);
		        	m_QValueArray.add(qValue);
		        }
            	else
            	{
            		qValue = (QValueClass)m_QValueArray.get(igne-1);
            	}



                // Only a read exception returns false. Format errors return true with an empty
                // m_GeneID, which the check below turns into a rejection.
                sts = readNextLine(inReader, igne, totalSamplesDefault);
                if(sts != true)
                {
                	currentGene.selStatus = GENE_REJECT;
                	continue;
                }

            	if(igne == 1 && m_DebugWriter != null)
            	{
            		for(i=1;i<=totalSamplesDefault;i++)
            			m_DebugWriter.print("Data" + i + "\t");
            		for(i=1;i<=m_NumTimePoints;i++)
            			m_DebugWriter.print("FittedMean" + i + "\t");

					m_DebugWriter.println("Crit\tSSE\tPvt\ts0\n");
            	}

            	if(igne == 1 && m_DebugWriter != null)
            	{
            		for(i=1;i<=totalSamplesDefault;i++)
            			m_DebugWriter.print(m_YData.yy[i] + "\t");
            	}

                if(currentGene.selStatus == GENE_CONTINUE)
                {
                	yield();
					// A confirmed stop records the gene number and leaves the gene loop; the check
					// after the loop then ends all rounds.
					if(m_StopProcessing)
					{
						m_GeneProcessorEvent.showProgressWindow(false);

						if(m_GeneProcessorEvent.confirmStop())
						{
							m_LinesReadAtUserBreak = igne;
							break;
						}
						else
						{
							m_StopProcessing = false;
							m_GeneProcessorEvent.showProgressWindow(true);
						}
					}

					if(igne >= m_LinesReadAtUserBreak)
					{
						// The first round records each gene's ID; later rounds only report a
						// mismatch, which would mean the file's line order changed.
						if(adaptiveLoop == 0)
						{
							currentGene.geneId = m_GeneID;
						}
						else
						{
							if(!currentGene.geneId.equals(m_GeneID))
								UtilityFunctions.showDebugMsg("Error matching GeneID " + m_GeneID);
						}
						// A time point with fewer than two usable values rejects the gene. The
						// break leaves only this inner loop.
						for(j=1; j<=m_NumTimePoints; j++)
						{
							if(m_SampleSize[j] < 2)
							{
								errMsg = "Warning - Not enough data was provided at gene " + m_GeneID + " at time point " + j + ". This gene was not processed.";
								m_GeneID = "";
								numInvalidGenes ++;
								break;
							}
						}
						if(errMsg.length() > 0)
						{
							appendErrorLog(errMsg);
							UtilityFunctions.showDebugMsg(errMsg);
							m_GeneProcessorEvent.logProcessorError(errMsg);
						}
						// An interval of 999 keeps the gene out of the accept step, since no
						// step-up threshold can exceed alpha.
						if(m_GeneID.length() == 0)
						{
							currentGene.selStatus = GENE_REJECT;
							currentGene.upperCi = 999.;
							currentGene.lowerCi = 999.;
						}
						else
						{
							m_GeneProcessorEvent.updateProgress("Bootstraps = " + numBootStraps +
													"   Gene " + igne + " of " + m_NumGenes,
													"# selected = " + m_NumGenesSelected +
													"  # rejected = " + m_NumGenesRejected +
													"  # outstanding = " + (m_NumGenes - (m_NumGenesSelected + m_NumGenesRejected)));
							// summary is relied on to fill the means, standard errors, variances
							// and raw matrix from the packed data, and its return value is the SSE
							// used as the statistic's denominator.
							double sse = UtilityFunctions.summary(m_YDataAdj.yy, m_YBar.yy, m_StdErr.yy, m_Variance.yy, m_SampleSize, m_NumTimePoints, m_RawData.z, s0);

							// The variance offset is added after summary so that every profile
							// sees the adjusted variances.
							for(i = 1; i < m_NumTimePoints+1; i++)
							{
								m_Variance.yy[i] = m_Variance.yy[i] + m_VarianceS0[i];
							}

							if(m_mdFdr)
							{
								m_mdFdrCalculator.setSampleSize(m_SampleSize);
								m_mdFdrCalculator.setYBarArray(m_YBar.yy);
								m_mdFdrCalculator.setVarianceArray(m_Variance.yy);
								m_mdFdrCalculator.calculatePValues(igne, m_YDataAdj.yy);
							}
							else
							{
								// Negated means let decreasing profiles reuse the increasing fit.
								for(int it2 = 1;it2<m_NumTimePoints+1;it2++)
									m_YnBar.yy[it2] = -m_YBar.yy[it2];

								for(int it2 = 0;it2<m_LastProfileIndex;it2++)
								{
									ProfileStruct profileStruct = m_ProfileTable[it2];

									switch(profileStruct.type)
									{
										case SIMPLE_ORDER:
											simpleOrderProfile(it2);
											break;

										case UMBRELLA:
											umbrellaOrderProfile(it2);
											break;

										case CYCLIC:
											cyclicOrderProfile(it2);
											break;
									}
									// store the criterion value for each profile
									profileStruct.critValue = m_Crit.crit[it2+1];
								}
								// Returns the 1-based profile number and leaves the best criterion
								// in m_Pvt.
								currentGene.selProfile = selectBestProfile(m_Pvt, m_Crit, m_NumProfiles);
								selectedProfile = m_ProfileTable[currentGene.selProfile-1];

								// Copies whatever fit the profile methods last left in m_Hp or
								// (reversed) m_Hpp. The writing pass recomputes the fitted means
								// it prints.
								if(selectedProfile.initialSlope == POSITIVE_SLOPE)
								{
									for(int i1 = 0; i1 < m_NumTimePoints+1; i1++)
									{
										currentGene.fittedMeans[i1] = m_Hp.hp[i1];
									}
								}
								else
								{
									for(int i2 = 1; i2 <= m_NumTimePoints; i2++)
									{
										currentGene.fittedMeans[i2] = m_Hpp.hp[m_NumTimePoints+1-i2];
									}
								}

								// The statistic is best criterion / SSE. A zero SSE gives
								// EXTRA_LARGE_VALUE, so only equally extreme bootstraps count
								// against it.
								if(sse > 0)
									m_Pvt.pvt = m_Crit.crit[currentGene.selProfile]/sse;
								else
									m_Pvt.pvt = EXTRA_LARGE_VALUE;


								if(igne == 1 && m_DebugWriter != null)
								{
									getFittedValuesNonCyclic(selectedProfile);
									for(i=1;i<=m_NumTimePoints;i++)
										m_DebugWriter.print(currentGene.fittedMeans[i] + "\t");
									m_DebugWriter.print(m_Crit.crit[currentGene.selProfile] + "\t");
									m_DebugWriter.print(sse + "\t");
									m_DebugWriter.print(m_Pvt.pvt + "\t");

									m_DebugWriter.println(s0);

								}

								// Later rounds continue the gene's own series. With 100 initial
								// bootstraps, round two runs bootstraps 101..200 and keeps the
								// earlier exceedance and invalid counts.
								if(numBootStraps > m_MainDoc.getNumInitialBootStraps())
								{
									rcount = currentGene.rcount;
									bootStrapStartIndex = currentGene.numBootStraps+1;
									numInvalidBootStraps = currentGene.numInvalidBootStraps;
								}
								else
								{
									rcount = 0;
									bootStrapStartIndex = 1;
									numInvalidBootStraps = 0;
								}

								// From here on the profile methods read the bootstrap arrays (S
								// and Boot) instead of the observed ones.
								m_InBootstrap = true;
								for(int iboot = bootStrapStartIndex; iboot <= numBootStraps; iboot++)
								{
        							// resampling a copy of the Data
									getBoot(m_YData, m_RandomSeedObj, totalSamplesDefault, yb, iboot);
									if(igne == 1 && m_DebugWriter != null)
									{
										for(i=1;i<=totalSamplesDefault;i++)
											m_DebugWriter.print(yb.yy[i] + "\t");
									}

    								// Packs the bootstrap sample and recounts per time point. A
    								// time point left with no values makes the sample invalid, and
    								// it is dropped from the p-value denominator.
    								int totalSamples = adjustForMissingData(yb);
    								if(totalSamples <= 0)
    								{
    									numInvalidBootStraps ++;
    									continue;
    								}

    								// Calculate the bootstrap sse and summary statistics
    								double sses = UtilityFunctions.summary(yb.yy, m_YBarS.yy, m_StdErrBoot.yy,
    									m_VarianceBoot.yy, m_SampleSize, m_NumTimePoints, m_BootRawData.z, s0);

    								for(int i1 = 1; i1 < m_NumTimePoints+1; i1++)
									{
										m_VarianceBoot.yy[i1] = m_VarianceBoot.yy[i1] + m_VarianceS0[i1];
									}

    								for(int i1 = 1; i1 < m_NumTimePoints+1; i1++)
										m_YnBarS.yy[i1] = -m_YBarS.yy[i1];

									for(int it2 = 0;it2<m_LastProfileIndex;it2++)
									{
										ProfileStruct profileStruct = m_ProfileTable[it2];

										switch(profileStruct.type)
										{
											case SIMPLE_ORDER:
												simpleOrderProfile(it2);
												break;

											case UMBRELLA:
												umbrellaOrderProfile(it2);
												break;

											case CYCLIC:
												cyclicOrderProfile(it2);
												break;
										}

									}
    								// Scores the bootstrap sample with the same profiles and the
    								// same tie-breaking as the observed data.
    								selProfile = selectBestProfile(m_Pvboot, m_Crit, m_NumProfiles);

									if(igne == 1 && m_DebugWriter != null)
									{
										selectedProfile = m_ProfileTable[selProfile-1];
										for(i=1;i<=m_NumTimePoints;i++)
										{
											if(selectedProfile.initialSlope == POSITIVE_SLOPE)
												m_DebugWriter.print(m_Tp.hp[i] + "\t");
											else
												m_DebugWriter.print(m_Tp.hp[m_NumTimePoints+1-i] + "\t");
										}
										m_DebugWriter.print(m_Crit.crit[currentGene.selProfile] + "\t");
										m_DebugWriter.print(sses + "\t");
									}

    								// selectBestProfile has set m_Pvboot.pvt to the best bootstrap
    								// criterion.
    								if(sses > 0)
    									m_Pvboot.pvt = m_Pvboot.pvt/sses;
    								else
    									m_Pvboot.pvt = EXTRA_LARGE_VALUE;

									if(igne == 1 && m_DebugWriter != null)
									{
										m_DebugWriter.println(m_Pvboot.pvt);
									}


    								// Ties count as exceedances.
    								if(m_Pvboot.pvt >= m_Pvt.pvt)
    									rcount = rcount + 1;
								}

								m_InBootstrap = false;
								numValidBootStraps = numBootStraps - numInvalidBootStraps;
     							// Example: 4 exceedances among 1000 valid bootstraps give 5/1002 ≈
     							// 0.00499. The +1 and +2 keep the p-value strictly between 0 and
     							// 1.
     							rc = (rcount + 1)/(numValidBootStraps+2);
     							currentGene.pValue = rc;

								 currentGene.numBootStraps = numBootStraps;
								 currentGene.numInvalidBootStraps = numInvalidBootStraps;
								 currentGene.rcount = rcount;

								qValue.pValue = rc;

								// calculate the upper and lower confidence intervals
								binomDist.setParameters(numValidBootStraps, rc);
								// A 99% interval for the p-value: the 0.005 and 0.995 quantiles of
								// Binomial(valid count, p), each scaled back to a proportion.
								currentGene.lowerCi = binomDist.inverseCDF(0.005) / numValidBootStraps;
								currentGene.upperCi = binomDist.inverseCDF(0.995) / numValidBootStraps;
							}
						}
					}
				}
            }

            if(m_StopProcessing)
				break;

            // In pairwise mode the calculator's selection replaces the step-up logic, and its
            // 1-based statuses are copied onto the genes.
            if(m_mdFdr)
            {
            	m_NumGenesSelected = m_mdFdrCalculator.selectSignificantGenes();
        		m_NumGenesRejected = m_NumGenes - m_NumGenesSelected;
           		for(int idx = geneArray.length - 1; idx >= 0; idx--)
           		{
           			currentGene = geneArray[idx];
           			currentGene.selStatus = m_mdFdrCalculator.getSelectStatus(idx + 1);
           		}
            }
            else
            {
				// Do accept sort
				m_NumGenesSelected = 0;
				m_NumGenesRejected = 0;
				setAccept = false;

           		// Accept step: sort by upper bound ascending and scan from the largest. The first
           		// gene whose bound is below rank*alpha/N is accepted together with every gene
           		// ranked below it. For N=4 and alpha 0.05 with bounds .01, .02, .06, .3, rank 2
           		// passes (.02 < .025), so ranks 1 and 2 are accepted.
           		Arrays.sort(geneArray, new UpperCiComparator());
				for(i=geneArray.length - 1; i >= 0; i--)
				{
					currentGene = geneArray[i];
					if(currentGene.upperCi < (((i + 1) * alpha) / m_NumGenes))
					{
						setAccept = true;
					}
					if(setAccept)
					{
						currentGene.selStatus = GENE_ACCEPT;
						m_NumGenesSelected++;
					}
				}

				// Do reject sort
				Arrays.sort(geneArray, new LowerCiComparator());

				// Reject step: sort by lower bound and find the highest rank whose bound is below
				// rank*alpha/(N - invalid); every gene ranked above it is rejected, or all genes
				// if none qualifies. For bounds .001, .01, .2, .4 with alpha 0.05, rank 2
				// qualifies and ranks 3 and 4 are rejected. With alpha at or above 1, this step is
				// skipped.
				if(alpha < 1 && (numInvalidGenes < m_NumGenes))
				{
					int rejectLimit = 0;
					for(i=geneArray.length - 1; i >= 0; i--)
					{
						currentGene = geneArray[i];
						if(currentGene.lowerCi < ((i + 1) * alpha) / (m_NumGenes - numInvalidGenes))
						{
							rejectLimit = i + 1;
							break;
						}
					}
					for(i = rejectLimit; i < geneArray.length; i++)
					{
						currentGene = geneArray[i];
						currentGene.selStatus = GENE_REJECT;
						m_NumGenesRejected++;
					}
				}
				// Undecided genes get twice as many bootstraps in the next round.
				numBootStraps = numBootStraps * 2;

				// Once the next count would exceed the maximum, the remaining undecided genes are
				// settled by a step-up on the p-values themselves.
				if(numBootStraps > m_MainDoc.getMaxNumBootStraps())
				{
					// Do pValue sort to finish it all up

					Arrays.sort(geneArray, new PValueComparator());


					boolean acceptSts = false;
					for(i=geneArray.length - 1; i >= 0; i--)
					{
						currentGene = geneArray[i];
						if(currentGene.selStatus != GENE_CONTINUE)
							continue;

						// Ranks count every gene in the sorted array, decided or not. Once one
						// undecided gene passes, all undecided genes ranked below it are accepted.
						if(acceptSts || alpha >= 1 ||
							currentGene.pValue < ((i + 1) * alpha) / (m_NumGenes - numInvalidGenes))
						{
							currentGene.selStatus = GENE_ACCEPT;
							m_NumGenesSelected++;
							acceptSts = true;
						}
						else
						{
							currentGene.selStatus = GENE_REJECT;
							m_NumGenesRejected++;
						}
					}
				}
            }
			m_GeneProcessorEvent.updateProgress("Bootstraps = " + numBootStraps +
													"   Gene " + (igne - 1) + " of " + m_NumGenes,
													"# selected = " + m_NumGenesSelected +
													"  # rejected = " + m_NumGenesRejected +
													"  # outstanding = " + (m_NumGenes - (m_NumGenesSelected + m_NumGenesRejected)));

			// Reopens the same input file; a failure to reopen ends the rounds.
			inReader = closeAndOpenInputFile(inReader);
			if(inReader == null)
				break;

			// The next round indexes genes by line position, so input order must be restored.
			if(!m_mdFdr)
				Arrays.sort(geneArray, new GeneIndexComparator());

			// Another round runs only while some gene is still undecided.
			cont = false;
			for(i = 0; i < geneArray.length; i++)
			{
           		currentGene = geneArray[i];
           		if(currentGene.selStatus == GENE_CONTINUE)
           		{
           			cont = true;
           			break;
           		}
			}
			if(!cont)
				break;

			adaptiveLoop ++;
		}

		// After a stop, the output files hold only their headers.
		if(m_StopProcessing)
		{
			closeOutputFiles(outWriter, rejOutWriter, rawOutWriter);
			return;
		}

		int overallOutputIndex = 0;
		int writingLoopIndex;
		// Pass 0 writes to the accepted file every gene that is not rejected, and pass 1 writes to
		// the rejected file every gene that is not accepted, so a still-undecided gene appears in
		// both. The running index continues from one file to the next.
		for(writingLoopIndex = 0; writingLoopIndex <= 1; writingLoopIndex++)
		{
			if(writingLoopIndex == 0)
			{
				tmpWriter = outWriter;
				m_GeneProcessorEvent.updateProgress("Writing accepted genes to output file", "");
			}
			else
			{
				tmpWriter = rejOutWriter;
				m_GeneProcessorEvent.updateProgress("Writing rejected genes to output file", "");
				inReader = closeAndOpenInputFile(inReader);
				if(inReader == null)
					break;
			}
			skipHeaderRow(inReader);
			for(igne=1; igne <= m_NumGenes; igne++)
			{
				currentGene = geneArray[igne-1];
				// The per-gene arrays hold only the last gene read, so each gene's line is read
				// again to rebuild its statistics.
				sts = readNextLine(inReader, igne, totalSamplesDefault);

				// Lines that fail to read are skipped entirely.
				if(sts && ((currentGene.selStatus != GENE_ACCEPT || writingLoopIndex != 1) &&
						   (currentGene.selStatus != GENE_REJECT || writingLoopIndex != 0)))
				{
					// The Input File Index written after this is what addQValuesToOutputFile later
					// uses to find the gene's q-value.
					overallOutputIndex++;
					tmpWriter.print(overallOutputIndex + "\t");
					tmpWriter.print(igne + "\t");
					tmpWriter.print(m_GeneID + "\t");
					tmpWriter.print(m_GeneDesc + "\t");

					// Recalculate statistics, as arrays have been overwritten since initial calculation
					UtilityFunctions.summary(m_YDataAdj.yy, m_YBar.yy, m_StdErr.yy, m_Variance.yy, m_SampleSize,
									m_NumTimePoints, m_RawData.z, s0);

					if(m_mdFdr)
					{
						tmpWriter.print(m_mdFdrCalculator.getPValuesStr(igne, m_YBar.yy,
															m_MainDoc.getLogTransformType()));
					}
					else
					{
						// A gene that was never fitted ends its line here
						if(currentGene.selProfile < 1)
						{
							tmpWriter.println("");
							continue;
						}

						selectedProfile = m_ProfileTable[currentGene.selProfile - 1];

						// Cyclic fits are not left in m_Hp, so the cyclic profile is scored again
						// on the observed means, which m_InBootstrap being false selects. This
						// relies on userSelectionNumber-1 being the profile's table index.
						if(selectedProfile.type == CYCLIC)
						{
							// Call the cyclicOrderProfile function, so get the correct fitted means
							for(it = 1;it<m_NumTimePoints+1;it++)
								m_YnBar.yy[it] = -m_YBar.yy[it];

							// cyclicOrderProfile reads the negated means, which is why they are
							// refreshed just above.
							cyclicOrderProfile(selectedProfile.userSelectionNumber-1);
							for(it=1; it<=m_NumTimePoints; it++)
								m_Hp.hp[it] = m_CyclicDataValues[it];
						}
						else
							getFittedValuesNonCyclic(selectedProfile);

						tmpWriter.print(selectedProfile.userSelectionNumber + "\t");
						tmpWriter.print(dec5Format.format(currentGene.pValue) + "\t");

						// Placeholder for the Q Value column, which addQValuesToOutputFile
						// replaces.
						tmpWriter.print(".\t");

						for(int r = 1; r <= m_NumTimePoints; r++)
						{
							tmpWriter.print(dec3Format.format(m_Hp.hp[r]) + "\t");
						}
					}

					for(int r = 1; r <= m_NumTimePoints; r++)
					{
						tmpWriter.print(dec3Format.format(m_YBar.yy[r]) + "\t");
					}
					for(int r = 1; r <= m_NumTimePoints; r++)
					{
						tmpWriter.print(dec3Format.format(m_StdErr.yy[r]) + "\t");
					}

					if(!m_mdFdr)
					{
						tmpWriter.print(currentGene.numBootStraps);
					}
					tmpWriter.println("");

					// Print the raw values
					if(rawOutWriter != null && writingLoopIndex == 0)
					{
						// Raw rows are written only in pass 0, for genes in the accepted file,
						// using the tokens readNextLine left for this gene.
						rawOutWriter.print(m_GeneID + "\t");
						if(!m_mdFdr)
							rawOutWriter.print(selectedProfile.userSelectionNumber + "\t");

						// Data columns only; the ID and description columns are skipped.
						for(int r=inputDataStartColumn; r < numInputTokens; r++)
						{
							rawOutWriter.print(inputTokens[r] + "\t");
						}
						rawOutWriter.println();

						m_GeneProcessorEvent.logProcessorEvent("  Gene selected: " + m_GeneID);
					}
				}
			}
		}

		// Closing also transposes the raw file back when the input was transposed.
		closeOutputFiles(outWriter, rejOutWriter, rawOutWriter);
		// The input file is not read again after the writing passes
		try
		{
			if(inReader != null)
				inReader.close();
		}
		catch(java.io.IOException e)
		{
		}

		if(m_mdFdr)
		{
			m_GeneProcessorEvent.updateProgress("Re-sorting results files", "");
			sts = m_mdFdrCalculator.resortOutputFile(m_OutputFileName);
			if(!sts)
			{
				m_GeneProcessorEvent.showProcessorError(m_mdFdrCalculator.getLastError());
			}
		}


		if(m_DebugWriter != null)
			m_DebugWriter.close();

		// q-values are computed only when the list has an entry for every gene.
		if(m_QValueArray.size() >= m_NumGenes)
		{
        	m_GeneProcessorEvent.updateProgress("Calculating q-Values", "");

    		// Sorting by ascending p-value makes a gene's list position its rank minus one.
    		qValueComparator.comparisonType = QValueComparator.COMPARE_P_VALUES;
    		Collections.sort(m_QValueArray, qValueComparator);

        	// Picks lambda by a bootstrap MSE criterion, then estimates pi0 as the share of
        	// p-values above lambda.
        	double lambda = calculateBestLambda(m_QValueArray);
        	double pi0 = calculatePi0(m_QValueArray, lambda);

        	UtilityFunctions.showDebugMsg("lambda = " + lambda + "  pi0 = " + pi0);

        	// A zero pi0 leaves every q-value at its initial value.
        	if(pi0 > 0)
        	{
        		QValueClass qValue = (QValueClass)m_QValueArray.get(m_NumGenes-1);
	  			pFDR = calculateFDR(qValue, (m_NumGenes - 1), pi0, m_NumGenes);
	  			qValue.qValue = pFDR;

	  			prevQValue = pFDR;
		  		// igne is m_NumGenes+1 after the writing passes, so the walk starts at the entry
		  		// below the last one and goes down to rank 1.
		  		for(int idx = igne - 3; idx >= 0; idx --)
	        	{
	   			  	qValue = (QValueClass)m_QValueArray.get(idx);
	   			  	pFDR = this.calculateFDR(qValue, idx, pi0, m_NumGenes);
	   			  	// The running minimum keeps q-values non-decreasing in p. pFDR values .05 for
	   			  	// rank 3, .06 for rank 2 and .02 for rank 1 give q-values .05, .05 and .02.
	   			  	qValue.qValue = Math.min(pFDR, prevQValue);
	  				prevQValue = qValue.qValue;
	    		}

    			// Back in gene-number order, the entry for gene g sits at position g-1, as the
    			// file update expects.
    			qValueComparator.comparisonType = QValueComparator.COMPARE_INDICES;
    			Collections.sort(m_QValueArray, qValueComparator);

        		m_GeneProcessorEvent.updateProgress("Adding q-Values to output file", "");
    			sts = this.addQValuesToOutputFile(m_QValueArray, m_OutputFileName);
    			sts = this.addQValuesToOutputFile(m_QValueArray, m_RejectedGenesFileName);
			}

		}

	}

	/**
	 * The raw writer must be closed before it is transposed back, so all its rows are on disk; the
	 * temporary transposed file is deleted afterwards.
	 */
	private void closeOutputFiles(PrintWriter outWriter, PrintWriter rejOutWriter, PrintWriter rawOutWriter)
	{
		if(outWriter != null)
			outWriter.close();
		if(rejOutWriter != null)
			rejOutWriter.close();

		if(rawOutWriter != null)
		{
			rawOutWriter.close();
			if(m_MainDoc.getTranspose())
			{
				m_GeneProcessorEvent.updateProgress("Transposing raw output file", "");
				transposeFile(m_RawOutputTransposeFileName, m_RawOutputFileName, true);
			}
		}
	}

	/**
	 * Consumes one line when the input has a header row; a read error is only reported.
	 */
	private void skipHeaderRow(BufferedReader inReader)
	{
		if(m_MainDoc.getHeaderRowPresent())
		{
			try
			{
				inReader.readLine();
			}
			catch(java.io.IOException e)
			{
				UtilityFunctions.showDebugMsg(e.getMessage());
				return;
			}
		}
	}

    /**
     * Compacts the non-missing values of yData to the front in place and recounts m_SampleSize.
     * The write index never passes the read index, so no unread value is overwritten. Example:
     * sizes 2,2 with values 5, missing, 7, 8 pack to 5, 7, 8 with sizes 1,2 and return 3. Entries
     * past the returned count are left stale.
     */
    private int adjustForMissingData(ThetaHat yData)
    {
    	int totalSamples = 0;
    	int j;
    	int totalSamplesDefault = 0;

        for(int i=1; i<=m_NumTimePoints; i++)
        {
            m_SampleSize[i] = 0;
            for(j=1;j<=m_SampleSizeDefault[i];j++)
            {
            	totalSamplesDefault++;
                if(yData.yy[totalSamplesDefault] < Double.MAX_VALUE)
                {
                	totalSamples ++;
                    m_SampleSize[i] ++;
                	yData.yy[totalSamples] = yData.yy[totalSamplesDefault];
                }
			}
            // A time point with no values makes the sample unusable, and -1 reports it.
            if(m_SampleSize[i] == 0)
            {
            	totalSamples = -1;
            	break;
            }
        }
        return totalSamples;
    }

    /**
     * Draws totalPoints values from the 0-based inData with replacement, using the document's seed
     * unless it is -1.
     */
    private void createBootstrapData(UtilityFunctions.RandomSeed m_RandomSeedObj, double[] inData, int totalPoints, double[] outData)
    {
        for(int i=0; i<totalPoints;i++)
        {
        	int randomInt;

            if(m_MainDoc.getRandomSeed() == -1)
            	randomInt = (int)(totalPoints * Math.random());
            else
				randomInt = (int)(totalPoints * UtilityFunctions.randomNumber(m_RandomSeedObj));
            outData[i] = inData[randomInt];
        }
    }

	/**
	 * Example: "out.txt" with "(Raw)" gives "out(Raw).txt". A name without a dot after its first
	 * character, such as ".out", gets the tag appended at the end.
	 */
	private String getRawOutputFileName(String appendStr)
	{
		String returnValue;
		int strpos = m_OutputFileName.lastIndexOf('.');

		if(strpos > 0)
		{
			returnValue = m_OutputFileName.substring(0, strpos) + appendStr +
						   m_OutputFileName.substring(strpos);
		}
		else
			returnValue = m_OutputFileName + appendStr;

		return returnValue;
	}

    /**
     * Parses the next line into m_GeneID, m_GeneDesc, m_YData and m_YDataAdj and adjusts
     * m_SampleSize for missing values. Data columns are assigned to time points in order of the
     * default sizes: with sizes 2 and 3, columns 1-2 go to time point 1 and columns 3-5 to time
     * point 2. At end of file it returns true with an empty ID.
     */
    private boolean readNextLine(BufferedReader in, int igne, int totalSamplesDefault)
    {
       	int numMissing = 0;
       	int currentTimePoint = 1;
       	int numColumnsThisTimePoint;
       	String tmpStr;
       	boolean returnValue = true;

        try
        {
			// Every array is reset first, so nothing from the previous gene survives a short or
			// bad line.
			for(int i=0; i<MAX_NUM_TIME_POINTS; i++)
				m_SampleSize[i] = m_SampleSizeDefault[i];
			for(int i=0;i<m_YData.yy.length;i++)
				m_YData.yy[i] = Double.MAX_VALUE;
			for(int i=0;i<m_YDataAdj.yy.length;i++)
				m_YDataAdj.yy[i] = Double.MAX_VALUE;
			errMsg = "";
			m_GeneID = "";
			m_GeneDesc = "";

			// A format error sets errMsg and clears the ID but still returns true.
			if((tmpStr = in.readLine())!= null)
			{
				inputTokens = tmpStr.split("\t");
				numInputTokens = inputTokens.length;

    			// The line needs more tokens than samples: an ID column, a description column if
    			// present, plus the data.
    			if(numInputTokens <= totalSamplesDefault + (m_MainDoc.getDescColumnPresent() ? 1 : 0))
    			{
    				errMsg = "Warning - The format of the input file at Gene #" + igne + " does not conform to the input specifications. This gene was not processed.";
    				m_GeneID = "";
    			}
    			else
    			{
					try
					{
                		numMissing = 0;
                		currentTimePoint = 1;
                		numColumnsThisTimePoint = 0;

						m_GeneID = inputTokens[0];
						int arrayIndex = 1;
						int columnNumber;
						if(m_MainDoc.getDescColumnPresent())
						{
							m_GeneDesc = inputTokens[1];
							columnNumber = 2;
						}
						else
						{
							m_GeneDesc = "";
							columnNumber = 1;
						}

						// Reading stops at the first parse or log error, leaving the remaining
						// values marked missing.
						while(columnNumber < numInputTokens)
						{
							// Columns beyond the expected sample count are ignored.
							if(arrayIndex > totalSamplesDefault)
								break;

							numColumnsThisTimePoint ++;
							// Move to the next time point once the current one has its default
							// number of columns.
							if(numColumnsThisTimePoint > m_SampleSizeDefault[currentTimePoint])
							{
								currentTimePoint ++;
								numColumnsThisTimePoint = 1;
							}

							// A "." marks a missing value: it stays at the MAX_VALUE sentinel and
							// lowers that time point's count.
							if(inputTokens[columnNumber].trim().equals("."))
							{
								numMissing ++;
								m_YData.yy[arrayIndex] = Double.MAX_VALUE;
								m_SampleSize[currentTimePoint] --;
							}
							else
							{
								try
								{
									m_YData.yy[arrayIndex] = Double.valueOf(inputTokens[columnNumber]).doubleValue();

									// TAKE_LOG takes the natural log. Negative values drop the
									// gene; 0 gives negative infinity.
									if(m_MainDoc.getLogTransformType() == TAKE_LOG)
									{
										if(m_YData.yy[arrayIndex] < 0)
										{
											errMsg = "Cannot have negative values if taking log, Gene = " + m_GeneID;
											m_GeneID = "";
											break;
										}
										else
										m_YData.yy[arrayIndex] =  Math.log(m_YData.yy[arrayIndex]);
									}
									// The packed copy shifts left by the number of missing values
									// seen so far.
									m_YDataAdj.yy[arrayIndex-numMissing] = m_YData.yy[arrayIndex];
								}
								catch(NumberFormatException e)
								{
									errMsg = "Error reading gene " + m_GeneID + ": " + e.getMessage();
									m_GeneID = "";
									break;
								}
							}
							arrayIndex ++;
							columnNumber ++;
						}
					}
					catch(NumberFormatException e)
					{
	    				errMsg = "Error reading gene " + m_GeneID + ": " + e.getMessage() + " This gene was not processed.";
	    				m_GeneID = "";
					}
    			}
			}

			// Logged here, and the caller may log the same message again.
			if(errMsg.length() > 0)
			{
				appendErrorLog(errMsg);
				UtilityFunctions.showDebugMsg(errMsg);
			}

        }
		catch(Exception e)
		{
			// This is the only path that returns false.
			UtilityFunctions.showDebugMsg("Error reading gene #" + igne + ": " + e.getMessage()
						+ " This gene was not processed.");
			returnValue = false;
			m_GeneID = "";
		}
        return returnValue;
    }

	/**
	 * Reopens the file chosen at the start (the transposed copy when transposing) without
	 * transposing again. Returns null if it cannot reopen, which callers treat as the end.
	 */
	private BufferedReader closeAndOpenInputFile(BufferedReader in)
	{
		BufferedReader returnValue = null;
		try
		{
			in.close();
			returnValue = new BufferedReader(new FileReader(infile));
		}
		catch(java.io.IOException ex)
		{
			UtilityFunctions.showDebugMsg("Error in closeAndOpenInputFile = " + ex.toString());
		}
		return returnValue;
	}

	/**
	 * index is the 1-based gene number, so the entry can be matched to its output line.
	 */
	private class QValueClass
	{
		public double pValue;
    	public double qValue;
    	public int index;

    	public QValueClass(int idx)
    	{
    		index = idx;
    	}
	}

    /**
     * comparisonType must be set before sorting: one mode orders by p-value, the other by gene
     * number.
     */
    private class QValueComparator implements java.util.Comparator
    {
    	public static final int COMPARE_P_VALUES = 1;
    	public static final int COMPARE_INDICES = 2;
    	public int comparisonType;

    	public int compare(Object obj1, Object obj2)
    	{
    		QValueClass q1 = (QValueClass)obj1;
    		QValueClass q2 = (QValueClass)obj2;

    		if(comparisonType == COMPARE_P_VALUES)
    			return Double.compare(q1.pValue, q2.pValue);
    		else
    			return Integer.compare(q1.index, q2.index);
    	}
    }

    /**
     * pFDR = pi0*p / ((R/N) * (1 - (1-p)^m)), capped at 1, where R is the rank. With pi0 0.8, p
     * 0.01, rank 10 and N = m = 1000, (0.99)^1000 is about 4e-5, so the value is about
     * 0.8*0.01/0.01 = 0.8.
     */
    private double calculateFDR(QValueClass qValue, int geneIndex, double pi0, int numGenes)
    {
    	double pFDR = 0.;
    	double prP;
    	double R, gamma, tmpVal;

    	R = geneIndex + 1;
    	prP = R / m_NumGenes;
    	gamma = qValue.pValue;

    	// A p-value of exactly zero gives a pFDR of zero.
    	if(gamma != 0.)
    	{
    		tmpVal = Math.pow((1 - gamma), numGenes);
    		pFDR = (pi0 * gamma)/(prP * (1 - tmpVal));
      		if(pFDR>1.)
    			pFDR = 1.;
    	}
    	return pFDR;
    }

    /**
     * Estimates pi0 as the count of p-values above lambda divided by (1 - lambda) times the list
     * size. Example: 400 of 1000 p-values above 0.5 give 400/500 = 0.8.
     */
    private double calculatePi0(ArrayList qValueList, double lambda)
	{
		double returnValue = 0.;
    	ListIterator it;
    	QValueClass qValue;
		double W = 0.;
		int numGenes = qValueList.size();

        it = qValueList.listIterator();
    	while(it.hasNext())
			{
				qValue = (QValueClass)it.next();
				if(qValue.pValue>lambda) W++;
    		}
		returnValue = W/((1-lambda)*numGenes);

		return returnValue;
	}

    /**
     * The same estimate as above over the first arraySize entries of a plain array.
     */
    private double calculatePi0(double[] pValueArray, int arraySize, double lambda)
	{
		double returnValue = 0.;
		double W = 0.;

    	for(int i = 0; i< arraySize; i++)
		{
			if(pValueArray[i] > lambda)
				W ++; // Greater than lambda
		}

		returnValue = W / ((1-lambda)*arraySize);

		return returnValue;
	}

    /**
     * Copies the file to a temporary file and then swaps the two. Lines before the header that
     * starts with "Index" are copied unchanged. Each later line with more than six fields keeps
     * fields 0-5 and gets its q-value in field 6, replacing the placeholder, followed by fields 7
     * onward. Every rebuilt line ends in a tab.
     */
    private boolean addQValuesToOutputFile(ArrayList qValueList, String fileName)
    {
    	String[] tokens;
    	String tmpStr;
    	boolean returnValue = true;
    	QValueClass qVal;
    	boolean sts;
    	String tmpFilename = fileName + "_tmp";
    	boolean appendQValue = false;
      DecimalFormat dec5Format = new DecimalFormat("0.00000");

      try (BufferedReader in = new BufferedReader(new FileReader(fileName));
        	PrintWriter out = new PrintWriter(new FileOutputStream(tmpFilename)))
   	 	{
    		while((tmpStr = in.readLine())!= null)
			{
   	    		// Only lines after the header are rewritten; the header line itself is copied as
   	    		// is.
   	    		if(appendQValue)
   	    		{
                	tokens = tmpStr.split("\t");

					if(tokens.length > 5)
					{
						for(int i=0; i<= 5; i++)
							out.print(tokens[i] + "\t");

						// Field 1 is the Input File Index, which is 1-based, so the list must be
						// in gene-number order.
						int initialIndex = Integer.parseInt(tokens[1]);

   	    				qVal = (QValueClass)qValueList.get(initialIndex-1);
    		    		out.print(dec5Format.format(qVal.qValue) + "\t");

	                	for(int i=7; i< tokens.length; i++)
							out.print(tokens[i] + "\t");

    		    		out.println();
    		    	}
    		    	else
    		    		out.println(tmpStr);
				}
   	    		else
   	    			out.println(tmpStr);

   	    		// The header line is found by its first word.
   	    		if(tmpStr.indexOf("Index") == 0)
   	    			appendQValue = true;
			}

    		in.close();
    		out.close();
    	}
    	catch(java.io.IOException e)
    	{
			UtilityFunctions.showDebugMsg(e.getMessage());
			returnValue = false;
    	}

    	  // Delete old output file, and replace with new one.
    	if(returnValue == true)
    	{
   	    	// The original must be deleted before renaming the temporary file over it. If either
   	    	// step fails, the temporary file stays next to the original.
   	    	sts = new java.io.File(fileName).delete();
   	    	if(sts)
   	    	{
   	    		File file1 = new File(tmpFilename);
   	    		File file2 = new File(fileName);
		    	sts = file1.renameTo(file2);
		    	if(!sts)
   	    			UtilityFunctions.showDebugMsg("Could not rename files after adding Q values");
          	}
          	else
   	    		UtilityFunctions.showDebugMsg("Could not delete " + fileName + " when adding Q values");
       	}

    	return returnValue;
    }

    /**
     * Draws 500 p-values with replacement and sorts them. For each lambda in 0, 0.05, ..., 0.95 it
     * computes pFDR at every rank of that sample. The best pFDR per rank over all lambdas is the
     * reference, and the lambda with the smallest mean squared distance from it wins; ties keep
     * the lower lambda. An empty list returns 0.
     */
    private double calculateBestLambda(ArrayList qValueList)
    {
        final int NUM_LAMBDA_VALUES = 20;
        final int NUM_LAMBDA_BOOTSTRAPS = 500;
        final double LAMBDA_INCREMENT = .05;

    	double lambda, pi0;
    	double[] lambdaArray = new double[NUM_LAMBDA_VALUES];
		double[][] pFDRArray = new double[NUM_LAMBDA_VALUES][NUM_LAMBDA_BOOTSTRAPS];
		double[] minFDRArray = new double[NUM_LAMBDA_BOOTSTRAPS];
		double[] bootstrapPValueArray = new double [NUM_LAMBDA_BOOTSTRAPS];
    	double[] mseArray = new double[NUM_LAMBDA_VALUES];
    	double prP;
    	int minIndex = 0;
    	int numResamples = qValueList.size();
    	QValueClass tmpQValue;
    	Random rnd = null;

		// Create bootstrapPValueArray and pick the lambda with the smallest MSE

    	if(numResamples == 0)
    		return 0.;

		// A fixed seed makes the chosen lambda reproducible.
		if(m_MainDoc.getRandomSeed() == -1)
    		rnd = new Random();
    	else
    		rnd = new Random(m_MainDoc.getRandomSeed());

    	// Every rank's running minimum starts huge, so the first lambda's pFDR always replaces it.
    	for(int i=0; i<NUM_LAMBDA_BOOTSTRAPS; i++)
		{
    		int randomIndex = rnd.nextInt(qValueList.size());

	  		tmpQValue = (QValueClass)qValueList.get(randomIndex);
	  		bootstrapPValueArray[i] = tmpQValue.pValue;
	  		minFDRArray[i] = EXTRA_LARGE_VALUE;
		}
		Arrays.sort(bootstrapPValueArray);

		// The same formula as calculateFDR, with the sample size 500 standing in for the gene
		// count.
		for(int i=0;i<NUM_LAMBDA_VALUES;i++)
		{
			lambdaArray[i] = i*LAMBDA_INCREMENT;
			pi0 = calculatePi0(bootstrapPValueArray, NUM_LAMBDA_BOOTSTRAPS, lambdaArray[i]);

			for(int j=0;j<NUM_LAMBDA_BOOTSTRAPS;j++)
			{
				prP = (double)(j+1)/NUM_LAMBDA_BOOTSTRAPS;
				if(bootstrapPValueArray[j] != 0.)
				{
					double tmpVal = Math.pow((1 - bootstrapPValueArray[j]), NUM_LAMBDA_BOOTSTRAPS);
					pFDRArray[i][j] = (pi0 * bootstrapPValueArray[j])/(prP * (1 - tmpVal));
					if(pFDRArray[i][j]>1.) pFDRArray[i][j] = 1.;
					// Ranks with a p-value of zero keep pFDR 0 and the huge minimum, which adds
					// the same amount to every lambda's MSE.
					if(pFDRArray[i][j] < minFDRArray[j])
							minFDRArray[j] = pFDRArray[i][j];
	    		}
	    	}
	  	}
	  	// The strict less-than keeps the earliest lambda on ties.
	  	for(int i=0;i<NUM_LAMBDA_VALUES;i++)
		{
			double sumSq = 0;
			for(int j=0;j<NUM_LAMBDA_BOOTSTRAPS;j++)
				sumSq = sumSq + Math.pow((pFDRArray[i][j]-minFDRArray[j]),2);
			mseArray[i] = sumSq/NUM_LAMBDA_BOOTSTRAPS;
			// minIndex starts at 0, so the first iteration compares lambda 0 with itself and
			// changes nothing.
			if(mseArray[i] < mseArray[minIndex])
				minIndex = i;

		}
		lambda = lambdaArray[minIndex];

		return lambda;
	}

	/**
	 * Computes each readable gene's SSE with MAX_VALUE passed as the offset argument, sorts them
	 * and returns the value at the configured percentile. Example: 200 values at percentile 5 give
	 * index 10, the 11th smallest.
	 */
	private double calculateS0(BufferedReader in, int totalSamplesDefault)
	{
		double returnValue = .0000000001;
		double[] sseValues;
		double sse;
		boolean sts;
		int numValues = 0;
		int s0Index;
		ThetaHat stdErr;
		ThetaHat variance;
		stdErr = new ThetaHat(m_NumTimePoints);
		variance = new ThetaHat(m_NumTimePoints);

		sseValues = new double[m_NumGenes];

		skipHeaderRow(in);

		for(int i = 0; i < m_NumGenes; i++)
		{
			sts = readNextLine(in, i, totalSamplesDefault);
			if(sts)
			{
				sse = UtilityFunctions.summary(m_YDataAdj.yy, m_YBar.yy, stdErr.yy, variance.yy,
								m_SampleSize, m_NumTimePoints, m_RawData.z, Double.MAX_VALUE);
				sseValues[numValues] = sse;
				numValues++;
			}
		}

		Arrays.sort(sseValues, 0, numValues);
		// Truncation rounds the index down.
		s0Index = (int)((m_MainDoc.getS0Percentile() / 100.) * numValues);

		returnValue = sseValues[s0Index];

		return returnValue;
	}

	/**
	 * Returns per-time-point variance offsets, 1-based, taken at the configured percentile of each
	 * time point's variances across all usable genes. Example: 1000 genes at percentile 5 give
	 * index 50, the 51st smallest variance.
	 */
	private double [] calculateVarianceS0(BufferedReader in, int totalSamplesDefault)
	{
		double[] returnValue = new double[m_NumTimePoints+1];
		double [] varValues;
		boolean sts;
		int numValues = 0;
		int s0Index;
		ArrayList varArrayList = new ArrayList();

		ThetaHat stdErr = new ThetaHat(m_NumTimePoints);
		ThetaHat variance = new ThetaHat(m_NumTimePoints);

		for(int j = 0; j < m_NumTimePoints; j ++)
		{
			varValues = new double[m_NumGenes];
			varArrayList.add(varValues);
		}

		// In pairwise mode or with a non-positive percentile the offsets are zero and the reader
		// is not touched.
		if(m_mdFdr || m_MainDoc.getS0Percentile() <= 0)
		{
			for(int j = 1; j <= m_NumTimePoints; j ++)
			{
				returnValue[j] = 0.;
			}
		}
		else
		{
			skipHeaderRow(in);

			for(int i = 0; i < m_NumGenes; i++)
			{
				sts = readNextLine(in, i, totalSamplesDefault);
				// A gene that could not be read leaves its ID empty and gives no variance
				if(sts && m_GeneID.length() > 0)
				{
					UtilityFunctions.summary(m_YDataAdj.yy, m_YBar.yy, stdErr.yy, variance.yy,
										m_SampleSize, m_NumTimePoints, m_RawData.z, Double.MAX_VALUE);

					for(int j = 0; j < m_NumTimePoints; j ++)
					{
						varValues = (double [])varArrayList.get(j);
						varValues[numValues] = variance.yy[j+1];
					}

					numValues++;
				}
			}


			// The same index serves every time point, because each column has the same count of
			// genes.
			s0Index = (int)((m_MainDoc.getS0Percentile() / 100.) * numValues);
			for(int j = 0; j < m_NumTimePoints; j ++)
			{
				varValues = (double [])varArrayList.get(j);
				Arrays.sort(varValues, 0, numValues);
				returnValue[j+1] = varValues[s0Index];
			}

		}

		return returnValue;
	}

	/**
	 * Opens the error file for every message and appends a timestamped line; any failure is
	 * silently ignored.
	 */
	private void appendErrorLog(String a_ErrorMsg)
    {
        try
        {
            PrintWriter out = new PrintWriter(new FileOutputStream(m_MainDoc.getErrorFileName(), true));

            java.util.Date now = new java.util.Date();
            out.print(now.toString() + " -- ");
            out.println(a_ErrorMsg);
            out.close();
        }
        catch (Exception e)
        {
        }
    }

	/**
	 * Sums squared deviations from the time-point means over time points a_StartIndex..a_EndIndex,
	 * using the observed raw data and current sample sizes.
	 */
	private double calculateSseValue(int a_StartIndex, int a_EndIndex)
	{
		double deviation;
		double returnValue = 0;
		int counter = 0;
		int numPts = a_EndIndex - a_StartIndex + 1;

		for(int i = a_StartIndex; i <= a_EndIndex; i++)
		{
			for(int j = 1; j <= m_SampleSize[i]; j++)
			{
				counter ++;
				deviation = m_RawData.z[i][j] - m_YBar.yy[i];
				returnValue = returnValue + (deviation * deviation);
			}
		}
		// With more values than time points, the result becomes the pooled deviation
		// sqrt(SSE/(count - time points)); for example, two time points with three values each
		// give 4 degrees of freedom. Otherwise the raw sum is returned.
		if(counter > (a_EndIndex - a_StartIndex + 1))
		{
			returnValue = Math.sqrt(returnValue / (counter - numPts));
		}
		return returnValue;
	}

	/**
	 * Looks for a cyclic profile with the same initial slope whose turning points equal the
	 * region's ends. Rising profiles need the maximum at the start and the minimum at the end, and
	 * falling profiles the reverse. The first match wins, and null means none.
	 */
	private ProfileStruct findCorrespondingCyclicProfile(ProfileStruct selectedProfile, SubRegion simpleOrderSubRegion)
	{
		ProfileStruct returnValue = null;
		boolean foundIt = false;

		for(int i=0; i<=m_LastProfileIndex; i++)
		{
			if(m_ProfileTable[i].type != CYCLIC)
				continue;
			if(m_ProfileTable[i].initialSlope != selectedProfile.initialSlope)
				continue;

			if(m_ProfileTable[i].initialSlope == POSITIVE_SLOPE)
			{
				if(m_ProfileTable[i].timePointAtMax == simpleOrderSubRegion.startIndex &&
					m_ProfileTable[i].timePointAtMin == simpleOrderSubRegion.endIndex)
				{
					foundIt = true;
				}
			}
			else
			{
				if(m_ProfileTable[i].timePointAtMin == simpleOrderSubRegion.startIndex &&
					m_ProfileTable[i].timePointAtMax == simpleOrderSubRegion.endIndex)
				{
					foundIt = true;
				}
			}

			if(foundIt)
			{
				returnValue = m_ProfileTable[i];
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Bit i of sigCode is set when region i+1 is significant, so regions 1 and 3 give 1 + 4 = 5.
	 * Each code maps to the profile that the significant regions leave; code 0 and code 7 return
	 * null.
	 */
	private ProfileStruct findCorrespondingUmbProfile(ProfileStruct selectedProfile, SubRegion[] subRegions)
	{
		ProfileStruct returnValue = null;
		int sigCode = 0;

   		// Only the first three regions are read, so the array must hold at least three.
   		for(int i=0;i < 3; i++)
   		{
   			if(subRegions[i].isSignificant)
   				sigCode += Math.pow(2., i);
   		}

   		switch(sigCode)
   		{
   			case 0:  // all 3 regions insignificant.
   				UtilityFunctions.showDebugMsg("All regions insignificant in findCorrespondingUmb");
   				break;

   			case 1:  // only region 1 is significant
   				returnValue = findProfile(SIMPLE_ORDER, selectedProfile.initialSlope, m_NumTimePoints);
   				break;

   			case 2:  // only region 2 is significant
   				//calculate corresponding region;
   				if(selectedProfile.initialSlope == POSITIVE_SLOPE)
   				{
	   				returnValue = findProfile(SIMPLE_ORDER, NEGATIVE_SLOPE, m_NumTimePoints);
	   			}
	   			else
   				{
	   				returnValue = findProfile(SIMPLE_ORDER, POSITIVE_SLOPE, m_NumTimePoints);
	   			}
	   			break;

   			case 3:  // region 1 and 2 are significant
   				//calculate corresponding region;
   				returnValue = findProfile(UMBRELLA, selectedProfile.initialSlope, subRegions[0].endIndex);
   				break;

   			case 4:  // only region 3 is significant
   				returnValue = findProfile(SIMPLE_ORDER, selectedProfile.initialSlope, m_NumTimePoints);
   				break;

   			case 5:  // region 1 and 3 are significant
   				//calculate corresponding region;
   				returnValue = findProfile(SIMPLE_ORDER, selectedProfile.initialSlope, m_NumTimePoints);
   				break;

   			case 6:  // region 2 and 3 are significant
   				//calculate corresponding region;
   				if(selectedProfile.initialSlope == POSITIVE_SLOPE)
   					returnValue = findProfile(UMBRELLA, NEGATIVE_SLOPE, subRegions[1].endIndex);
   				else
   					returnValue = findProfile(UMBRELLA, POSITIVE_SLOPE, subRegions[1].endIndex);

   				break;

   			case 7:  // region 1, 2 and 3 are significant
   				// no corresponding region;
   				break;
		}
   		return returnValue;
	}

	/**
	 * The same mapping as the umbrella version with two regions: one significant region maps to a
	 * simple order in its direction, and none or both return null.
	 */
	private ProfileStruct findCorrespondingSimpleOrderProfile(ProfileStruct selectedProfile, SubRegion[] subRegions)
	{
		ProfileStruct returnValue = null;
		boolean foundIt = false;
		int sigCode = 0;

   		for(int i=0; i<2; i++)
   		{
   			if(subRegions[i].isSignificant)
   				sigCode += Math.pow(2., i);
   		}

   		switch(sigCode)
   		{
   			case 0:  // all 2 regions insignificant.
   				UtilityFunctions.showDebugMsg("All regions insignificant in findCorrespondingSimpleOrder");
   				break;

   			case 1:  // only region 1 is significant
   				returnValue = findProfile(SIMPLE_ORDER, selectedProfile.initialSlope, m_NumTimePoints);
   				break;

   			case 2:  // only region 2 is significant
   				//calculate corresponding region;
   				if(selectedProfile.initialSlope == POSITIVE_SLOPE)
   					returnValue = findProfile(SIMPLE_ORDER, NEGATIVE_SLOPE, m_NumTimePoints);
   				else
   					returnValue = findProfile(SIMPLE_ORDER, POSITIVE_SLOPE, m_NumTimePoints);
   				break;

   			case 3:  // region 1 and 2 are significant
   				// no corresponding region;
   				break;
		}
   		return returnValue;
	}

	/**
	 * Simple order profiles match on direction alone and ignore nodePt. Other types must
	 * match type, direction and peakIndex. The first match wins; null if none matches.
	 */
	private ProfileStruct findProfile(int type, int direction, int nodePt)
	{
		ProfileStruct returnValue = null;
		ProfileStruct tmpProfile;

   		for(int i=0; i< m_LastProfileIndex; i++)
   		{
   			tmpProfile = m_ProfileTable[i];
   			if(tmpProfile.type == SIMPLE_ORDER)
   			{
   				if(type != SIMPLE_ORDER)
   					continue;

   				if(tmpProfile.initialSlope == direction)
   				{
   					returnValue = tmpProfile;
   					break;
   				}
   				continue;
   			}
   			if(tmpProfile.type != type)
   				continue;
   			if(tmpProfile.initialSlope != direction)
   				continue;
   			if(tmpProfile.peakIndex != nodePt)
   				continue;

   			returnValue = tmpProfile;
   			break;
   		}
		return returnValue;
	}

    /**
     * Fills m_Hp with the observed-data fit for the profile's peak. Falling profiles are fitted on
     * negated means into m_Hp1 and negated back. It reads the observed arrays, so it must run
     * after summary and outside the bootstrap.
     */
    private void getFittedValuesNonCyclic(ProfileStruct selectedProfile)
    {
		if(selectedProfile.initialSlope == POSITIVE_SLOPE)
		{
			umbl(m_NumTimePoints, m_YBar, m_StdErr, selectedProfile.peakIndex, m_T1, m_T2, m_Hp, POSITIVE_SLOPE, m_SampleSize, m_Variance.yy);
		}
		else
		{
			for(int it=1;it<m_NumTimePoints+1;it++)
				m_YnBar.yy[it] = -m_YBar.yy[it];

			umbl(m_NumTimePoints, m_YnBar, m_StdErr, selectedProfile.peakIndex, m_T1, m_T2, m_Hp1, NEGATIVE_SLOPE, m_SampleSize, m_Variance.yy);
			for(int it=1;it<m_NumTimePoints+1;it++)
				m_Hp.hp[it] = -m_Hp1.hp[it];

		}
	}

	/**
	 * Writes the run's settings, the profile list and the column header. The same text goes to
	 * both the accepted and rejected files.
	 */
	private boolean writeOutputFileHeader(PrintWriter out)
	{
   		boolean returnValue = true;

		try
		{
       		out.println("ORIOGEN Version 4.01");
       		out.println("Input data:");
       		out.println("Input file\t" + m_MainDoc.getInputFileName());

            out.println("Total genes\t" + m_NumGenes);
            out.println("Dose groups/Time points\t" + m_NumTimePoints);
            out.println("Sample sizes\t" + m_MainDoc.createSampleSizeString());
            out.println("Initial Bootstrap samples\t" + m_MainDoc.getNumInitialBootStraps());

            out.println("Maximum Bootstrap samples\t" + m_MainDoc.getMaxNumBootStraps());
            out.println("FDR Level\t" + m_MainDoc.getFDRLevel());
            out.println("S0 Percentile\t" + m_MainDoc.getS0Percentile());
            out.println("Longitudinal sampling\t" + m_MainDoc.getLongitudinalSampling());
            out.println("Log transform\t" + OriogenConstants.STR_LOG_TRANSFORM_OPTIONS[m_MainDoc.getLogTransformType()]);
            out.println("Transpose data\t" + m_MainDoc.getTranspose());

       		if(m_MainDoc.getRandomSeed() == -1)
       			out.println("Bootstrap random seed\t" + "Automatic");
       		else
	     		out.println("Bootstrap random seed\t" + m_MainDoc.getRandomSeed());

            out.println("Pairwise Comparison Analysis\t" + m_mdFdr);

			if(m_mdFdr)
			{
				out.println("Group Naming:");
				for(int i=0; i<m_NumTimePoints; i++)
					out.println("\tGroup " + (i+1) + ":\t" + m_GroupNameArray[i]);
			}

       		out.println("Profile Selections:");
			if(m_mdFdr)
			{
				Iterator it = m_MdFdrComparisonList.iterator();
				MdFdrComparisonItem item;
				while(it.hasNext())
				{
					item = (MdFdrComparisonItem)it.next();
					out.println("\t" + item.toDisplayString(m_GroupNameArray));
				}
			}
			else
			{
   				for(int i=0; i< m_LastProfileIndex; i++)
   				{
					out.println(UtilityFunctions.generateProfileString(m_ProfileTable, i, true));
				}
			}

			out.println("Results:");


			String headerStr;
			if(m_mdFdr)
				headerStr = m_mdFdrCalculator.getHeaderStr();
			else
			{
				// Column 6 (0-based) is Q Value. addQValuesToOutputFile relies on this position
				// and on the header starting with "Index".
				headerStr = "Index" + "\t" + "Input File Index" + "\t" + "Gene ID" + "\t" + "User Desc" + "\t" + "Profile #" + "\t" + "P Value";

            	headerStr += "\t" + "Q Value";

				for(int i=1; i<=m_NumTimePoints; i++)
					headerStr += "\t" + "Fitted Mean " + i;
				for(int i=1; i<=m_NumTimePoints; i++)
					headerStr += "\t" + "Raw Mean " + i;
				for(int i=1; i<=m_NumTimePoints; i++)
					headerStr += "\t" + "Std Error " + i;
				headerStr += "\t" + "Bootstraps";
			}
       		out.println(headerStr);

       } catch (Exception e)
        {
        	UtilityFunctions.showDebugMsg("Error writing output file: " + e.getMessage());
	        returnValue = false;
        }
        return returnValue;
    }

	/**
	 * One "Pt" column per default replicate, matching the data tokens the raw rows copy.
	 */
	private boolean writeRawOutputFileHeader(PrintWriter out)
   	{
		boolean returnValue = true;
		String headerStr = "";
		try
		{
        	// Print the sub-headers for the raw output file.

       		headerStr = "Gene ID";
       		if(!m_mdFdr)
   				headerStr += "\t" + "Profile #";
            // Time point i is repeated once per replicate, for example "Pt1 Pt1 Pt2 Pt2 Pt2" for
            // sizes 2 and 3.
            for(int i=1; i<=m_NumTimePoints; i++)
            {
            	for(int j=0; j<m_SampleSizeDefault[i]; j++)
					headerStr += "\t" + "Pt" + i;
			}

       		out.println(headerStr);
       } catch (Exception e)
        {
        	UtilityFunctions.showDebugMsg("Error writing raw output file: " + e.getMessage());
	        returnValue = false;
        }

        return returnValue;
    }

    /**
     * Picks the 1-based profile with the largest crit, breaking ties on crit2 and then crit3; on a
     * full tie the lowest index stays. Simple order profiles set crit2 and crit3 to 1e-7, so an
     * equally scoring umbrella or cyclic profile with larger secondary values wins. The winning
     * crit is also stored in pvt.
     */
    private int selectBestProfile(Pvt pvt, Crit crit, int numProfiles)
	{
    	int maxIndex = 1;

		// Example: crit 2.0, 3.5, 3.5 with crit2 1e-7, 1.2, 0.8 selects profile 2, because
		// profiles 2 and 3 tie on crit and 1.2 > 0.8.
		for(int i=2; i<=numProfiles; i++)
		{
			if(crit.crit[i] > crit.crit[maxIndex])
				maxIndex = i;
			else if(crit.crit[i] == crit.crit[maxIndex])
			{
				if(crit.crit2[i] > crit.crit2[maxIndex])
					maxIndex = i;
				else if(crit.crit2[i] == crit.crit2[maxIndex])
					if(crit.crit3[i] > crit.crit3[maxIndex])
						maxIndex = i;
			}
		}


        pvt.pvt = crit.crit[maxIndex];
		return maxIndex;
	}

	// Builds a bootstrap sample: residuals from the time point means are resampled
	// with replacement and added to the overall mean of the data.
	private void getBoot(ThetaHat yData, UtilityFunctions.RandomSeed rand, double totalSamples, ThetaHat yb, int bootIndex)
	{
		double randomResult = 0.0;
		double iu = 0.0;
		int iuInt = 0;

        // A negative bootIndex draws fresh indices; otherwise the shared table row is used. Until
        // the residuals are applied, yb holds sample indices stored as doubles.
        for(int i = 1; i <= totalSamples; i++)
        {
        	if(bootIndex < 0)
        	{
				if(m_MainDoc.getRandomSeed() == -1)
					randomResult = Math.random();
				else
					randomResult = UtilityFunctions.randomNumber(rand);

				iu = totalSamples * randomResult;
				if(iu == 0.0)
					iuInt = (int)totalSamples;
				else
				{
					iuInt = (int)iu;
					if(iuInt == 0)
						iuInt = (int)totalSamples;
				}
			}
			else
				iuInt = m_BootStrapIndices[bootIndex][i];

            // Later replaced with a data value by the loop at the end of this method.
            yb.yy[i] = iuInt;
		}

		// Overall mean of the non-missing values
        double overallMean = .0;
        int numPts = 0;

        for(int i = 1; i <= totalSamples; i++)
        {
            if(yData.yy[i] < Double.MAX_VALUE)
            {
        	    overallMean = overallMean + yData.yy[i];
        	    numPts ++;
            }
        }
        overallMean = overallMean / numPts;

        // Residuals are taken from the observed means in m_YBar, so summary must already have run
        // for this gene. Adding them to the overall mean gives every time point one common mean,
        // so bootstrap samples carry no trend. Example: values 4, 6 and 10, 12 have means 5 and 11
        // and overall mean 8; every residual is ±1, so bootstrap values are 7 or 9.
        double [] residuals = new double[(int)totalSamples+1];
		for(int i = 1; i <= totalSamples; i++)
        {
        	int timePt = getTimePt(i);
            if(yData.yy[i] < Double.MAX_VALUE)
                residuals[i] = yData.yy[i] - m_YBar.yy[timePt];
            else
                residuals[i] = Double.MAX_VALUE;
        }

		// Resampling a missing position keeps the bootstrap value missing.
		for(int i = 1; i <= totalSamples; i++)
        {
        	int arrayIdx = (int)yb.yy[i];
            if(residuals[arrayIdx] < Double.MAX_VALUE)
                yb.yy[i] = overallMean + residuals[arrayIdx];
            else
                yb.yy[i] = Double.MAX_VALUE;
        }
    }


 	/**
 	 * Maps a position in the full data vector to its time point, using default sizes. With sizes 3
 	 * and 2, position 4 gives 2; a position past the total gives -1.
 	 */
 	private int getTimePt(int arrayIndex)
 	{
 		int returnValue = -1;
 		int totPts = 0;

 		for(int i=1; i<=m_NumTimePoints; i++)
 		{
			totPts += m_SampleSizeDefault[i];
			if(arrayIndex <= totPts)
			{
				returnValue = i;
				break;
			}
 		}
		return returnValue;
	}


	// Find the time point of a data point from its overall index.
	private int FindSampleIndex(int overallIndex)
	{
		// Uses the current sample sizes, so it works on packed data. With sizes 2 and 3, position
		// 3 gives 2; a position past the total gives m_NumTimePoints+1.
		int returnValue = 1;
		int sumSamples = 0;

		for(int i=1 ; i<=m_NumTimePoints ; i++)
		{
			sumSamples = sumSamples + m_SampleSize[i];
			if (sumSamples >= overallIndex)
		    	break;
	      	returnValue = returnValue + 1;
		}
		return returnValue;
	}


    /**
     * Scores the monotone profile. Rising profiles fit the means directly into m_Hp. Falling
     * profiles fit the reversed means with reversed weights into m_Hpp, so m_Hpp runs back to
     * front. Setting m2 to the last weight leaves that weight unchanged. The criterion is left in
     * m_T1.
     */
    public void simpleOrderProfile(int profileArrayIndex)
    {
 		if(m_ProfileTable[profileArrayIndex].initialSlope == POSITIVE_SLOPE)
 		{
			for(int j = 1; j <= m_NumTimePoints; j ++ )
			{
				m_SimpOrderW.W[j] = m_SampleSize[j];
			}

			m_SimpOrderM2.m2 = m_SimpOrderW.W[m_NumTimePoints];
			if(!m_InBootstrap)
			{
				simpleOrder(NON_CYCLIC, m_NumTimePoints, m_SimpOrderW, m_SimpOrderM2, m_YBar, m_T1, m_Hp,
							m_SampleSize[1], m_SampleSize[m_NumTimePoints], m_Variance.yy[1],
							m_Variance.yy[m_NumTimePoints]);
			}
			else
			{
				simpleOrder(NON_CYCLIC, m_NumTimePoints, m_SimpOrderW, m_SimpOrderM2, m_YBarS, m_T1, m_Hp,
							m_SampleSize[1], m_SampleSize[m_NumTimePoints], m_VarianceBoot.yy[1],
							m_VarianceBoot.yy[m_NumTimePoints]);
			}
		}
		else
		{
			// Reversing the series turns a decreasing pattern into an increasing one.
			ThetaHat ttemp = new ThetaHat(m_NumTimePoints);
			ThetaHat variance;
			if(!m_InBootstrap)
				variance = m_Variance;
			else
				variance = m_VarianceBoot;

			for(int j = 1; j <= m_NumTimePoints; j ++ )
			{
				if(!m_InBootstrap)
					ttemp.yy[j] = m_YBar.yy[m_NumTimePoints-j+1];
				else
					ttemp.yy[j] = m_YBarS.yy[m_NumTimePoints-j+1];

				m_SimpOrderW.W[j] = m_SampleSize[m_NumTimePoints-j+1];
			}

            m_SimpOrderM2.m2 = m_SimpOrderW.W[m_NumTimePoints];
			simpleOrder(NON_CYCLIC, m_NumTimePoints, m_SimpOrderW, m_SimpOrderM2, ttemp, m_T1, m_Hpp,
						m_SampleSize[m_NumTimePoints], m_SampleSize[1], variance.yy[m_NumTimePoints],
						variance.yy[1]);

		}
		// Store simple order profile Criterion value
		// Store higher level critierion values as MIN_CRIT_VALUE
		m_Crit.crit[profileArrayIndex+1] = m_T1.x;
		m_Crit.crit2[profileArrayIndex+1] = MIN_CRIT_VALUE;
		m_Crit.crit3[profileArrayIndex+1] = MIN_CRIT_VALUE;

	}

	/**
	 * Fits an umbrella peaking at the profile's peakIndex into m_Tp, using negated means for
	 * falling profiles. The larger and smaller half-criteria from umbl become crit and crit2.
	 */
	public void umbrellaOrderProfile(int profileArrayIndex)
	{
		int timePointAtMax = m_ProfileTable[profileArrayIndex].peakIndex;

 		if(m_ProfileTable[profileArrayIndex].initialSlope == POSITIVE_SLOPE)
 		{
			if(!m_InBootstrap)
	   			umbl(m_NumTimePoints, m_YBar, m_StdErr, timePointAtMax, m_T1, m_T2, m_Tp, POSITIVE_SLOPE, m_SampleSize, m_Variance.yy);
			else
	   			umbl(m_NumTimePoints, m_YBarS, m_StdErrBoot, timePointAtMax, m_T1, m_T2, m_Tp, POSITIVE_SLOPE, m_SampleSize, m_VarianceBoot.yy);
		}
   		else   //Down Profile
		{
			if(!m_InBootstrap)
	   			umbl(m_NumTimePoints, m_YnBar, m_StdErr, timePointAtMax, m_T1, m_T2, m_Tp, NEGATIVE_SLOPE, m_SampleSize, m_Variance.yy);
			else
	   			umbl(m_NumTimePoints, m_YnBarS, m_StdErrBoot, timePointAtMax, m_T1, m_T2, m_Tp, NEGATIVE_SLOPE, m_SampleSize, m_VarianceBoot.yy);
		}

		// Store umbrella profile Criterion values
		m_Crit.crit[profileArrayIndex+1] = m_T1.x;
		m_Crit.crit2[profileArrayIndex+1] = m_T2.x;
		m_Crit.crit3[profileArrayIndex+1] = MIN_CRIT_VALUE;
	}

	/**
	 * Fits the umbrella part over its window of time points first. The simple-order part is then
	 * fitted over the remaining time points, with the junction pinned to the umbrella's fitted
	 * value. The two are joined into m_CyclicDataValues. The criteria come from the changes
	 * between the first point, the minimum, the maximum and the last point.
	 */
	public void cyclicOrderProfile(int profileArrayIndex)
	{
		ThetaHat tmpYbar = new ThetaHat(m_NumTimePoints);
		double [] simpOrderVariance = new double[m_NumTimePoints+1];
		double [] simpOrderSampleSize = new double[m_NumTimePoints+1];

		int umbrellaMinOrMax = m_ProfileTable[profileArrayIndex].peakIndex;
		int timePointAtMin = m_ProfileTable[profileArrayIndex].timePointAtMin;
		int timePointAtMax = m_ProfileTable[profileArrayIndex].timePointAtMax;
		int simpleOrderStartTimePoint = m_ProfileTable[profileArrayIndex].simpleOrderStartTimePt;
		int simpleOrderStopTimePoint = m_ProfileTable[profileArrayIndex].simpleOrderEndTimePt;
		int simpleOrderLength = simpleOrderStopTimePoint - simpleOrderStartTimePoint + 1;
		int umbStartTimePoint = m_ProfileTable[profileArrayIndex].umbStartTimePt;
		int umbrellaNumTimePoints = m_ProfileTable[profileArrayIndex].largestUmbrellaSize;
		int [] umbSampleSize = new int[umbrellaNumTimePoints+1];
		double [] umbVariance = new double[umbrellaNumTimePoints+1];
		ThetaHat cyclicVariance;
		if(!m_InBootstrap)
			cyclicVariance = m_Variance;
		else
			cyclicVariance = m_VarianceBoot;

		int umbSlope = m_ProfileTable[profileArrayIndex].initialUmbSlope;

		// Copies the window of time points umbStartTimePt.. into 1-based local arrays, negating
		// means for a falling umbrella.
		for(int i=1; i <= umbrellaNumTimePoints; i++)
		{
			umbSampleSize[i] = m_SampleSize[umbStartTimePoint + i - 1];
			umbVariance[i] = cyclicVariance.yy[umbStartTimePoint + i - 1];
			if (m_ProfileTable[profileArrayIndex].initialUmbSlope == POSITIVE_SLOPE)
			{
				if(!m_InBootstrap)
					tmpYbar.yy[i] = m_YBar.yy[umbStartTimePoint + i - 1];
				else
					tmpYbar.yy[i] = m_YBarS.yy[umbStartTimePoint + i - 1];
			}
			else
			{
				if(!m_InBootstrap)
					tmpYbar.yy[i] = m_YnBar.yy[umbStartTimePoint + i - 1];
				else
					tmpYbar.yy[i] = m_YnBarS.yy[umbStartTimePoint + i - 1];
			}
		}

		// umbl writes the window's fit into m_Tp, indexed from 1.
		if(!m_InBootstrap)
			umbl(umbrellaNumTimePoints, tmpYbar, m_StdErr, umbrellaMinOrMax, m_T1, m_T2, m_Tp,
				 umbSlope, umbSampleSize, umbVariance);
		else
			umbl(umbrellaNumTimePoints, tmpYbar, m_StdErrBoot, umbrellaMinOrMax, m_T1, m_T2, m_Tp,
				umbSlope, umbSampleSize, umbVariance);



		// Undo the negation so m_Tp holds fitted values on the original scale.
		if(m_ProfileTable[profileArrayIndex].initialUmbSlope == NEGATIVE_SLOPE)
		{
			for(int i=1; i <= umbrellaNumTimePoints; i++)
				m_Tp.hp[i] = -1.0*m_Tp.hp[i];
		}

		// When the simple order comes first, its last point is the umbrella's first point. That
		// point gets a huge weight and the umbrella's first fitted value, so the pooled fit keeps
		// them equal.
		if(simpleOrderStartTimePoint == 1)  //simple order starts at first time point.
		{

			for(int i =1; i < simpleOrderLength+1; i++)
			{
				m_CyclicWt.W[i] = m_SampleSize[i];
				simpOrderSampleSize[i] = m_SampleSize[i];
				simpOrderVariance[i] = cyclicVariance.yy[i];
				if(!m_InBootstrap)
				{
					if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
						m_YBarCyclic.yy[i] = m_YBar.yy[i];
					else
						m_YBarCyclic.yy[i] = m_YnBar.yy[i];
				}
				else
				{
					if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
						m_YBarCyclic.yy[i] = m_YBarS.yy[i];
					else
						m_YBarCyclic.yy[i] = m_YnBarS.yy[i];
				}
			}

			// A huge weight dominates every pooled mean that includes this point, so its fitted
			// value stays at the umbrella's value.
			m_CyclicWt.W[simpleOrderStopTimePoint] = EXTRA_LARGE_VALUE;

			if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
				m_YBarCyclic.yy[simpleOrderStopTimePoint] = m_Tp.hp[1];
			else
				m_YBarCyclic.yy[simpleOrderStopTimePoint] = -1.0 * m_Tp.hp[1];
		}
		else   //simple order does not start at first time point.
		{
			// Otherwise the simple order starts where the umbrella ends, and its first point is
			// pinned to the umbrella's fitted value there.
			m_CyclicWt.W[1] = EXTRA_LARGE_VALUE;
			simpOrderVariance[1] = cyclicVariance.yy[simpleOrderStartTimePoint];
			simpOrderSampleSize[1] = m_SampleSize[1];

			if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
				m_YBarCyclic.yy[1] = m_Tp.hp[simpleOrderStartTimePoint];
			else
				m_YBarCyclic.yy[1] = -1.0 * m_Tp.hp[simpleOrderStartTimePoint];

			for(int i = 2; i < simpleOrderLength+1; i++)
			{
				m_CyclicWt.W[i] = m_SampleSize[simpleOrderStartTimePoint + (i-1)];
				simpOrderSampleSize[i] = m_SampleSize[simpleOrderStartTimePoint + (i-1)];
				simpOrderVariance[i] = cyclicVariance.yy[simpleOrderStartTimePoint + (i-1)];

				if(!m_InBootstrap)
				{
					if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
						m_YBarCyclic.yy[i] = m_YBar.yy[simpleOrderStartTimePoint + (i-1)];
					else
						m_YBarCyclic.yy[i] = m_YnBar.yy[simpleOrderStartTimePoint + (i-1)];
				}
				else
				{
					if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
						m_YBarCyclic.yy[i] = m_YBarS.yy[simpleOrderStartTimePoint + (i-1)];
					else
						m_YBarCyclic.yy[i] = m_YnBarS.yy[simpleOrderStartTimePoint + (i-1)];
				}
			}
		}

		// The CYCLIC flag keeps the weights set above, so this m2 does not replace the last weight.
		m_SimpOrderM2.m2 = EXTRA_LARGE_VALUE;
		simpleOrder(CYCLIC, simpleOrderLength, m_CyclicWt, m_SimpOrderM2, m_YBarCyclic, m_T1,
				m_Hp, m_SampleSize[simpleOrderStartTimePoint], m_SampleSize[simpleOrderStopTimePoint],
				simpOrderVariance[simpleOrderStartTimePoint], simpOrderVariance[simpleOrderStopTimePoint]);


		// Joins the two fits on the original time axis, undoing the negation used for CYCLIC_NEG.
		if(simpleOrderStartTimePoint == 1)
		{
			for (int k=1; k<=simpleOrderStopTimePoint; k++)
			{
				if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
					m_CyclicDataValues[k] = m_Hp.hp[k];
				else
					m_CyclicDataValues[k] = -1.0 * m_Hp.hp[k];
			}
			// Time point j maps to umbrella slot j - stop + 1, because the umbrella begins at the
			// shared junction. With stop 3 and 6 time points, j = 4..6 read slots 2..4.
			for (int j=simpleOrderStopTimePoint+1; j<=m_NumTimePoints; j++)
			{
				m_CyclicDataValues[j] = m_Tp.hp[j - simpleOrderStopTimePoint + 1];
			}
		}
		else
		{
			// The umbrella here covers time points 1..start-1, and the simple order covers the
			// rest.
			for (int k=1; k <= simpleOrderStartTimePoint-1; k ++)
			{
				m_CyclicDataValues[k] = m_Tp.hp[k];
			}
			for (int j=simpleOrderStartTimePoint; j <= m_NumTimePoints; j++)
			{
				if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_POS)
					m_CyclicDataValues[j] = m_Hp.hp[j - simpleOrderStartTimePoint + 1];
				else
					m_CyclicDataValues[j] = -1.0 * m_Hp.hp[j - simpleOrderStartTimePoint + 1];
			}
		}

		double vectorOneValue;
		double vectorTwoValue;
		double vectorThreeValue;
		double factor;

		// Segment changes run between the first point, the two turning points and the last point.
		// CYCLIC_NEG visits the minimum before the maximum, other values the reverse. Each
		// absolute change is divided by sqrt(1/n_a + 1/n_b).
		if(m_ProfileTable[profileArrayIndex].cyclicSlope == CYCLIC_NEG)
		{
			factor = calculateCritFactor(1, timePointAtMin, cyclicVariance.yy[1], cyclicVariance.yy[timePointAtMin]);
			vectorOneValue = Math.abs(m_CyclicDataValues[timePointAtMin] - m_CyclicDataValues[1]) / factor;
			factor = calculateCritFactor(timePointAtMin, timePointAtMax, cyclicVariance.yy[timePointAtMin], cyclicVariance.yy[timePointAtMax]);
			vectorTwoValue = Math.abs(m_CyclicDataValues[timePointAtMax] - m_CyclicDataValues[timePointAtMin]) / factor;
			factor = calculateCritFactor(timePointAtMax, m_NumTimePoints, cyclicVariance.yy[timePointAtMax], cyclicVariance.yy[m_NumTimePoints]);
			vectorThreeValue = Math.abs(m_CyclicDataValues[m_NumTimePoints] -
				m_CyclicDataValues[timePointAtMax]) / factor;
		}
		else
		{
			factor = calculateCritFactor(1, timePointAtMax, cyclicVariance.yy[1], cyclicVariance.yy[timePointAtMax]);
			vectorOneValue = Math.abs(m_CyclicDataValues[timePointAtMax] - m_CyclicDataValues[1]) / factor;
			factor = calculateCritFactor(timePointAtMin, timePointAtMax, cyclicVariance.yy[timePointAtMin], cyclicVariance.yy[timePointAtMax]);
			vectorTwoValue = Math.abs(m_CyclicDataValues[timePointAtMax] -
				m_CyclicDataValues[timePointAtMin]) / factor;
			factor = calculateCritFactor(timePointAtMin, m_NumTimePoints, cyclicVariance.yy[timePointAtMin], cyclicVariance.yy[m_NumTimePoints]);
			vectorThreeValue = Math.abs(m_CyclicDataValues[m_NumTimePoints]
				- m_CyclicDataValues[timePointAtMin]) / factor;
		}

		// The three values are ordered descending into crit, crit2 and crit3 for the lexicographic
		// comparison in selectBestProfile.
		if(vectorOneValue >= vectorTwoValue && vectorOneValue >= vectorThreeValue)
		{
			// The ties use >=, so when values tie the earlier vector takes the primary slot; the
			// ordering is the same either way.
			m_Crit.crit[profileArrayIndex+1] = vectorOneValue;
			m_Crit.crit2[profileArrayIndex+1] = Math.max(vectorTwoValue, vectorThreeValue);
			m_Crit.crit3[profileArrayIndex+1] = Math.min(vectorTwoValue, vectorThreeValue);
		}
		else if(vectorTwoValue >= vectorOneValue && vectorTwoValue >= vectorThreeValue)
		{
			m_Crit.crit[profileArrayIndex+1] = vectorTwoValue;
			m_Crit.crit2[profileArrayIndex+1] = Math.max(vectorOneValue, vectorThreeValue);
			m_Crit.crit3[profileArrayIndex+1] = Math.min(vectorOneValue, vectorThreeValue);
		}
		else
		{
			m_Crit.crit[profileArrayIndex+1] = vectorThreeValue;
			m_Crit.crit2[profileArrayIndex+1] = Math.max(vectorOneValue, vectorTwoValue);
			m_Crit.crit3[profileArrayIndex+1] = Math.min(vectorOneValue, vectorTwoValue);
		}
	}

	/**
	 * Uses only the sample sizes: sqrt(1/n_start + 1/n_end). Sizes 4 and 4 give sqrt(0.5) ≈ 0.707.
	 */
	private double calculateCritFactor(int a_StartIndex, int a_EndIndex,
							double varianceStart, double varianceEnd)
	{
		double factor;
		factor = Math.sqrt((1.0/m_SampleSize[a_StartIndex] + (1.0/m_SampleSize[a_EndIndex]) ));

		return factor;
	}

	/**
	 * Weighted increasing fit by the max-min formula: hp[i] is the minimum over t ≥ i of the
	 * maximum over s ≤ i of the weighted mean of points s..t. Example: means 3, 1, 2 with equal
	 * weights give 2, 2, 2. The criterion is (hp[n] - hp[1]) / sqrt(1/numPointsStart +
	 * 1/numPointsEnd). The loops grow as n to the fourth power.
	 */
	private void simpleOrder(int cyclicFlag, int n, SimpOrderW simpOrderW, SimpOrderM2 simpOrderM2,
			ThetaHat simpOrderThetaHat, Sum simpOrderCrit, Hp hp, int numPointsStart,
			int numPointsEnd, double varianceStart, double varianceEnd)
	{
		double localSWT = 0;
		double localN = 0;
		int is;
		int k = 0;
		int it = 0;
		double thetaMultByW = 0;

        // Outside cyclic mode (flag CYCLIC) the last weight is replaced by m2. Callers pass 1e10
        // to pin the last fitted value to the last mean, or pass W[n] itself to leave the weight
        // as it is.
        if(cyclicFlag != CYCLIC)
        	simpOrderW.W[n] = simpOrderM2.m2;

		// For each i, every end point it ≥ i is paired with every start is ≤ i.
		for(int i = 1; i <= n; i++)
		{
			for(it = i; it <= n; it++)
        	{
            	for(is = 1; is <= i; is++)
           		{
                	m_RMean.rMeanOrMax[is] = 0;
                	localSWT = 0;
                	for(k = is; k <= it; k++)
                   	{
                        thetaMultByW = simpOrderThetaHat.yy[k] * simpOrderW.W[k];
                       	m_RMean.rMeanOrMax[is] = m_RMean.rMeanOrMax[is] + thetaMultByW;

                      	localSWT = localSWT + simpOrderW.W[k];
                	}
                	m_Weight1.weight[is] = localSWT;
                	m_RMean.rMeanOrMax[is] = m_RMean.rMeanOrMax[is] / localSWT;
            	}

                // After sorting the first i means ascending, entry i is their maximum, stored in
                // the RMax slot for this end point.
                sorter(i, n, m_RMean, m_Weight1);

            	m_RMax.rMeanOrMax[(it - i+1)] = m_RMean.rMeanOrMax[i];
          		m_Weight2.weight[(it - i+1)] = m_Weight1.weight[i];
        	}

           	// Sorting the n-i+1 maxima leaves their minimum in slot 1, which is the fitted value
           	// at i.
           	localN = n - i+1;
           	sorter((int)localN, n, m_RMax, m_Weight2);
           	hp.hp[i] = m_RMax.rMeanOrMax[1];
		}

		// numPointsStart and numPointsEnd must be positive, or the factor is infinite.
		double factor = Math.sqrt((1.0/numPointsStart + 1.0/numPointsEnd));

	    simpOrderCrit.x = (hp.hp[n] - hp.hp[1]) / factor;
	}

	/**
	 * Gapped insertion sort (Shell sort) of entries 1..numRows ascending by mean, swapping each
	 * weight with its mean. Equal means are swapped too.
	 */
	private void sorter(int numRows, int nn, RmeanOrMax meanOrMaxValue, Weight weightValue)
	{
		double tmpMean;
		double tmpWeight;
		int upper;
		int lower;
		int offset;
		int k;
		int gap;

		// Gaps halve from 2*numRows-1; for 5 rows they are 4, 2, 1.
		gap = 2*numRows-1;

		while((gap /= 2) >= 1)
        {
			k = numRows-gap;
			for(int i = 1; i <= k; i++)
			{
				offset = 1;
				boolean innerloop = true;
				// Walks an element down by gap steps until it is no smaller than the entry below.
				while((offset <= i) && innerloop)
				{
                   	lower = i-(offset-1);
					upper = lower+gap;
					if(meanOrMaxValue.rMeanOrMax[upper] <= meanOrMaxValue.rMeanOrMax[lower])
					{
						tmpMean = meanOrMaxValue.rMeanOrMax[lower];
						tmpWeight = weightValue.weight[lower];
						meanOrMaxValue.rMeanOrMax[lower] = meanOrMaxValue.rMeanOrMax[upper];
						weightValue.weight[lower] = weightValue.weight[upper];
						meanOrMaxValue.rMeanOrMax[upper] = tmpMean;
						weightValue.weight[upper] = tmpWeight;
					}
					else
                    	innerloop = false;
					offset += gap;
              	}
		    }
		}
	}

	/**
	 * Fits an umbrella rising to the peak at ipk and falling after it. A peak at the last group is
	 * a plain increasing fit, and a peak at the first group is a reversed fit. An interior peak
	 * fits both halves, pinned to one shared peak value. The fitted values go to hp.
	 */
	private void umbl(int numGroups, ThetaHat rawMean, ThetaHat stdErrArray, int ipk, Sum t1, Sum t2,
			Hp hp, int slope, int [] sampleSize, double [] variance)
	{
		Sum crit1 = new Sum();
		Sum crit2 = new Sum();
        int i, j, k, m, p, r;
        int counter2;
        ThetaHat tmpMean = new ThetaHat(numGroups);
        SimpOrderW simpOrderW2 = new  SimpOrderW();

        for(i = 1; i <= numGroups; i++)
			m_SimpOrderW.W[i] = sampleSize[i];

		// Peak at the end: a plain increasing fit, whose criterion goes to t1.
		if(ipk == numGroups)
       	{
			m_SimpOrderM2.m2 = m_SimpOrderW.W[numGroups];
			simpleOrder(NON_CYCLIC, numGroups, m_SimpOrderW, m_SimpOrderM2,
					rawMean, t1, hp, sampleSize[1], sampleSize[ipk],
					variance[1], variance[ipk]);
        }
        else if(ipk == 1)  // reverse the order
        {
	    	// Peak at the start: fit the reversed series so the result falls, then reverse it
	    	// back.
	    	for(j = 1; j <= numGroups; j++)
	    	{
				tmpMean.yy[j] = rawMean.yy[(numGroups-j+1)];
				simpOrderW2.W[j] = m_SimpOrderW.W[(numGroups-j+1)];
           	}

            m_SimpOrderM2.m2 = simpOrderW2.W[numGroups];
			simpleOrder(NON_CYCLIC, numGroups, simpOrderW2, m_SimpOrderM2,
						tmpMean, t1, m_Hpp, sampleSize[1], sampleSize[ipk],
						variance[1], variance[ipk]);

			// reverse the order back
            for(k = 1; k <= numGroups; k++)
                hp.hp[k] = m_Hpp.hp[(numGroups-k+1)];
		}
		else if (ipk > 1 & ipk < numGroups)
     	{
			// m_THat2 holds the right half reversed, so that it ends at the peak: slot 1 is the
			// last group and slot numGroups-ipk+1 is the peak.
			for(m = ipk; m <= numGroups; m++)
			{
				m_THat2.yy[(m-ipk+1)] = rawMean.yy[(numGroups-m+ipk)];
				simpOrderW2.W[(m-ipk+1)] = m_SimpOrderW.W[(numGroups-m+ipk)];
	       	}

            for(p = 1; p <= ipk; p++)
           		m_THat1.yy[p] = rawMean.yy[p];

            counter2 = 0;
            // m_THat3 holds the left half in order, followed by the right half reversed, as input
            // for the peak value.
            for(r = 1; r <= numGroups; r++)
            {
		        if(r < ipk)
           		{
		                m_THat3.yy[r] = m_THat1.yy[r];
                       simpOrderW2.W[r] = m_SimpOrderW.W[(r)];
                    }
                    else if(r >= ipk)
                   	{
                       counter2 = counter2 + 1;
		               m_THat3.yy[r] = m_THat2.yy[counter2];
                       simpOrderW2.W[r] = m_SimpOrderW.W[(numGroups-counter2+1)];
                    }
            }

            // The largest cumulative weighted mean of the reordered series becomes the shared peak
            // value.
            getThetaHatMax(simpOrderW2, numGroups, m_THat3);
            m_THat2.yy[(numGroups-ipk+1)] = m_ThatMax.thatMax;

            for(m = ipk; m <= numGroups; m++)
            	simpOrderW2.W[(m-ipk+1)] = m_SimpOrderW.W[(numGroups-m+ipk)];

            int localNS = (numGroups-ipk+1);

            // The huge m2 replaces the last weight in both half-fits below, pinning each half's
            // end to the shared peak value.
            m_SimpOrderM2.m2 = EXTRA_LARGE_VALUE;
            simpleOrder(NON_CYCLIC, localNS, simpOrderW2,
            			m_SimpOrderM2, m_THat2, crit1, m_Hp2, sampleSize[ipk], sampleSize[numGroups],
            			variance[ipk], variance[numGroups]);

            // The left half ends at the peak, so its last value is set to the same peak.
            m_THat1.yy[ipk] = m_ThatMax.thatMax;
            simpleOrder(NON_CYCLIC, ipk, m_SimpOrderW, m_SimpOrderM2, m_THat1, crit2, m_Hp1, sampleSize[1], sampleSize[ipk], variance[1], variance[ipk]);

                 // determine which is larger criterion value and copy values to hp
            if(crit1.x > crit2.x)
            {
               	// t1 receives the larger half-criterion and t2 the smaller.
               	t1.x = crit1.x;
               	t2.x = crit2.x;
            }
            else
            {
               	t1.x = crit2.x;
               	t2.x = crit1.x;
            }

            // Left of the peak comes from the left fit; from the peak on comes from the right fit
            // read backwards.
            for(p = 1; p <= numGroups; p++)
            {
			    if(p < ipk)
                    hp.hp[p] = m_Hp1.hp[p];
                else if(p >= ipk)
                    hp.hp[p] = m_Hp2.hp[(numGroups-p+1)];
            }
		}
	}

	// Maximum of the weighted cumulative means taken in reverse order
	private void getThetaHatMax(SimpOrderW srcW, int numGroups, ThetaHat srcThetaHat)
	{
        // Reverses both inputs, then takes the running weighted mean after each added point and
        // returns the largest. Example: reversed weights 2, 1 and values 5, 2 give running means
        // 10/2 = 5 and 12/3 = 4, so 5 is returned.
        double [] finalVector = new double[numGroups+1];
		int arrayLength;
		double maxValue;
        double [] revThetaHat = new double[numGroups+1];

		// define the reverse order arrays for Wp vector and thatMax vector
		for(int i = 1; i <= numGroups; i++)
		{
			m_Revn.W[i] = srcW.W[(numGroups + 1 - i)];
			revThetaHat[i] = srcThetaHat.yy[(numGroups + 1 - i)];
		}
        // Wp = Revn * Rt
		for(int j = 1; j <= numGroups; j++)
			m_Wp.W[j] = m_Revn.W[j] * revThetaHat[j];

        // Csnp = cumulative sum of Wp
		getCumulativeSum(m_Wp, numGroups, m_Csnp);

       // Csn = cumulative sum of Revn (reverse order)
		getCumulativeSum(m_Revn, numGroups, m_Csn);

        // Every weight must be positive, or a running mean divides by zero.
        for(int k = 1; k <= numGroups; k++)
           	finalVector[k] = m_Csnp.cs[k] / m_Csn.cs[k];

        // then find the maximum of the finalVector
		arrayLength = finalVector.length;
		// The scan starts at slot 1 because slot 0 is unused.
		maxValue = finalVector[1];

        for(int x1 = 1; x1 < arrayLength; x1++)
 		{
			if(finalVector[x1] > maxValue)
				maxValue = finalVector[x1];
		}
       	m_ThatMax.thatMax = maxValue;
	}

	/**
	 * Running sum over 1..numPoints, with cs[k] being the sum of W[1..k].
	 */
	private void getCumulativeSum(SimpOrderW srcW, int numPoints, Csnp cumSum)
	{
		cumSum.cs[1] = srcW.W[1];
		for(int i = 2; i <= numPoints; i++)
			cumSum.cs[i] = cumSum.cs[i-1] + srcW.W[i];
	}

}
