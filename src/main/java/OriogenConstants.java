/**
 * Master Constants for Origen program.
 */
public interface OriogenConstants {

    // General Constants
    String VERSION_STRING = "ORIOGEN Version 4.01";
    /**
     * The slope codes 1 and 2 are stored in ProfileStruct.initialSlope.
     */
    int POSITIVE_SLOPE = 1;
    int NEGATIVE_SLOPE = 2;

    // Constants for the dominant profile types
    int SIMPLE_ORDER_NEGATIVE = 1;      // For regional comparisons
    /**
     * Tens digits group the dominant types: 1x simple order, 2x umbrella, 3x cyclic. The units
     * digit gives the direction, 1 for positive and 2 for negative.
     */
    int SIMPLE_ORDER_POS = 11;
    int SIMPLE_ORDER_NEG = 12;
    int UMBRELLA_POS = 21;
    int UMBRELLA_NEG = 22;
    int CYCLIC_POS = 31;
    int CYCLIC_NEG = 32;

    // Constants for gene values
    double EXTRA_LARGE_VALUE = 10000000000.0d;      // Chosen to be larger than 2^32
    double MIN_CRIT_VALUE = 0.0000001;

    // Default p-value for checking profiles in subregions
    double DEFAULT_SUBREGION_P_VALUE = 0.10;    

    // Constants for checking profiles in subregions
    int MAX_REGIONAL_BOOTSTRAPS = 10000;            // Max # of bootstraps to perform in subregion
    /**
     * These are the values of ProfileStruct.type. generateProfileString treats anything other than
     * 1 or 2 as cyclic.
     */
    int SIMPLE_ORDER = 1;
    int UMBRELLA = 2;
    int CYCLIC = 3;
    int NON_CYCLIC = 30;                            // Not cyclic, either simple order or umbrella
    double CONVERGE_EPSILON = 0.0001;               // During optimization
    double MIN_VARIANCE = 0.0001;                   // Minimum Variance allowed in optimization

    // Flags for gene processing
    int NOT_IN_BOOTSTRAP = 1;
    int IN_BOOTSTRAP = 2;

    // Flags for gene selection in single gene processing method
    int GENE_REJECT = 0;
    int GENE_ACCEPT = 1;
    int GENE_CONTINUE = 2;

    // Size constants
    int MAX_NUM_PROFILES = 200;                     // Max # of profiles
    /**
     * Sample-size and group-name arrays are sized by this constant. With two groups, the
     * time-point count has to stay below half of it.
     */
    int MAX_NUM_TIME_POINTS = 30;                   // Maximum # of time points
    int MAX_TOTAL_SAMPLES = 1000;                   // Max total # of experiments
    int DEFAULT_MAX_NUM_BOOTSTRAPS = 100000;        // Default # of bootstrap samples

     // Constants used in mdFDR adjustment
    double BETA_CI = 0.01;

    // Label used for q-values in the output
    String QVALUE_LABEL = "Q Value";

    // Data Types or Logarithm Transformation Options
    int TAKE_LOG = 0;
    /**
     * These codes are used as indices into STR_LOG_TRANSFORM_OPTIONS, so their order must match
     * that array's. TAKE_LOG is 0 and is also the fallback used when a saved value fails to parse.
     */
    int NO_TRANSFORM = 1;
    int LOG_BASE2 = 2;
    int NATURAL_LOG = 3;
    int LOG_BASE10 = 4;

    // String values for logarithm transformation options
    String[] STR_LOG_TRANSFORM_OPTIONS = {"Do log-transform of data",
                                          "Data is not log-transformed, but leave it as is",
                                          "Data is already log-transformed (log base 2)",
                                          "Data is already log-transformed (natural log)",
                                          "Data is already log-transformed (log base 10)"};

    // Strings for the two analysis options
    String[] STR_ANALYSIS_TYPE_OPTIONS = {"Time Course/Dose Response Pattern Analysis",
                                            "Multiple Pairwise Comparisons"};

    // Constants to distinguish analysis options
    int STANDARD_ANALYSIS = 0;
    /**
     * These values index STR_ANALYSIS_TYPE_OPTIONS.
     */
    int MDFDR_ANALYSIS = 1;

}
