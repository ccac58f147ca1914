import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

// Runs modified FDR analysis over pairwise comparisons of time points.

public class mdFdrCalculator {

  private int m_NumComparisons;
  private int m_NumBootStraps;
  private int m_NumGenes;
  private int m_NumTimePoints;

  private List m_ComparisonsList;
  private List m_AllPValuesList;
  private List m_AdjPValuesList;
  private List m_BootstrapIndicesList;

  private int m_RandomSeed;
  private UtilityFunctions.RandomSeed m_RandomSeedObj;

  private int[] m_SampleSize;
  private int[] m_DefaultSampleSize;
  private double[] m_VarianceArray;
  private double[] m_YBarArray;
  private double[] m_PairwiseRawData;

  private double m_Alpha;
  private double m_AlphaStar;
  private String[] m_GroupNameArray;
  private int m_SigProfileColumnIdx;

  private String m_LastError;

  private final String SIG_PROFILES_COL_HDR = "Sig. Profiles";

  public class MdfdrComparator implements Comparator<String> {
    public int compare(String o1, String o2) {
      int returnValue = 0;
      String[] tokens1 = o1.split("\t"), tokens2 = o2.split("\t");

      // m_SigProfileColumnIdx is set by resortOutputFile before it sorts.
      if (tokens1.length > m_SigProfileColumnIdx &&
          tokens2.length > m_SigProfileColumnIdx) {
        returnValue = tokens1[m_SigProfileColumnIdx].compareTo(
                      tokens2[m_SigProfileColumnIdx]);
      }

      return returnValue;
    }
  }

  public mdFdrCalculator()
  {
    m_BootstrapIndicesList = new ArrayList();
    m_AllPValuesList = new ArrayList();
    m_AdjPValuesList = new ArrayList();
    m_RandomSeedObj = UtilityFunctions.getInstance().createRandomSeed();
  }

  public String getLastError() {
    return m_LastError;
  }

  /**
   * Keeps the caller's list itself, so reset() clears that same list.
   */
  public void setComparisonsList(List list) {
  	m_ComparisonsList = list;
  	m_NumComparisons = list.size();
  }

  public void setNumGenes(int value) {
    m_NumGenes = value;
  }

  public void setNumBootStraps(int numBoot) {
    m_NumBootStraps = numBoot;
  }

  public void setNumTimePoints(int value) {
    m_NumTimePoints = value;
  }

  public void setSampleSize(int[] sampSize) {
    m_SampleSize = sampSize;
  }

  public void setDefaultSampleSize(int[] sampSize) {
    m_DefaultSampleSize = sampSize;
  }

  public void setVarianceArray(double[] values) {
    m_VarianceArray = values;
  }

  public void setYBarArray(double[] values) {
    m_YBarArray = values;
  }

  /**
   * -1 makes createBootstrapIndices use Math.random; any other value seeds the repeatable
   * generator.
   */
  public void setRandomSeed(int seed) {
    m_RandomSeed = seed;
    m_RandomSeedObj.initialSeed = m_RandomSeed;
  }

  public void setAlpha(double value) {
    m_Alpha = value;
  }

  public void setGroupNameArray(String[] groupNames) {
    m_GroupNameArray = groupNames;
  }

  public void reset() {
    if (m_ComparisonsList != null) {
      m_ComparisonsList.clear();
    }
    if (m_BootstrapIndicesList != null) {
      m_BootstrapIndicesList.clear();
    }
    if (m_AllPValuesList != null) {
      m_AllPValuesList.clear();
    }
    if (m_AdjPValuesList != null) {
      m_AdjPValuesList.clear();
    }
    m_AlphaStar = 0.0;
  }

  /**
   * Must run after setComparisonsList, setDefaultSampleSize, setNumBootStraps and setRandomSeed,
   * and before calculatePValues. Arrays are 1-based, and each entry is a position in
   * 1..totalPairwiseSamples.
   */
  public void createBootstrapIndices() {
    // The bootstrap indices depend only on the default sample size at each
    // time point, so one set per comparison is re-used for all genes
    int totalPairwiseSamples;
    double randomResult = 0.0, iu = 0.0;
    int iuInt = 0;
    Iterator it = m_ComparisonsList.iterator();

    while (it.hasNext()) {
      MdFdrComparisonItem item = (MdFdrComparisonItem) it.next();
      totalPairwiseSamples = m_DefaultSampleSize[item.timePt1] + m_DefaultSampleSize[item.timePt2];
      int[][] bootStrapIndices = new int[m_NumBootStraps+1][totalPairwiseSamples+1];

      for (int i = 1; i <= m_NumBootStraps; i++) {
        for (int j = 1; j <= totalPairwiseSamples; j++) {
          // A seed of -1 means no fixed seed was given
          if (m_RandomSeed == -1) {
            randomResult = Math.random();
          }
          else {
            randomResult = UtilityFunctions.randomNumber(m_RandomSeedObj);
          }
          iu = totalPairwiseSamples * randomResult;
          // A draw that truncates to 0 maps to the last position, so no index is 0. With 6
          // samples, 0.1 gives 0.6 and is stored as 6, while 0.5 gives 3.
          if (iu == 0.0) {
            iuInt = totalPairwiseSamples;
          } else {
            iuInt = (int) iu;
            if (iuInt == 0)
              iuInt = totalPairwiseSamples;
          }
          bootStrapIndices[i][j] = iuInt;
        }
      }

      m_BootstrapIndicesList.add(bootStrapIndices);
    }
  }

  public boolean calculatePValues(int geneIdx, double[] dataValues) {
    boolean returnValue = true;
    int compareIdx = 0, origIdx;
    double denom, tStat, pValue;
    double[] yBarArray = new double[3];
    double[] stdErrArray = new double[3];
    double[] varianceArray = new double[3];
    double[][] summaryRawDataArray;
    int[] pairwiseSampleSizeArray = new int[3];
    double residuals[], bootstrapData[];
    double minPValue = Double.MAX_VALUE;

    List pValuesList = new ArrayList();

    Iterator it = m_ComparisonsList.iterator();

    while (it.hasNext()) {
      MdFdrComparisonItem item = (MdFdrComparisonItem) it.next();
      int timePt1 = item.timePt1, timePt2 = item.timePt2;

      if (m_SampleSize[timePt1] <= 0 || m_SampleSize[timePt2] <= 0) {
        // If null dataset at either time point, skip this combination
        pValuesList.add(Double.MAX_VALUE);
        // compareIdx still advances so later comparisons stay aligned with the bootstrap arrays,
        // which are stored in m_ComparisonsList order.
        compareIdx++;
        continue;
      }

      // Welch-type statistic built from the stored means and variances of the two time points.
      denom = Math.sqrt((m_VarianceArray[timePt1] / m_SampleSize[timePt1]) +
                        (m_VarianceArray[timePt2] / m_SampleSize[timePt2]));
      tStat = Math.abs(m_YBarArray[timePt1] - m_YBarArray[timePt2]) / denom;

      int totalPairwiseSamples = m_DefaultSampleSize[timePt1] + m_DefaultSampleSize[timePt2];
      int truePairwiseSamples = m_SampleSize[timePt1] + m_SampleSize[timePt2];

      m_PairwiseRawData = new double[totalPairwiseSamples + 1];
      residuals = new double[totalPairwiseSamples + 1];
      bootstrapData = new double[totalPairwiseSamples + 1];

      int maxPairwisePts = Math.max(m_DefaultSampleSize[timePt1], m_DefaultSampleSize[timePt2]);

      // First dimension holds groups 1..2.
      // Second dimension is sized for the larger sampleSize between
      // time points being compared
      summaryRawDataArray = new double[3][maxPairwisePts+1];

      for (int i = 1; i <= truePairwiseSamples; i++) {
        origIdx = UtilityFunctions.getOriginalIndexFromPairwiseIndex(m_SampleSize, i, timePt1, timePt2);
        m_PairwiseRawData[i] = dataValues[origIdx];
      }

      int[][] bootstrapIndices = (int[][]) m_BootstrapIndicesList.get(compareIdx);
      int numBootstrapFailures = 0;

      for (int i = 1; i <= m_NumBootStraps; i++) {
        pairwiseSampleSizeArray[1] = 0;
        pairwiseSampleSizeArray[2] = 0;
        int timePtIdx = timePt1;
        int overallIdx = 0;
        double overallMean = 0.0;

        for (int j = 1; j <= totalPairwiseSamples; j++) {
          if (j > m_SampleSize[timePt1]) {
            timePtIdx = timePt2;
          }

          // If (m_PairwiseRawData[j] < Double.MAX_VALUE) then we have real residual
          // instead of placeholder and should include in bootstrap resampling.
          if (m_PairwiseRawData[j] < Double.MAX_VALUE) {
            residuals[j] = m_PairwiseRawData[j] - m_YBarArray[timePtIdx];
            overallMean += m_PairwiseRawData[j];
            overallIdx++;
          } else {
            residuals[j] = Double.MAX_VALUE;
          }
        }

        if (overallIdx > 0) {
          overallMean /= overallIdx;
        }

        int pairIdx = 1;
        overallIdx = 0;
        for (int j = 1; j <= totalPairwiseSamples; j++) {
          if (j > m_DefaultSampleSize[timePt1]) {
            pairIdx = 2;
          }
          int bootstrapIdx = bootstrapIndices[i][j];

          // Draws past the real number of points are dropped, so bootstrap group sizes can fall
          // below the default sizes. They never exceed them, which is why summaryRawDataArray is
          // sized by maxPairwisePts.
          if (bootstrapIdx <= truePairwiseSamples) {
            overallIdx++;
            pairwiseSampleSizeArray[pairIdx]++;
            // Every resampled point is centred on the common mean, so both groups share one mean
            // in expectation. tBoot >= tStat then counts how often a difference this large arises
            // with no real difference.
            bootstrapData[overallIdx] = overallMean + residuals[bootstrapIdx];
          }

        } // end of j loop through bootstrapIndices

        // bootstrapData is packed in j order with group 1 positions first, matching how summary
        // reads the first pairwiseSampleSizeArray[1] values as group 1.
        UtilityFunctions.summary(bootstrapData, yBarArray, stdErrArray,
                                 varianceArray, pairwiseSampleSizeArray, 2,
                                 summaryRawDataArray, 0.0);

        double denom1 = Math.sqrt((varianceArray[1] / pairwiseSampleSizeArray[1]) +
                                  (varianceArray[2] / pairwiseSampleSizeArray[2]));

        double tBoot = Math.abs(yBarArray[1] - yBarArray[2]) / denom1;

        if (tBoot >= tStat) {
          numBootstrapFailures++;
        }
      } // end of i loop through bootstraps

      // Fraction of bootstraps at least as extreme: 12 of 1000 gives 0.012. m_NumBootStraps must
      // be above 0.
      pValue = (double) numBootstrapFailures / m_NumBootStraps;

      if (pValue < minPValue) {
        minPValue = pValue;
      }

      pValuesList.add(pValue);
      compareIdx++;
    } // end of iteration of comparisons list

    // Bonferroni step over the comparisons, capped at 1: 3 comparisons with a smallest p of 0.02
    // give 0.06. Skipped comparisons never set the minimum, so if all are skipped the result is
    // 1.0.
    double adjPValue = m_NumComparisons * minPValue;

    if (adjPValue > 1.0) {
      adjPValue = 1.0;
    }

    m_AllPValuesList.add(pValuesList);
    m_AdjPValuesList.add(new UtilityFunctions.BHSortElement(geneIdx, adjPValue, pValuesList));

    return returnValue;
  } // end calculatePValues method

  public int selectSignificantGenes() {
    int returnValue = 0;

    // First run BH (Procedure 1) to select genes (not specific comparisons) that
    // are significant across any of the comparisons
    List bhList = UtilityFunctions.applyBH(m_AdjPValuesList, m_Alpha);
    int numSelected = bhList.size();

    if (numSelected == 0) {
      return 0;
    }

    // Now that we know total number of genes that are significant, we
    // compute the threshold for the pairwise comparison p-values from these
    // selected genes as a second step (Procedure 2).
    m_AlphaStar = numSelected * m_Alpha / ((double) m_NumGenes * m_NumComparisons);

    for (Iterator bhIt = bhList.iterator(); bhIt.hasNext(); ) {
      UtilityFunctions.BHSortElement bhEl = (UtilityFunctions.BHSortElement) bhIt.next();
      List pValueList = bhEl.comparisonPValues;
      // Note that this list of p-values for comparisons is in the order the
      // comparison items are in m_ComparisonsList because that is the order
      // they were added when running calculatePValues method

      // If any of the comparisons for a selected gene in BH Procedure 1
      // is significant in BH procedure 2, we report that gene as
      // significant

      bhEl.isSelected = false;
      for (Iterator pValuesIt = pValueList.iterator(); pValuesIt.hasNext(); ) {
        Double pValue = (Double) pValuesIt.next();
        if (pValue <= m_AlphaStar) {
          bhEl.isSelected = true;
        }
      }

      if (bhEl.isSelected) {
        returnValue++;
      }
    } // end of for loop through bhList

    // Reset original order by index number
    OrigIndexComparator comparator = new OrigIndexComparator();
    Collections.sort(m_AdjPValuesList, comparator);

    return returnValue;
  } // end selectSignificantGenes

  /**
   * Three columns per comparison, in m_ComparisonsList order, which must match what getPValuesStr
   * writes. Every field ends with a tab. resortOutputFile finds the last heading line by
   * SIG_PROFILES_COL_HDR.
   */
  public String getHeaderStr() {
    String returnValue = "Index\tInput File Index\tGene ID\tUser Desc\t";

    Iterator it = m_ComparisonsList.iterator();
    while (it.hasNext()) {
      MdFdrComparisonItem item = (MdFdrComparisonItem) it.next();
      String compareDesc = item.toString();
      returnValue += (compareDesc + " Significant\t");
      returnValue += (compareDesc + " pValue\t");
      returnValue += (compareDesc + " FoldChange\t");
    }

    returnValue += (SIG_PROFILES_COL_HDR + "\t");

    for (int i = 1; i <= m_NumTimePoints; i++) {
      returnValue += ("Raw Mean " + i + "\t");
    }
    for (int i = 1; i <= m_NumTimePoints; i++) {
      returnValue += ("Std Err " + i + "\t");
    }

    return returnValue;
  }

  /**
   * Returns GENE_ACCEPT if the gene passed both selection steps, and GENE_REJECT otherwise or when
   * the gene has no entry.
   */
  public int getSelectStatus(int geneIdx) {
    int returnValue = OriogenConstants.GENE_REJECT;

    UtilityFunctions.BHSortElement bhEl = getBHSortElement(geneIdx);

    if (bhEl != null) {
      if (bhEl.isSelected) {
        returnValue = OriogenConstants.GENE_ACCEPT;
      }
    }

    return returnValue;
  }

  /**
   * A linear scan by original index, so it works in any list order; it returns null when the gene
   * has no entry.
   */
  public UtilityFunctions.BHSortElement getBHSortElement(int geneIdx) {
    UtilityFunctions.BHSortElement returnValue = null;

    Iterator it = m_AdjPValuesList.iterator();
    while (it.hasNext()) {
      UtilityFunctions.BHSortElement el = (UtilityFunctions.BHSortElement) it.next();
      if (el.origIdx.intValue() == geneIdx) {
        returnValue = el;
        break;
      }
    }

    return returnValue;
  }

  public String getPValuesStr(int geneIdx, double[] rawMeans, int logTransformType) {
    String returnValue = "";
    DecimalFormat dec5Format = new DecimalFormat("0.00000");
    DecimalFormat dec3Format = new DecimalFormat("0.000");
    int compareIdx = 0;
    double foldChange = 0.0;
    String summarySigStr = "";

    UtilityFunctions.BHSortElement bhEl = getBHSortElement(geneIdx);

    if (bhEl == null) {
      // No entry for this gene, output default values for each comparison
      for (compareIdx = 0; compareIdx < m_NumComparisons; compareIdx++) {
        returnValue += "false\t1.0\t0.0\t";
      }
    } else {
      for (Iterator it = bhEl.comparisonPValues.iterator(); it.hasNext(); compareIdx++) {
        Double pValue = (Double) it.next();
        // comparisonPValues is in m_ComparisonsList order, so compareIdx picks the matching
        // comparison.
        MdFdrComparisonItem item = (MdFdrComparisonItem) m_ComparisonsList.get(compareIdx);

        // Means are back-transformed by log type before the ratio is taken: TAKE_LOG and
        // NATURAL_LOG use base e, LOG_BASE2 base 2, LOG_BASE10 base 10, and NO_TRANSFORM is used as
        // is. Any other type leaves foldChange as it was.
        switch (logTransformType) {
          case OriogenConstants.TAKE_LOG:
          case OriogenConstants.NATURAL_LOG:
            foldChange = Math.pow(Math.E, rawMeans[item.timePt2]) /
                         Math.pow(Math.E, rawMeans[item.timePt1]);
            break;
          case OriogenConstants.NO_TRANSFORM:
            foldChange = rawMeans[item.timePt2] / rawMeans[item.timePt1];
            break;
          case OriogenConstants.LOG_BASE2:
            foldChange = Math.pow(2, rawMeans[item.timePt2]) / Math.pow(2, rawMeans[item.timePt1]);
            break;
          case OriogenConstants.LOG_BASE10:
            foldChange = Math.pow(10, rawMeans[item.timePt2]) / Math.pow(10, rawMeans[item.timePt1]);
            break;
        }

        // Ratios below 1 are shown as a negative reciprocal, so 0.5 becomes -2.0.
        if (foldChange < 1.0) {
          foldChange = -1.0 / foldChange;
        }
        if (pValue <= m_AlphaStar) {
          returnValue += "true\t";
          if (summarySigStr.length() > 0) {
            summarySigStr += ",";
          }
          summarySigStr += item.toOutputString(m_GroupNameArray, foldChange);
        } else {
          returnValue += "false\t";
        }
        returnValue += dec5Format.format(pValue) + "\t";
        returnValue += dec3Format.format(foldChange) + "\t";
      }
    }

    if (summarySigStr.length() == 0) {
      summarySigStr = "(none)";
    }

    returnValue += summarySigStr + "\t"; // Adding one column for the significant profiles summary

    return returnValue;
  }

  public boolean resortOutputFile(String filename) {
    // Re-sorts the output file by the significant profiles column
    boolean returnValue = true;

    File inFile = new File(filename);
    ArrayList headingList = new ArrayList();
    ArrayList dataList = new ArrayList();
    boolean firstDataFound = false;
    String tmpStr;
    int i = 0;

    try (BufferedReader in = new BufferedReader(new FileReader(inFile))) {
      while ((tmpStr = in.readLine()) != null) {
        if (firstDataFound) {
          dataList.add(tmpStr);
        } else {
          headingList.add(tmpStr);
          // Every line up to and including the first one holding the header is kept as a heading.
          // If no line holds it, the whole file counts as headings and is written back unsorted.
          if (tmpStr.contains(SIG_PROFILES_COL_HDR + "\t")) {
            // Found last heading line, set flag to switch to data list
            // instead of heading list for remaining entries.
            // Also add the profile column index from the heading line
            // to use for sorting later
            firstDataFound = true;
            String[] tokens = tmpStr.split("\t");
            for (i = 0; i < tokens.length; i++) {
              if (tokens[i].equals(SIG_PROFILES_COL_HDR)) {
                m_SigProfileColumnIdx = i;
                break;
              }
            }
          }
        }
      }
      // The reader is closed before the same file is reopened for writing, which truncates it.
      in.close();

      // Sorting uses String order on that one column. Collections.sort is stable, so equal rows
      // keep their file order, and rows too short to have the column compare as equal.
      Collections.sort(dataList, new MdfdrComparator());

      ListIterator it = null;

      // PrintWriter does not throw IOException on write, so the catch only sees failures to read
      // or to open the file; write failures are checked after close.
      PrintWriter out = new PrintWriter(new FileOutputStream(filename));

      for (it = headingList.listIterator(); it.hasNext(); ) {
        tmpStr = (String) it.next();
        out.println(tmpStr);
      }
      for (it = dataList.listIterator(); it.hasNext(); ) {
        tmpStr = (String) it.next();
        out.println(tmpStr);
      }

      out.close();
      // A failed write only sets the writer's error flag
      if (out.checkError()) {
        m_LastError = "Error re-sorting results file: could not write " + filename;
        returnValue = false;
      }
    }
    catch (IOException e) {
      m_LastError = "Error re-sorting results file: " + e.getMessage();
      returnValue = false;
    }

    return returnValue;
  } // end resortOutputFile method
}
