import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UtilityFunctions implements OriogenConstants {

  // Inner class to hold a random seed
  public class RandomSeed {
    public int initialSeed;
  }

  private static UtilityFunctions instance = null;

  public static UtilityFunctions getInstance() {
    if (instance == null) {
      instance = new UtilityFunctions();
    }
    return instance;
  }

  // Public method to create RandomSeed instances. Since RandomSeed is an inner class,
  // it needs an enclosing UtilityFunctions instance to be created.
  public RandomSeed createRandomSeed() {
    return new RandomSeed();
  }

  public static double randomNumber (RandomSeed idum) {
    // Park-Miller minimal standard generator with an XOR mask on the seed.
    int ia = 16807, im = 2147483647, iq = 127773, ir = 2836;
    int mask = 123459876;
    double am = 1.0 / im;
    double randomNum = 0.0;

    // The seed is stored XOR-masked between calls. It is unmasked here and re-masked after the
    // step, so callers only ever hold the masked value.
    idum.initialSeed ^= mask;
    int k = idum.initialSeed / iq;
    // Schrage's method: iq = im / ia and ir = im % ia, so ia * (seed mod iq) - ir * (seed / iq)
    // equals ia * seed mod im without overflowing a 32-bit int. A negative result is lifted back
    // into range by adding im.
    idum.initialSeed = ia * (idum.initialSeed - k * iq) - ir * k;
    if (idum.initialSeed < 0) {
      idum.initialSeed += im;
    }
    // The state lies in 0..im-1, so the result is in [0, 1) and can be exactly 0.0.
    randomNum = am * idum.initialSeed;
    idum.initialSeed ^= mask;

    return(randomNum);
  }

  /**
   * Returns the sample standard deviation with an n - 1 divisor. Fewer than two values give
   * Double.MAX_VALUE as a marker.
   */
  public double calculateVariance(double[] data) {

    double returnValue = Double.MAX_VALUE;
    double sumSq = 0.0, sum = 0.0;
    int i;

    if(data.length < 2) {
      return returnValue;
    }
    for(i = 0; i < data.length; i++) {
      sum += data[i];
    }
	double meanVal = sum / data.length;
	for(i = 0; i < data.length; i++) {
      sumSq += (meanVal - data[i])*(meanVal - data[i]);
    }

    returnValue = Math.sqrt(sumSq / (data.length - 1));
    return returnValue;
  }

  // Debug output to standard out
  public static void showDebugMsg(String msg) {
    System.out.println(msg);
  }

  /**
   * a_Row is 0-based but printed 1-based. Any type other than SIMPLE_ORDER or UMBRELLA is reported
   * as cyclic; a cyclicSlope of CYCLIC_POS lists the downturn first. The tab form has no newline.
   */
  public static String generateProfileString(ProfileStruct[] a_ProfileTable,
                                             int a_Row, boolean a_UseTab) {
    String returnValue;

    if (a_ProfileTable[a_Row].type == SIMPLE_ORDER) {
      if (a_ProfileTable[a_Row].initialSlope == POSITIVE_SLOPE) {
        returnValue = "Increasing profile";
      } else {
        returnValue = "Decreasing profile";
      }
    } else if (a_ProfileTable[a_Row].type == UMBRELLA) {
      if(a_ProfileTable[a_Row].initialSlope == POSITIVE_SLOPE) {
        returnValue = "Umbrella profile, downturn at " + String.valueOf(a_ProfileTable[a_Row].peakIndex);
      } else {
        returnValue = "Inverted umbrella profile, upturn at " +
                      String.valueOf(a_ProfileTable[a_Row].peakIndex);
      }
    } else {
      if (a_ProfileTable[a_Row].cyclicSlope == CYCLIC_POS)
        returnValue = "Cyclic profile, downturn at " +
                      a_ProfileTable[a_Row].timePointAtMax + ", upturn at " +
                      a_ProfileTable[a_Row].timePointAtMin;
      else
        returnValue = "Cyclic profile, upturn at " +
                      a_ProfileTable[a_Row].timePointAtMin + ", downturn at " +
                      a_ProfileTable[a_Row].timePointAtMax;
    }

    if (a_UseTab) {
      returnValue = (a_Row + 1) + "\t" + returnValue;
    } else {
      returnValue = "  " + (a_Row + 1) + ") " + returnValue + "\n";
    }

    return returnValue;
  }

  /**
   * Arrays are 1-based and groups run 1..valueNGRP. yyORyb holds all groups back to back, group 1
   * first, and summaryRawData needs at least max(sampleSize)+1 columns. Returns sqrt(sse / (N -
   * groups)), plus sse0 unless sse0 is Double.MAX_VALUE, or 0.0 when N <= groups. Example: sizes 2
   * and 2 with data 1,3,2,6 give means 2 and 4, sse 10, and sqrt(10/2) = 2.236.
   */
  public static double summary(double[] yyORyb, double[] ybarORybars,
                               double[] stdErr, double[] variance,
                               int[] sampleSize, int valueNGRP,
                               double[][] summaryRawData, double sse0) {
    double sse = 0.0, sseVal, deviation, deviationSquared;
    int i, j, counter = 0;

    sseVal = 0.0;

    for (i = 1; i <= valueNGRP; i++) {
      ybarORybars[i] = 0.0;
    }

    for (i = 1; i <= valueNGRP; i++) {
      for (j = 1; j <= sampleSize[i]; j++) {
        counter++;
        summaryRawData[i][j] = yyORyb[counter];
      }
    }

    for (i = 1; i <= valueNGRP; i++) {
      for (j = 1; j <= sampleSize[i]; j++) {
        ybarORybars[i] += summaryRawData[i][j] / sampleSize[i];
      }
    }

    sse = 0.0;
    counter = 0;

    for (i = 1; i <= valueNGRP; i++) {
      stdErr[i] = 0.0;
      for (j = 1; j <= sampleSize[i]; j++) {
        counter++;
        deviation = summaryRawData[i][j] - ybarORybars[i];
        deviationSquared = deviation * deviation;
        sse += deviationSquared;
        stdErr[i] += deviationSquared;
      }

      if (sampleSize[i] > 1) { // STDERR and VAR are only computed when sample_size > 1
        // For a group of size 0 or 1, variance[i] keeps whatever it held before, and stdErr[i]
        // stays at the sum of squares, which is 0.
        variance[i] = stdErr[i] / (sampleSize[i] - 1);
        stdErr[i] = Math.sqrt(stdErr[i] / (sampleSize[i] - 1));
        stdErr[i] = stdErr[i] / Math.sqrt(sampleSize[i]);
      }
    }

    if (counter>valueNGRP)
    {
      sseVal = Math.sqrt(sse / (counter-valueNGRP));
      if (sse0 < Double.MAX_VALUE)
        sseVal += sse0;

    }

    return sseVal;
  }

  public static int getOriginalIndexFromPairwiseIndex(int[] sampleSize,
    int pairwiseIdx, int timePt1, int timePt2) {
    // This method is used to find the original sorted array index, correcting for
    // both missing data and therefore different numbers of data points for the
    // two time points being compared, as well as pairwiseIdx values larger than
    // the size of timePt1 (pairwiseIdx runs from 1 to (sampleSize timePt1 +
    // sampleSize timePt2))
    int returnValue = 0, goalTimePt, goalIdx;
    int i;

    // Example: with sizes 3, 4, 2 at time points 1..3 and time point 1 compared with 3,
    // pairwiseIdx 5 is past the 3 points of time point 1. It is therefore point 2 of time point 3,
    // and the 7 points before time point 3 give 9.
    if (pairwiseIdx > sampleSize[timePt1]) {
      goalTimePt = timePt2;
      goalIdx = pairwiseIdx - sampleSize[timePt1];
    } else {
      goalTimePt = timePt1;
      goalIdx = pairwiseIdx;
    }

    for (i = 1; i < goalTimePt; i++) {
      returnValue += sampleSize[i];
    }
    returnValue += goalIdx;

    return returnValue;
  }

  /* Classes for sorting and outputting p-values in mdFDR analysis */
  public static class BHSortElement {
    public Integer origIdx;
    public Double adjPValue;
    public boolean isSelected;
    public List comparisonPValues;

    public BHSortElement(int idx, double pVal, List pList) {
      origIdx = idx;
      adjPValue = pVal;
      isSelected = false;
      comparisonPValues = pList;
    } // constructor
  }

  /**
   * Orders by adjusted p-value, largest first; applyBH relies on this descending order.
   */
  private static class BHPValueComparator implements Comparator {
    public int compare(Object o1,Object o2) {
      BHSortElement el1 = (BHSortElement) o1;
      BHSortElement el2 = (BHSortElement) o2;

      return -1 * (el1.adjPValue.compareTo(el2.adjPValue));
    }
  }

  private static class BHIndexComparator implements Comparator {
    public int compare(Object o1,Object o2) {
      BHSortElement el1 = (BHSortElement) o1;
      BHSortElement el2 = (BHSortElement) o2;

      return (el1.origIdx.compareTo(el2.origIdx));
    }
  }

  /**
   * Sorts origPValues in place, leaving the caller's list in descending order. Position idx has
   * ascending rank numP - idx and is tested against alpha * rank / numP. With 4 values and alpha
   * 0.05 the thresholds run 0.05, 0.0375, 0.025, 0.0125. Unselected elements keep their isSelected
   * flag, and the result stays in descending order.
   */
  public static List applyBH(List origPValues, double alpha) {
    List returnValue = new ArrayList();

    Collections.sort(origPValues, new BHPValueComparator());
    int numP = origPValues.size();

    // Instead of computing k and selecting all p-values below k, we iterate
    // backwards through p-values (from largest to smallest) and as soon as any p-value
    // qualifies as significant, we select it and all remaining (smaller) p-values
    boolean selectAllRemaining = false;
    int idx = 0;

    for (Iterator it = origPValues.iterator(); it.hasNext(); idx++) {
      BHSortElement bhEl = (BHSortElement) it.next();
      if (selectAllRemaining || bhEl.adjPValue < alpha*(numP - idx) / numP) {
        selectAllRemaining = true;
        bhEl.isSelected = true;
        returnValue.add(bhEl);
      }
    }

    return returnValue;
  } // end applyBH

  public static boolean checkReadOnly(File a_File) {
    boolean returnValue = false;

    // A file that does not exist counts as not read-only.
    if (a_File.exists() && !a_File.canWrite()) {
       returnValue = true;
    }

    return returnValue;
  }

  public static void centerInScreen(Component frame) {
    // Center the component on the screen.
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle rect = frame.getBounds();
    // The bounds should already be set, e.g. by pack(). A component larger than the screen gets a
    // negative origin.
    frame.setLocation((screen.width - rect.width)/2,
                      (screen.height - rect.height)/2);
  }
} // end class UtilityFunctions
