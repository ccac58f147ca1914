/**
 * Plain record with public fields that callers fill and read directly.
 */
public class Gene{

  /**
   * A gene class which specifies a gene's record in the input file
   */
  
  // Class gene
  // This class contains information related to a particular gene read in from the input file. 

  // id of gene
  public String geneId;

  // gene index in the input file
  public int inpIndex;

  //profile group id assigned to gene by the program
  public int selProfile;

  // Significance status of the profile assigned to the gene
  // (relevant if reclassification is on)
  public int selStatus;

  // p-value for assignment to profile
  public double pValue;

  // lower confidence limit for time of emulated max slope of selected profile
  public double lowerCi;

  // upper confidence limit for time of emulated max slope of selected profile
  public double upperCi;	

  // vector of fitted values for profile fitted to given gene profile
  public double[] fittedMeans;

  // number of bootstraps
  public int numBootStraps;	   

  // count of the number of reclassifications of the gene
  public double rcount=0;	 

  public int numInvalidBootStraps;
	
  public Gene() {
  	// A new gene counts one bootstrap by default. rcount starts at zero.
  	numBootStraps=1;
  }

}
